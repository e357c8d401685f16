/*
 * Numeric criterion input: a right-aligned text box that filters key presses to digits, comma,
 * minus and navigation keys, and checks its content with the decimal NumberFormat. The two
 * constructors install the same filter and differ only in how the initial text is chosen; the
 * second looks in the property list first.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search.criteria;

import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.user.client.ui.KeyboardListener;
import com.google.gwt.user.client.ui.KeyboardListenerAdapter;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.NumericCritereItemDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.Property;

import java.util.List;

public class NumericCritereWidget extends InputCritereWidget {

	/**
	 * Initialized at declaration, which runs after the superclass constructor and before the
	 * constructor body, so the box exists when the listener and text are set.
	 */
	private TextBox textBox = new TextBox();

	public NumericCritereWidget(CritereLineContainer critereLineContainer,
			NumericCritereItemDTO critereItem) {
		
		super(critereLineContainer,critereItem);
		textBox.setTextAlignment(TextBox.ALIGN_RIGHT);
		textBox.addKeyboardListener(new KeyboardListenerAdapter(){
			@Override
			public void onKeyPress(Widget sender, char keyCode, int modifiers) {
				// Filtre des caracteres autorisés
				if( 	!Character.isDigit(keyCode) && 
					keyCode != KeyboardListener.KEY_TAB && 
					keyCode != KeyboardListener.KEY_BACKSPACE &&
					keyCode != KeyboardListener.KEY_LEFT &&
					keyCode != KeyboardListener.KEY_RIGHT &&
					keyCode != KeyboardListener.KEY_DELETE &&
					keyCode != KeyboardListener.KEY_END &&
					keyCode != KeyboardListener.KEY_ENTER &&
					keyCode != KeyboardListener.KEY_HOME &&
					keyCode != KeyboardListener.KEY_UP &&
					keyCode != KeyboardListener.KEY_DOWN &&
					keyCode != ',' &&
					keyCode != '-' ) {
					// Cancelling the key press stops the character from reaching the box, so a
					// letter, for example, is dropped.
					TextBox tmp = (TextBox) sender;
					tmp.cancelKey();
				}
			}
		});
		if (critereItem.getLastInputValue() != null) {
			textBox.setText(critereItem.getLastInputValue());
		}
		initWidget(textBox);
	}
	
	
	public NumericCritereWidget(CritereLineContainer critereLineContainer, NumericCritereItemDTO critereItem, List<Property> properties) {
		super(critereLineContainer,critereItem);
		textBox.setTextAlignment(TextBox.ALIGN_RIGHT);
		textBox.addKeyboardListener(new KeyboardListenerAdapter(){
			public void onKeyPress(Widget sender, char keyCode, int modifiers) {
				if( 	!Character.isDigit(keyCode) && 
					keyCode != KeyboardListener.KEY_TAB && 
					keyCode != KeyboardListener.KEY_BACKSPACE &&
					keyCode != KeyboardListener.KEY_LEFT &&
					keyCode != KeyboardListener.KEY_RIGHT &&
					keyCode != KeyboardListener.KEY_DELETE &&
					keyCode != KeyboardListener.KEY_END &&
					keyCode != KeyboardListener.KEY_ENTER &&
					keyCode != KeyboardListener.KEY_HOME &&
					keyCode != KeyboardListener.KEY_UP &&
					keyCode != KeyboardListener.KEY_DOWN &&
					keyCode != ',' &&
					keyCode != '-' ) {
					TextBox tmp = (TextBox) sender;
					tmp.cancelKey();
				}
			}
		});
		String lastValue = null;
		// As in DateCritereWidget, the last property whose name equals the input id wins. The
		// DTO's last input value is used only when no property supplies a non-null value.
		for (Property prop : properties) {
			if (prop.getName().equals(getInputId())) {
				lastValue = prop.getValue();
			}
			
		}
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
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	@Override
	public void checkValidity() throws ValidityException {
		// Blank input passes. The key filter does not make the text a number: sequences such as
		// "--" or ",," can be typed, and values set through setInputValue or restored at
		// construction are not filtered at all, so this parse is the real check.
		if (isFilled()) {
				try {
					NumberFormat.getDecimalFormat().parse(getInputValue());
				} catch (NumberFormatException nfe) {
					throw new ValidityException("La valeur \""+getInputValue()+"\" n'est pas une valeur num&eacute;rique valide");
					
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
