/*
 * Holds one row of the XEM_IMPORTS_FILES table: an archive sub-file's name, type, status code,
 * collectivite and budget codes with their labels, and an error message. An instance is filled
 * either empty, through the setters, or from the current row of a JDBC result whose columns follow
 * the order of SELECT. The positional constructor and the column list must change together,
 * because reading is done by index and not by name.
 */
package fr.quanenix.finances.dgfip.obmevo.web.imports;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ImportFile {
	/**
	 * The column order here is the order the ResultSet constructor reads in, so adding, removing
	 * or swapping a column means editing both; callers append their own WHERE clause.
	 */
	public static final String SELECT = 
		"SELECT IMPORT_ID,SUB_FILE_NAME,FILE_TYPE,STATUS,COLLECTIVITE,BUDGET,"
		+ "COLLECTIVITE_LIB,BUDGET_LIB,ERROR_MESSAGE FROM XEM_IMPORTS_FILES";
	
	private String importId;
	private String fileName;
	private String fileType;
	/**
	 * Read with getInt, so a SQL NULL status arrives as 0.
	 */
	private int status;
	private String collectiviteId;
	private String collectiviteLib;
	private String budgetId;
	private String budgetLib;
	private String errorMessage;
	
	public ImportFile() {
		super();
	}
	/**
	 * The cursor must already be on a row; the counter walks columns 1 to 9, and NULL text columns
	 * stay null.
	 */
	public ImportFile(ResultSet rs) throws SQLException {
		super();
		int i = 1;
		importId = rs.getString(i++);
		fileName = rs.getString(i++);
		fileType = rs.getString(i++);
		status = rs.getInt(i++);
		collectiviteId = rs.getString(i++);
		budgetId = rs.getString(i++);
		collectiviteLib = rs.getString(i++);
		budgetLib = rs.getString(i++);
		errorMessage = rs.getString(i++);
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
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public String getImportId() {
		return importId;
	}
	public void setImportId(String importId) {
		this.importId = importId;
	}
}
