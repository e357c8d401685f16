/*
 * Bundles the data a search starts from: a search session id, collectivites and budgets as
 * label/value pairs, the search form parameters, two flags and a document id. Only the full
 * constructor sets the session id, the flags and the document id, because they have no setters.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;
import java.util.List;

public class InitParametersDTO implements Serializable {
	private String searchSessionId;
	
	private List<LabelValueDTO> collectivites;
	private List<LabelValueDTO> firstCollectiviteBudgets;
	private SearchInitParametersDTO searchInitParameters;
	
	/**
	 * Defaults to true when the no-argument constructor is used; it can be changed only through
	 * the full constructor.
	 */
	private boolean hasRepository = true;
	
	/**
	 * Defaults to false; like hasRepository, only the full constructor can change it.
	 */
	private boolean hasTooMuchCollectivites = false;
	
	/* L'identifiant du document utilisé si hasTooMuchCollectivite est vrai */ 
	private String documentId;
	
	public InitParametersDTO() {
	}
	
	public InitParametersDTO(String searchSessionId, List<LabelValueDTO> collectivites, List<LabelValueDTO> firstCollectiviteBudgets, boolean hasTooMuchCollectivites, String documentId, SearchInitParametersDTO searchInitParameters, boolean hasRepository) {
		this.searchSessionId = searchSessionId;
		this.collectivites = collectivites;
		this.firstCollectiviteBudgets = firstCollectiviteBudgets;
		this.searchInitParameters = searchInitParameters;
		this.hasTooMuchCollectivites = hasTooMuchCollectivites;
		this.hasRepository = hasRepository;
		this.documentId = documentId;
	}
	
	public String getSearchSessionId() {
		return searchSessionId;
	}
	
	/**
	 * Returns the stored list itself, so changes made by the caller show in this object.
	 */
	public List<LabelValueDTO> getCollectivites() {
		return collectivites;
	}
	
	public void setCollectivites(List<LabelValueDTO> collectivites) {
		this.collectivites = collectivites;
	}
	
	public List<LabelValueDTO> getFirstCollectiviteBudgets() {
		return firstCollectiviteBudgets;
	}
	
	public void setFirstCollectiviteBudgets(
			List<LabelValueDTO> firstCollectiviteBudgets) {
		this.firstCollectiviteBudgets = firstCollectiviteBudgets;
	}
	
	public SearchInitParametersDTO getSearchInitParameters() {
		return searchInitParameters;
	}
	
	public void setSearchInitParameters(
			SearchInitParametersDTO searchInitParameters) {
		this.searchInitParameters = searchInitParameters;
	}
	
	public boolean hasRepository(){
		return hasRepository;
	}
	
	public boolean hasTooMuchCollectivites(){
		return hasTooMuchCollectivites;
	}
	
	public String getDocumentId() {
		return documentId;
	}

	
}
