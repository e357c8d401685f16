/*
 * Holds one import record read from the XEM_IMPORTS table. It keeps the file, its type, the chosen
 * collectivite and budget, status, timestamps and error text, together with a list of the files
 * the import contains. The status code is turned into a label through a lookup table.
 */
package fr.quanenix.finances.dgfip.obmevo.web.imports;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class Import {
	/**
	 * The column order here must match the positional reads in the ResultSet constructor.
	 */
	public static final transient String SELECT = "SELECT "+
			"UTI_LOGIN,"+
			"IMPORT_ID,"+
			"FILE_NAME,"+
			"FILE_TYPE,"+
			"SUBMIT_DATE,"+
			"END_DATE,"+
			"STATUS,"+
			"COLLECTIVITE,"+
			"BUDGET,"+
			"COLLECTIVITE_LIB,"+
			"BUDGET_LIB,"+
			"ERROR_MESSAGE "+
			"FROM XEM_IMPORTS";
	private String importId;
	private String userLogin;
	private String fileName;
	private String fileType;
	private int status; 
	private String collectiviteId;
	private String collectiviteLib;
	private String budgetId;
	private String budgetLib;
	/**
	 * Starts empty and grows through addImportFile.
	 */
	private List<ImportFile> importFiles = new ArrayList<ImportFile>();
	private Timestamp submitDate;
	private Timestamp endDate;
	private String errorMessage;
	
	public Import(){
	}

	
	/**
	 * Reads columns 1 to 12 by position, in the order of SELECT.
	 */
	public Import(ResultSet rs) throws SQLException {
		this();
		int i=1;
		userLogin     =rs.getString(i++);
		importId      =rs.getString(i++);
		fileName      =rs.getString(i++);
		fileType      =rs.getString(i++);
		// The index is incremented before getTimestamp runs, so if the read throws, the field
		// stays null and the later columns still line up.
		try {submitDate   =rs.getTimestamp(i++);} catch (SQLException sqlEx) {}
		try {endDate      =rs.getTimestamp(i++);} catch (SQLException sqlEx) {}
		// JDBC returns 0 for a SQL NULL here.
		status        =rs.getInt(i++);
		collectiviteId=rs.getString(i++);
		budgetId      =rs.getString(i++);
		collectiviteLib=rs.getString(i++);
		budgetLib     =rs.getString(i++);
		errorMessage  =rs.getString(i++);
	}

	public String getBudgetId() {
		return budgetId;
	}
	public void setBudgetId(String budgetId) {
		this.budgetId = budgetId;
	}
	public String getBudgetLib() {
		return budgetLib;
	}
	public void setBudgetLib(String budgetLib) {
		this.budgetLib = budgetLib;
	}
	public String getCollectiviteId() {
		return collectiviteId;
	}
	public void setCollectiviteId(String collectiviteId) {
		this.collectiviteId = collectiviteId;
	}
	public String getCollectiviteLib() {
		return collectiviteLib;
	}
	public void setCollectiviteLib(String collectiviteLib) {
		this.collectiviteLib = collectiviteLib;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public List<ImportFile> getImportFiles() {
		return importFiles;
	}
	public void setImportFiles(List<ImportFile> importFiles) {
		this.importFiles = importFiles;
	}
	public String getImportId() {
		return importId;
	}
	public void setImportId(String importId) {
		this.importId = importId;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getUserLogin() {
		return userLogin;
	}
	public void setUserLogin(String userLogin) {
		this.userLogin = userLogin;
	}
	public Timestamp getEndDate() {
		return endDate;
	}
	/**
	 * Takes milliseconds since the epoch and wraps them in a Timestamp.
	 */
	public void setEndDate(long endDate) {
		this.endDate = new Timestamp(endDate);
	}
	public Timestamp getSubmitDate() {
		return submitDate;
	}
	public void setSubmitDate(long submitDate) {
		this.submitDate = new Timestamp(submitDate);
	}


	public String getErrorMessage() {
		return errorMessage;
	}


	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}


	public void addImportFile(ImportFile importFile) {
		importFiles.add(importFile);
	}


	/**
	 * The status is used as an array index, so it must lie within the bounds of IMPORT_STATUS_LIB.
	 */
	public String getStrStatus() {
		return ImportHelper.IMPORT_STATUS_LIB[getStatus()];
	}
}
