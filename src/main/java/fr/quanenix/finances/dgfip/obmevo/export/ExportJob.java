/*
 * Carries one deferred export request as a plain bean. It records which stored search result to
 * export, which document, etat and element it targets, which export configuration applies, and the
 * file names involved. It also holds the request's queue data: priority, status, dates, error
 * message and owner. No method holds logic beyond reading or writing one field, so whatever fills
 * the bean decides which fields are set. drs keeps the serialized search result and dataResultSet
 * the object form. This class never converts between the two, so they only agree if the caller
 * keeps them in step.
 */
package fr.quanenix.finances.dgfip.obmevo.export;

import fr.quanenix.finances.dgfip.obmevo.data.DataResultSet;

import java.sql.Timestamp;

/**
 * Demande d'export différé : le résultat de recherche à exporter, la configuration d'export à
 * appliquer, le fichier à produire, et l'état de la demande dans la file (EXPORT_JOBS).
 */
public class ExportJob {

	private long idExport;
	private String fileName;
	private String exportName;
	private String documentId;
	private String etatId;
	private String elementId;
	/**
	 * A Long rather than a long, so a request can hold no configuration (null); unboxing a null
	 * into a primitive would throw NullPointerException.
	 */
	private Long exportConfigId;
	/**
	 * The int fields size, priority and status read 0 until set, and this class gives no meaning
	 * to their codes.
	 */
	private int size;
	private int priority;
	private int status;
	/**
	 * The three timestamps stay null until their setters are called.
	 */
	private Timestamp submitDate;
	private Timestamp runDate;
	private Timestamp downloadDate;
	private String errorMessage;
	private String generatedFileName;
	/**
	 * The same array is kept and returned, not a copy, so changing the bytes after setDrs also
	 * changes the job.
	 */
	private byte[] drs;
	private String owner;
	private DataResultSet dataResultSet;

	public long getIdExport() {
		return idExport;
	}

	public void setIdExport(long idExport) {
		this.idExport = idExport;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getExportName() {
		return exportName;
	}

	public void setExportName(String exportName) {
		this.exportName = exportName;
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public String getEtatId() {
		return etatId;
	}

	public void setEtatId(String etatId) {
		this.etatId = etatId;
	}

	public String getElementId() {
		return elementId;
	}

	public void setElementId(String elementId) {
		this.elementId = elementId;
	}

	public Long getExportConfigId() {
		return exportConfigId;
	}

	public void setExportConfigId(Long exportConfigId) {
		this.exportConfigId = exportConfigId;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Timestamp getSubmitDate() {
		return submitDate;
	}

	public void setSubmitDate(Timestamp submitDate) {
		this.submitDate = submitDate;
	}

	public Timestamp getRunDate() {
		return runDate;
	}

	public void setRunDate(Timestamp runDate) {
		this.runDate = runDate;
	}

	public Timestamp getDownloadDate() {
		return downloadDate;
	}

	public void setDownloadDate(Timestamp downloadDate) {
		this.downloadDate = downloadDate;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getGeneratedFileName() {
		return generatedFileName;
	}

	public void setGeneratedFileName(String generatedFileName) {
		this.generatedFileName = generatedFileName;
	}

	/** le résultat de recherche sérialisé, tel que stocké */
	public byte[] getDrs() {
		return drs;
	}

	public void setDrs(byte[] drs) {
		this.drs = drs;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public DataResultSet getDataResultSet() {
		return dataResultSet;
	}

	public void setDataResultSet(DataResultSet dataResultSet) {
		this.dataResultSet = dataResultSet;
	}
}
