/*
 * Base of the criterion items that take input: adds an input id and two lists of linked items,
 * dependents and masters. Only a SelectOneCritereItemDTO can be added as a master, while any input
 * item can be a dependent.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.util.ArrayList;
import java.util.List;

public abstract class InputCritereItemDTO extends CritereItemDTO {
	private String inputId;
	
	private List<InputCritereItemDTO> criteresDependants;
	private List<InputCritereItemDTO> criteresMaitres;
	/**
	 * Delegates with a null input id so both lists are still created.
	 */
	protected InputCritereItemDTO(){
		this(null);
	}
	
	public InputCritereItemDTO(String inputId) {
		this.inputId = inputId;
		criteresDependants = new ArrayList<InputCritereItemDTO>();
		criteresMaitres = new ArrayList<InputCritereItemDTO>();
	}
	
	public void addCritereMaitre(SelectOneCritereItemDTO critereMaitre) {
		criteresMaitres.add(critereMaitre);
	}
	
	public List<InputCritereItemDTO> getCriteresMaitres() {
		return criteresMaitres;
	}

	public String getInputId() {
		return inputId;
	}
	
	public void addCritereDependant(InputCritereItemDTO critereItem) {
		criteresDependants.add(critereItem);
	}
	
	public List<InputCritereItemDTO> getCriteresDependants() {
		return criteresDependants;
	}
	
	@Override
	public String toString(){
		return getInputId();
	}
}
