/*
 * A search criterion type for the client, with an ordered list of name/value properties;
 * addProperty appends to it, and duplicate names are kept as separate entries.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Type de critere de recherche, avec les valeurs d'une recherche enregistree le cas echeant.
 */
public class CritereTypeDTO implements Serializable {

	private String id;
	private String libelle;
	/**
	 * The initializer also runs with the protected constructor, so the list is empty, never null,
	 * after either constructor.
	 */
	private List<Property> properties = new ArrayList<Property>();

	protected CritereTypeDTO() {
	}

	public CritereTypeDTO(String id, String libelle) {
		this.id = id;
		this.libelle = libelle;
	}

	public String getId() {
		return id;
	}

	public String getLibelle() {
		return libelle;
	}

	public void addProperty(String name, String value) {
		properties.add(new Property(name, value));
	}

	public List<Property> getProperties() {
		return properties;
	}
}
