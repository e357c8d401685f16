/*
 * Holds a fixed text shown in a criteria line; both accept overloads hand this item to the
 * matching visit method of the visitor, one of them also passing the line's configuration
 * properties.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.util.List;

/**
 * Texte fixe dans une ligne de critere.
 */
public class LabelCritereItemDTO extends CritereItemDTO {

	private String libelle;

	public LabelCritereItemDTO() {
	}

	public String getLibelle() {
		return libelle;
	}

	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}

	public void accept(CritereItemVisitor critereItemVisitor) {
		critereItemVisitor.visit(this);
	}

	public void accept(CritereItemVisitor critereItemVisitor, List<Property> config) {
		critereItemVisitor.visit(this, config);
	}
}
