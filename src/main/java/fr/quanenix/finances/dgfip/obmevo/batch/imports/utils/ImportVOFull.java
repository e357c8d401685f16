package fr.quanenix.finances.dgfip.obmevo.batch.imports.utils;

import java.sql.Timestamp;

/**
 * Un import déposé (ligne de XEM_IMPORTS), tel que l'utilisateur le précise avant son import.
 */
public class ImportVOFull {

	/** en attente d'analyse par la tâche qui écoute les imports déposés */
	public static final int STATUS_PENDING = 0;
	/** en attente d'import : le type, la collectivité et le budget sont connus */
	public static final int STATUS_WAIT_FOR_IMPORT = 6;

	final ImportVOPK pk;
	String fileName;
	String fileType;
	String collectivite;
	String collectiviteLib;
	String budget;
	String budgetLib;
	int status;
	String errorMessage;
	Timestamp endDate;

	ImportVOFull(ImportVOPK pk) {
		this.pk = pk;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public void setCollectivite(String collectivite) {
		this.collectivite = collectivite;
	}

	public void setCollectiviteLib(String collectiviteLib) {
		this.collectiviteLib = collectiviteLib;
	}

	public void setBudget(String budget) {
		this.budget = budget;
	}

	public void setBudgetLib(String budgetLib) {
		this.budgetLib = budgetLib;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/** message d'erreur de l'analyse ou de l'import */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/** fin du traitement (millisecondes) */
	public void setEndDate(long endDate) {
		this.endDate = new Timestamp(endDate);
	}

	public String getImportId() {
		return pk.importId;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileType() {
		return fileType;
	}

	public String getCollectivite() {
		return collectivite;
	}

	public String getCollectiviteLib() {
		return collectiviteLib;
	}

	public String getBudget() {
		return budget;
	}

	public String getBudgetLib() {
		return budgetLib;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Un import en attente d'analyse dont le type, la collectivité et le budget sont tous connus
	 * passe en attente d'import ; sinon son statut reste celui donné.
	 */
	public void determinateStatus() {
		if (status == STATUS_PENDING && isSet(fileType) && isSet(collectivite) && isSet(budget)) {
			status = STATUS_WAIT_FOR_IMPORT;
		}
	}

	private static boolean isSet(String s) {
		return s != null && s.trim().length() > 0;
	}
}
