/*
 * Immutable set of the identifiers that make up a search session, filled all at once by the
 * six-argument constructor. Only the document and etat ids have getters; DlgSelectExport reads
 * them to preselect its lists when it opens on a session.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;

/**
 * Ce que porte une session de recherche : document, etat, element, collectivite et budget.
 */
public class SearchSessionDTO implements Serializable {

	private String id;
	private String documentId;
	private String etatId;
	private String elementId;
	private String collectiviteId;
	private String budgetId;

	protected SearchSessionDTO() {
	}

	public SearchSessionDTO(String id, String documentId, String etatId, String elementId, String collectiviteId, String budgetId) {
		this.id = id;
		this.documentId = documentId;
		this.etatId = etatId;
		this.elementId = elementId;
		this.collectiviteId = collectiviteId;
		this.budgetId = budgetId;
	}

	public String getDocumentId() {
		return documentId;
	}

	public String getEtatId() {
		return etatId;
	}
}
