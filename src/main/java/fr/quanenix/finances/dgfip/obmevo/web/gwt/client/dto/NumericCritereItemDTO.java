/*
 * Numeric criterion item: no data beyond the input id and optional last value, and visitors go to
 * the NumericCritereItemDTO overloads.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.util.List;

public class NumericCritereItemDTO extends InputCritereItemDTO {
	/**
	 * Leaves the input id null.
	 */
	protected NumericCritereItemDTO() {
	}
	
	public NumericCritereItemDTO(String inputId) {
		super(inputId);
	}
	
	public NumericCritereItemDTO(String inputId,String lastInputValue) {
		this(inputId);
		setLastInputValue(lastInputValue);
	}
	
	public void accept(CritereItemVisitor critereItemVisitor) {
		critereItemVisitor.visit(this);
	}
	
	public void accept(CritereItemVisitor critereItemVisitor, List<Property> config) {
		critereItemVisitor.visit(this, config);
	}
}
