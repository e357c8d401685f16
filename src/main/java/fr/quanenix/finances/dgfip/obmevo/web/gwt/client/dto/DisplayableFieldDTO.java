/*
 * A result-list column for the client. equals and hashCode use only id, so two instances with the
 * same id but different display or sort settings are equal, and a set keeps only one of them.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;

/**
 * Champ de la liste de resultats : affichage et tri. Position et sens de tri valent -1 quand le
 * champ n'est pas trie ; sens 0 = croissant, 1 = decroissant.
 */
public class DisplayableFieldDTO implements Serializable {

	private String id;
	private String libelle;
	private boolean display;
	private int sortPosition = -1;
	private int sortOrder = -1;

	protected DisplayableFieldDTO() {
	}

	public DisplayableFieldDTO(String id, String libelle, boolean display) {
		this.id = id;
		this.libelle = libelle;
		this.display = display;
	}

	public String getId() {
		return id;
	}

	public String getLibelle() {
		return libelle;
	}

	public boolean isDisplay() {
		return display;
	}

	public void setDisplay(boolean display) {
		this.display = display;
	}

	public int getSortPosition() {
		return sortPosition;
	}

	public void setSortPosition(int sortPosition) {
		this.sortPosition = sortPosition;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	public boolean equals(Object o) {
		// A null argument fails instanceof and gives false.
		if (!(o instanceof DisplayableFieldDTO)) {
			return false;
		}
		String other = ((DisplayableFieldDTO) o).id;
		// Two fields whose ids are both null count as equal.
		return id == null ? other == null : id.equals(other);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		// Writes the settings as one XML-like element, e.g. id "montant", displayed, sortPosition
		// 0, sortOrder 1 gives <field id="montant" display="true" sortPosition="0"
		// sortOrder="1"/>.
		return "<field id=\"" + id + "\" display=\"" + display + "\" sortPosition=\"" + sortPosition
				+ "\" sortOrder=\"" + sortOrder + "\"/>";
	}
}
