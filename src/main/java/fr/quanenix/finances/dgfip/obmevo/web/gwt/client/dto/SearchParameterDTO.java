/*
 * Carries one search criterion: the criterion model id, an operator, and input values keyed by
 * input id. A later putInputValue for the same input id replaces the earlier value.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SearchParameterDTO implements Serializable {
		
	private String critereModelId;
	private String operator;
	
	private Map<String,String> inputValues;
	
	public SearchParameterDTO() {
		inputValues = new HashMap<String,String>();
	}
		
	public String getCritereModelId() {
		return critereModelId;
	}
	
	public void setCritereModelId(String critereModelId) {
		this.critereModelId = critereModelId;
	}
	
	public String getOperator() {
		return operator;
	}
	
	public void setOperator(String operator) {
		this.operator = operator;
	}
	
	public void putInputValue(String inputId, String value) {
		inputValues.put(inputId, value);
	}
	
	public Set<Map.Entry<String,String>> getInputValues() {
		return inputValues.entrySet();
	}

	/**
	 * Returns null both when the input id is absent and when it was stored with a null value.
	 */
	public String getValue(String inputId){
		if(inputValues.containsKey(inputId))
			return inputValues.get(inputId);
		else
			return null;
	}

}
