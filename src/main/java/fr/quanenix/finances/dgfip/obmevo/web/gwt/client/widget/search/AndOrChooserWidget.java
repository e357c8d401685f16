/*
 * Drop-down composite offering ET and OU, stored as the values && and ||, whose choice is read and
 * set by those values.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.ListBox;

public class AndOrChooserWidget extends Composite {
	private ListBox andOrTypeListBox;
	
	public AndOrChooserWidget() {
		andOrTypeListBox = new ListBox(); 
		andOrTypeListBox.addItem("ET", "&&");
		andOrTypeListBox.addItem("OU", "||");
		initWidget(andOrTypeListBox);
	}
	
	public String getSelectedValue() {
		return andOrTypeListBox.getValue(andOrTypeListBox.getSelectedIndex());
	}
	
	/**
	 * Any value other than ||, null included, selects ET at index 0.
	 */
	public void setSelectedValue(String value) {
		if ("||".equals(value)) {
			andOrTypeListBox.setSelectedIndex(1);
		} else {
			andOrTypeListBox.setSelectedIndex(0);
		}
	}
}
