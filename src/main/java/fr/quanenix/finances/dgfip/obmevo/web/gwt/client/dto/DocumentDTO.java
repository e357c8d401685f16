/*
 * A document type for the client with the list of its states, appended by addEtat in call order;
 * the constructor's titre argument becomes the label.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Type de document avec ses etats exportables.
 */
public class DocumentDTO implements Serializable {

	private String id;
	private String libelle;
	private ArrayList<EtatDTO> etats = new ArrayList<EtatDTO>();

	protected DocumentDTO() {
	}

	public DocumentDTO(String id, String titre) {
		this.id = id;
		this.libelle = titre;
	}

	public void addEtat(EtatDTO etat) {
		etats.add(etat);
	}

	public String getId() {
		return id;
	}

	public String getLibelle() {
		return libelle;
	}

	/**
	 * Returns the list held by this object, so changes made through it change this DTO.
	 */
	public List<EtatDTO> getEtats() {
		return etats;
	}
}
