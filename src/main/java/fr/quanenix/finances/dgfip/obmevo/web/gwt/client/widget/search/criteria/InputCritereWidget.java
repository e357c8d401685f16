/*
 * Common contract for criterion widgets that hold a value. Each is identified by the input id of
 * its DTO, and subclasses supply reading, writing, focusing, enabling and validation of that
 * value.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search.criteria;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.InputCritereItemDTO;

public abstract class InputCritereWidget extends CritereWidget {

	private InputCritereItemDTO inputCritereItem;

	public String getInputId() {
		return inputCritereItem.getInputId();
	}

	public InputCritereWidget(CritereLineContainer critereLineContainer, InputCritereItemDTO inputCritereItem) {
		super(critereLineContainer);
		this.inputCritereItem = inputCritereItem;
		
	}
	
	/**
	 * Whitespace counts as empty: "  " trims to "" and gives false, as does a null value.
	 */
	public boolean isFilled() {
		return (getInputValue() != null && !getInputValue().trim().equals(""));
	}
	
	public abstract void setFocus();

	public abstract void refresh();
	
	
	public abstract void checkValidity() throws ValidityException;
	
	public abstract String getInputValue();
	
	public abstract void setInputValue(String value);
	
	public abstract void setEnabled(boolean enabled);
	
	/**
	 * The text is kept in its own field and not passed to Exception, so getMessage stays null;
	 * callers read getMessageToDisplay.
	 */
	public static class ValidityException extends Exception {
		
		private String messageToDisplay;

		public ValidityException(String messageToDisplay) {
			super();
			this.messageToDisplay = messageToDisplay;
		}

		public String getMessageToDisplay() {
			return messageToDisplay;
		}
	}
	
	
}
