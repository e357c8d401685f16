/*
 * A field of an export configuration for the client, with flags for whether it can be edited, is
 * selected and is an identifier. After construction only the selection can change, and the parent
 * element is set separately.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;

/**
 * Champ d'une configuration d'export.
 */
public class ExportChampDTO implements Serializable {

	private String id;
	private String libelle;
	private boolean editable;
	private boolean selectionne;
	private boolean identifiant;
	private ExportElementDTO parent;

	protected ExportChampDTO() {
	}

	public ExportChampDTO(String id, String libelle, boolean editable, boolean selectionne, boolean identifiant) {
		this.id = id;
		this.libelle = libelle;
		this.editable = editable;
		this.selectionne = selectionne;
		this.identifiant = identifiant;
	}

	public String getId() {
		return id;
	}

	public String getLibelle() {
		return libelle;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isSelectionne() {
		return selectionne;
	}

	public void setSelectionne(boolean selectionne) {
		this.selectionne = selectionne;
	}

	public boolean isIdentifiant() {
		return identifiant;
	}

	/**
	 * Links the field to its element; the constructors leave parent null until this is called.
	 */
	public void setParent(ExportElementDTO parent) {
		this.parent = parent;
	}
}
