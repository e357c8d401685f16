/*
 * Date criterion item: adds a format string to the input id and optional last value, and sends
 * visitors to the DateCritereItemDTO overloads.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.util.List;

public class DateCritereItemDTO extends InputCritereItemDTO {

	private String format;
	
	/**
	 * Runs the inherited no-argument chain, so the input id and format stay null while both
	 * criterion lists are still created.
	 */
	protected DateCritereItemDTO() {
	}
	
	public DateCritereItemDTO(String inputId, String format) {
		super(inputId);
		this.format = format;
	}
	
	public DateCritereItemDTO(String inputId, String format, String lastInputValue){
		this(inputId, format);
		setLastInputValue(lastInputValue);
	}
	
	public String getFormat() {
		return format;
	}
	
	public void accept(CritereItemVisitor critereItemVisitor) {
		critereItemVisitor.visit(this);
	}
	
	public void accept(CritereItemVisitor critereItemVisitor, List<Property> config) {
		critereItemVisitor.visit(this, config);
	}
}
