/*
 * Holds what one processing run decided: the fiscal year, the nomenclature, and the dsc-common,
 * remat and schema versions. Each version is paired with a flag that tells whether it was read
 * from the budget or replaced by the last published one. The setters are protected, so only code
 * in this package or a subclass fills the object. DscProcessor.process() builds a new one on each
 * call and returns it.
 */
package fr.quanenix.finances.cp.dsc;

/**
 * Groupe les informations de traitement (versions d'outils utilisées etc...).
 */
public class DscProcessingInfos {
	private String exercice;
	private String nomenclature;
	private String dscCommonVersion ;
	/**
	 * True when dscCommonVersion came from the budget document. False when the last published
	 * version was used instead, either while preparing the versions or after the budget's own
	 * version failed to load.
	 */
	private boolean dscCommonVersionReadFromBudget;
	private String rematVersion ;
	private boolean rematVersionReadFromBudget;
	private String schemaVersion;
	private boolean schemaVersionReadFromBudget;

	public String getExercice() {
		return exercice;
	}

	protected void setExercice(String exercice) {
		this.exercice = exercice;
	}

	public String getNomenclature() {
		return nomenclature;
	}

	protected void setNomenclature(String nomenclature) {
		this.nomenclature = nomenclature;
	}

	public String getDscCommonVersion() {
		return dscCommonVersion;
	}

	protected void setDscCommonVersion(String dscCommonVersion) {
		this.dscCommonVersion = dscCommonVersion;
	}

	public boolean isDscCommonVersionReadFromBudget() {
		return dscCommonVersionReadFromBudget;
	}

	protected void setDscCommonVersionReadFromBudget(boolean isDscCommonVersionReadFromBudget) {
		this.dscCommonVersionReadFromBudget = isDscCommonVersionReadFromBudget;
	}

	public String getRematVersion() {
		return rematVersion;
	}

	protected void setRematVersion(String rematVersion) {
		this.rematVersion = rematVersion;
	}

	public boolean isRematVersionReadFromBudget() {
		return rematVersionReadFromBudget;
	}

	protected void setRematVersionReadFromBudget(boolean isRematVersionReadFromBudget) {
		this.rematVersionReadFromBudget = isRematVersionReadFromBudget;
	}

	public String getSchemaVersion() {
		return schemaVersion;
	}

	protected void setSchemaVersion(String schemaVersion) {
		this.schemaVersion = schemaVersion;
	}

	public boolean isSchemaVersionReadFromBudget() {
		return schemaVersionReadFromBudget;
	}

	protected void setSchemaVersionReadFromBudget(boolean isSchemaVersionReadFromBudget) {
		this.schemaVersionReadFromBudget = isSchemaVersionReadFromBudget;
	}
}
