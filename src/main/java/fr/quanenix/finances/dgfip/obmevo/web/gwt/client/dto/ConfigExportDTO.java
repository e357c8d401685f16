/*
 * Holds one export configuration of a document and state (code, label, owner, creation date) for
 * the GWT client. The constructor fixes the id, document, state, owner and date. Code, label and
 * the export model can still be changed afterwards.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * Configuration d'export d'un document / etat : code, libelle et modele des champs exportes.
 */
public class ConfigExportDTO implements Serializable {

	private String id;
	private String docID;
	private String etatID;
	private String owner;
	private Date dateCreation;
	private String code;
	private String libelle;
	private ExportModelDTO exportModel;

	/**
	 * GWT RPC serialization needs a no-argument constructor; this one leaves every field null.
	 */
	protected ConfigExportDTO() {
	}

	/**
	 * exportModel is not among the arguments, so it stays null until setExportModel is called.
	 */
	public ConfigExportDTO(String id, String docID, String etatID, String owner, Date dateCreation, String code, String libelle) {
		this.id = id;
		this.docID = docID;
		this.etatID = etatID;
		this.owner = owner;
		this.dateCreation = dateCreation;
		this.code = code;
		this.libelle = libelle;
	}

	public String getId() {
		return id;
	}

	public String getDocID() {
		return docID;
	}

	public String getEtatID() {
		return etatID;
	}

	public Date getDateCreation() {
		return dateCreation;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getLibelle() {
		return libelle;
	}

	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}

	public ExportModelDTO getExportModel() {
		return exportModel;
	}

	public void setExportModel(ExportModelDTO exportModel) {
		this.exportModel = exportModel;
	}
}
