/*
 * Describes one special key of a document type. setData fills all three fields in one call and
 * returns this, so it can be chained right after the constructor. The documentId it stores has no
 * getter.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;

/**
 * Definition d'une cle speciale d'un type de document (position 1 ou 2).
 */
public class SpecialKeyDefDTO implements Serializable {

	private String documentId;
	private String libelle;
	private int pos;

	public SpecialKeyDefDTO() {
	}

	public SpecialKeyDefDTO setData(String documentId, String libelle, int pos) {
		this.documentId = documentId;
		this.libelle = libelle;
		this.pos = pos;
		return this;
	}

	public String getLibelle() {
		return libelle;
	}

	public int getPos() {
		return pos;
	}
}
