/*
 * Holds a code/label pair, where getId and getLibelle return the same fields as getValue and
 * getLabel. Equality and hash use only the code, so two entries with the same code but different
 * labels count as one in sets and as equal in list lookups.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;

/**
 * Couple code / libelle. Deux instances sont egales quand leurs codes le sont.
 */
public class LabelValueDTO implements Serializable {

	private String value;
	private String label;

	protected LabelValueDTO() {
	}

	public LabelValueDTO(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	public String getId() {
		return value;
	}

	public String getLibelle() {
		return label;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LabelValueDTO)) {
			return false;
		}
		String other = ((LabelValueDTO) o).value;
		// A null code equals only another null code, and hashCode returns 0 for it, which keeps
		// the two methods consistent.
		return value == null ? other == null : value.equals(other);
	}

	@Override
	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}
}
