/*
 * Immutable entry for a stored search, displayed by its libelle through Displayable. The type
 * field gives the kind of entry; named constants exist for export plugins and saved user requests,
 * while type 1 has no constant here.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.Displayable;

/**
 * Recherche pre-enregistree : plugin de recherche (type 1), plugin d'export (type 2) ou recherche
 * enregistree par l'utilisateur (type 3).
 */
public class StoredSearchDTO implements Serializable, Displayable {

	public static final int EXPORT_PLUGIN = 2;
	public static final int SAVED_REQUEST = 3;

	private String id;
	private String libelle;
	private int type;
	private String resource;

	/**
	 * The no-argument constructor leaves every field null or 0, so type matches none of the
	 * constants.
	 */
	protected StoredSearchDTO() {
	}

	public StoredSearchDTO(String id, String libelle, int type, String resource) {
		this.id = id;
		this.libelle = libelle;
		this.type = type;
		this.resource = resource;
	}

	public String getId() {
		return id;
	}

	public String getLibelle() {
		return libelle;
	}

	public int getType() {
		return type;
	}

	public String getResource() {
		return resource;
	}
}
