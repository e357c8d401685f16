/*
 * Carries the criterion types that build the search form, split into mandatory and optional lists,
 * plus an optional plugin id and type. The constructors chain from one to four arguments, each
 * adding fields to the previous one.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Parametres de recherche pour initialiser le form de recherche
 *
 */
public class SearchInitParametersDTO implements Serializable {
	
	private String pluginId;
	
	
	/**
	 * Stays 0 unless the four-argument constructor sets it.
	 */
	private int pluginType = 0; 
	
	private List<CritereTypeDTO> mandatoryCritereTypes;
	private List<CritereTypeDTO> optionalCritereTypes;


	/**
	 * Private, so instances come only from the public constructors, each of which takes the
	 * mandatory list.
	 */
	private SearchInitParametersDTO() {
	}
	
	public SearchInitParametersDTO(List<CritereTypeDTO> mandatoryCritereTypes) {
		this.mandatoryCritereTypes = mandatoryCritereTypes; 
	}
	
	public SearchInitParametersDTO(List<CritereTypeDTO> mandatoryCritereTypes, List<CritereTypeDTO> optionalCritereTypes) {
		this(mandatoryCritereTypes);
		this.optionalCritereTypes = optionalCritereTypes;
	}
	
	public SearchInitParametersDTO(List<CritereTypeDTO> mandatoryCritereTypes, List<CritereTypeDTO> optionalCritereTypes, String pluginId, int pluginType) {
		this(mandatoryCritereTypes, optionalCritereTypes);
		this.pluginId = pluginId;
		this.pluginType = pluginType;
	}

	public List<CritereTypeDTO> getMandatoryCritereTypes() {
		return mandatoryCritereTypes;
	}

	public List<CritereTypeDTO> getOptionalCritereTypes() {
		return optionalCritereTypes;
	}
	
	public String getPluginId() {
		return pluginId;
	}
	
	public int getPluginType() {
		return pluginType;
	}
	

}
