/*
 * Immutable name/value pair: the public constructor sets both fields once, and the protected
 * no-argument constructor leaves both null.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;

/**
 * Valeur nommee d'un critere (valeur saisie, operateur, ET/OU).
 */
public class Property implements Serializable {

	private String name;
	private String value;

	protected Property() {
	}

	public Property(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
