/*
 * Mutable bean for one level of parent collectivite of a document type. It holds the document it
 * belongs to, the level number and the label to display. Every field is set through its setter
 * after the no-argument constructor.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;

/**
 * Niveau de collectivite parente d'un type de document (0 = parent direct).
 */
public class ParentCollectiviteDTO implements Serializable {

	private String documentId;
	/**
	 * Defaults to 0 for a new instance, which is the direct-parent level.
	 */
	private int level;
	private String libelle;

	public ParentCollectiviteDTO() {
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getLibelle() {
		return libelle;
	}

	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}
}
