/*
 * Base of all criterion items: stores the last value entered for the item, null by default, and
 * declares the two accept methods that hand the item to a CritereItemVisitor.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;
import java.util.List;

public abstract class CritereItemDTO implements Serializable {

	private String lastInputValue = null;
	
	public CritereItemDTO() {
	}
	
	public abstract void accept(CritereItemVisitor critereItemVisitor);
	public abstract void accept(CritereItemVisitor critereItemVisitor, List<Property> config);

	public String getLastInputValue() {
		return lastInputValue;
		} 

	public void setLastInputValue(String lastInputValue) {
		this.lastInputValue = lastInputValue;
	}
}
