/*
 * Single-line text input for a search criterion, prefilled with a last-entered value and, when the
 * DTO asks for it, forcing typed letters to upper case. The first constructor can add a "..."
 * button beside the box that opens a distinct-values dialog for the criterion's help path. That
 * dialog receives this widget plus the session, collectivite and budget ids read from the main
 * widget. The second constructor shows only the box and restores its text from saved properties
 * first. checkValidity rejects any text containing a double quote, and refresh is not supported.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search.criteria;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.KeyboardListenerAdapter;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.Property;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.TextCritereItemDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.DlgSelectFromDistinctValues;

import java.util.List;

/**
 *
 * Widget représentant une saisie de texte.
 *
 */
public class TextCritereWidget extends InputCritereWidget {

    /**
     * Created at field initialisation so both constructors and all accessors share the same box.
     */
    private TextBox textBox = new TextBox();
    private Button helpButton;
    private HorizontalPanel panel;
    /**
     * Either the bare text box or, when a help path exists, the panel holding box and button; this
     * is what initWidget receives.
     */
    private Widget mainWidget;

    public TextCritereWidget(final CritereLineContainer critereLineContainer, TextCritereItemDTO critereItem) {
        super(critereLineContainer, critereItem);

        mainWidget = textBox;

        // Champ en majuscule
        if (critereItem.isUppercase()) {
            textBox.addKeyboardListener(new KeyboardListenerAdapter() {

                public void onKeyPress(Widget sender, char keyCode, int modifiers) {
                    // Only typed keys pass through this listener, so text set by setText or
                    // setInputValue keeps its case.
                    if (Character.isLowerCase(keyCode)) {
                        ((TextBox) sender).setKey(Character.toUpperCase(keyCode));
                    }
                }
            });
        }

        // Dernière valeur de saisie
        if (critereItem.getLastInputValue() != null) {
            textBox.setText(critereItem.getLastInputValue());
        }

        // Aide ?
        if (critereItem.getHelpPath() != null) {
           final String helpPath = critereItem.getHelpPath();
           helpButton = new Button("...", new ClickListener() {
                public void onClick(Widget sender) {
                    // The ids are read at click time, so they reflect the main widget's state at
                    // that moment, not at construction.
                    String searchSessionId = getCritereLineContainer().getCriteriaTable().getMainWidget().getSearchSessionId();
                    String collectivite = getCritereLineContainer().getCriteriaTable().getMainWidget().getCollectiviteId();
                    String budget = getCritereLineContainer().getCriteriaTable().getMainWidget().getBudgetId();
                    // The dialog is constructed for its effect; no reference to it is kept.
                    new DlgSelectFromDistinctValues(TextCritereWidget.this, collectivite, budget, searchSessionId, helpPath);

                }
            });

            helpButton.addStyleName("zoneSaisissable");
            helpButton.setTitle(new HTML("Liste des &eacute;l&eacute;ments").getHTML());
            
            panel = new HorizontalPanel();
            panel.add(textBox);
            panel.add(helpButton);

            mainWidget = panel;
        }
        initWidget(mainWidget);
    }

    /**
     * Unlike the first constructor, no help button is added even if the DTO has a help path.
     */
    public TextCritereWidget(final CritereLineContainer critereLineContainer, TextCritereItemDTO critereItem, List<Property> properties) {
        super(critereLineContainer, critereItem);

        // Champ en majuscule
        if (critereItem.isUppercase()) {
            textBox.addKeyboardListener(new KeyboardListenerAdapter() {

                public void onKeyPress(Widget sender, char keyCode, int modifiers) {
                    if (Character.isLowerCase(keyCode)) {
                        ((TextBox) sender).setKey(Character.toUpperCase(keyCode));
                    }
                }
            });
        }

        String lastValue = null;
        // There is no break, so the last property whose name equals this input id wins; the DTO's
        // last value is only a fallback.
        for (Property prop : properties) {
            if (prop.getName().equals(getInputId())) {
                lastValue = prop.getValue();
            }
        }
        if (lastValue == null) {
            lastValue = critereItem.getLastInputValue();
        }

        // Dernière valeur de saisie
        if (lastValue != null) {
            textBox.setText(lastValue);
        }

        initWidget(textBox);
    }

    public void checkValidity() throws ValidityException {
        // Example: ABC"D throws, while ABCD or a null value passes.
        if (getInputValue() != null
                && getInputValue().contains("\"")) {
            throw new ValidityException(new HTML("Les guillemets ne sont pas autori&eacute;s").getHTML());
        }
    }

    public void setFocus() {
        textBox.setFocus(true);
    }

    public void refresh() {
        // Always throws, so this widget must not be listed as a dependent criterion of a select
        // widget, whose change listener calls refresh.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getInputValue() {
        return textBox.getText();
    }

    public void setInputValue(String text) {
        textBox.setText(text);
    }

    public void setEnabled(boolean enabled) {
        textBox.setEnabled(enabled);
    }
}
