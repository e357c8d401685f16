/*
 * Free-text criterion item: adds an uppercase flag (false by default) and a help path to the input
 * id and optional last value, and sends visitors to the TextCritereItemDTO overloads.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.util.List;

public class TextCritereItemDTO extends InputCritereItemDTO {
	
	/**
	 * Only stored and returned here; nothing in this class changes the case of the last input
	 * value.
	 */
	private boolean uppercase;
	private String helpPath;
	
	protected TextCritereItemDTO() {
	}
	
	public TextCritereItemDTO(String inputId) {
		super(inputId);
	}
	
	public TextCritereItemDTO(String inputId,String lastInputValue) {
		this(inputId);
		setLastInputValue(lastInputValue);
	}
	
	public boolean isUppercase() {
		return uppercase;
	}
	
	public void setUppercase(boolean uppercase) {
		this.uppercase = uppercase;
	}

	public void accept(CritereItemVisitor critereItemVisitor) {
		critereItemVisitor.visit(this);
	}

	public void accept(CritereItemVisitor critereItemVisitor, List<Property> config) {
		critereItemVisitor.visit(this, config);
	}

	public String getHelpPath() {
		return helpPath;
	}

	public void setHelpPath(String helpPath) {
		this.helpPath = helpPath;
	}		
}
