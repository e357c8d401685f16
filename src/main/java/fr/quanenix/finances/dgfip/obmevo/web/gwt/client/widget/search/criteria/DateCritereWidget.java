/*
 * Date criterion input: a text box whose content is checked against the date pattern carried by
 * the DTO. Both constructors prefill the box; the second prefers a value from the property list
 * over the DTO's last input value.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search.criteria;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.TextBox;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.DateCritereItemDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.Property;

import java.util.List;

public class DateCritereWidget extends InputCritereWidget {

	private DateCritereItemDTO dateCritereItem;
	private DateTimeFormat dateFormat;
	private TextBox textBox;

	public DateCritereWidget(CritereLineContainer critereLineContainer, DateCritereItemDTO critereItem) {
		super(critereLineContainer,critereItem);
		this.dateCritereItem = critereItem;
		// Built once here and reused by every checkValidity call.
		dateFormat = DateTimeFormat.getFormat(critereItem.getFormat());
		textBox = new TextBox();
		if (critereItem.getLastInputValue() != null) {
			textBox.setText(critereItem.getLastInputValue());
		}
		initWidget(textBox);

	}
	
	
	public DateCritereWidget(CritereLineContainer critereLineContainer,
			DateCritereItemDTO critereItem, List<Property> properties) {
		super(critereLineContainer,critereItem);
		this.dateCritereItem = critereItem;
		dateFormat = DateTimeFormat.getFormat(critereItem.getFormat());
		textBox = new TextBox();
		String lastValue = null;
		// getInputId already works here because the superclass constructor stored the DTO. The
		// loop does not stop at a match, so if two properties are named after this input, the
		// later value wins.
		for (Property prop : properties) {
			if (prop.getName().equals(getInputId())) {
				lastValue = prop.getValue();
			}
			
		}
		// Falls back to the DTO's last value when no property matches or the matching one holds
		// null; if both are null, the box stays empty.
		if (lastValue == null) {
			lastValue = critereItem.getLastInputValue(); 
		}
		if (lastValue != null) {
			textBox.setText(lastValue);
		}
		initWidget(textBox);
	}


	@Override
	public void setFocus() {
		textBox.setFocus(true);
	}

	@Override
	public String getInputValue() {
		return textBox.getText();
	}
	
	@Override
	public void refresh() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void checkValidity() throws ValidityException {
		// Empty or blank input is accepted; otherwise a parse failure becomes a ValidityException
		// that names the expected pattern.
		if (isFilled()) {
			try {
				dateFormat.parse(getInputValue());
			} catch (IllegalArgumentException pe) {
				throw new ValidityException("La valeur \""+getInputValue()+"\" n'est pas une date valide, le format attendu est "+dateCritereItem.getFormat());
			}
		}
	}
	
	@Override
	public void setInputValue(String value) {
		textBox.setText(value);
	}
	
	
	public void setEnabled(boolean enabled) {
		textBox.setEnabled(enabled);
	}

	
}
