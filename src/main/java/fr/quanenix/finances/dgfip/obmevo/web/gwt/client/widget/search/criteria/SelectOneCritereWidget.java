/*
 * Shows a single-choice drop-down for one search criterion, built from the options, selected item
 * and last input value held in a SelectOneCritereItemDTO. Change listeners on the list box link it
 * to other inputs on the same criterion line. A change makes each dependent input refresh, and an
 * operator input turns its matching value input on or off. refresh sends the current values of the
 * master inputs to the server and, on success, stores the returned options in the DTO and redraws
 * the list. The DTO field is shared state: fillListBox reads the selected item from it, so the
 * field must be set before the list is filled.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search.criteria;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.Widget;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.InputCritereItemDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.LabelValueDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.Property;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SelectOneCritereItemDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.service.ServiceLocator;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.utils.GWTUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Widget représentant une selection (unique) de valeur dans une liste.
 *
 */
public class SelectOneCritereWidget extends InputCritereWidget {

    /**
     * Holds the options and the selection. updateListBoxContent writes new server data into it,
     * and fillListBox reads its selected item.
     */
    private SelectOneCritereItemDTO selectOneCritereItem;

    private ListBox listBox;

    public SelectOneCritereWidget(final CritereLineContainer critereLineContainer, final SelectOneCritereItemDTO selectOneCritereItem) {
        super(critereLineContainer, selectOneCritereItem);

        this.selectOneCritereItem = selectOneCritereItem;

        // Liste de sélection des valeurs
        listBox = new ListBox();
        // fillListBox reads the selectOneCritereItem field, so this call must come after the field
        // is assigned above. The option pre-selected here is the one equal to the DTO's selected
        // item.
        fillListBox(selectOneCritereItem.getItems(), selectOneCritereItem.getSelectedItem());

        // Si il y a des critères dépendants, il faut déclencher un rafraichissement
        // lorsque la valeur change.
        if (!selectOneCritereItem.getCriteresDependants().isEmpty()) {
            addChangeListener(new ChangeListener() {
                public void onChange(Widget widget) {
                    for (InputCritereItemDTO inputCritereItemDTO : selectOneCritereItem.getCriteresDependants()) {
                        // Each dependent id is looked up in this line's container and used without
                        // a null check, so every dependent input must have a widget there when the
                        // value changes.
                        InputCritereWidget dependantInputCritereWidget
                                = critereLineContainer
                                .getInputCritereWidget(inputCritereItemDTO.getInputId());
                        dependantInputCritereWidget.refresh();
                    }
                }
            });
        }
        // Registered whether or not there are dependent criteria.
        addNotNullChangeListener();

        // Dernière valeur de saisie
        if (selectOneCritereItem.getLastInputValue() != null) {
            String lastValue = selectOneCritereItem.getLastInputValue();
            // The last value is matched against option values, not labels, and the first match
            // wins. Example: values "A","B" with last value "B" select index 1. With no match, the
            // selection made by fillListBox stays.
            for (int i = 0; i < listBox.getItemCount(); i++) {
                if (listBox.getValue(i).equals(lastValue)) {
                    listBox.setSelectedIndex(i);
                    break;
                }
            }
        }

        initWidget(listBox);
    }

    /**
     * Works like the first constructor, except that a saved property named after this input id
     * takes precedence over the DTO's last input value.
     */
    public SelectOneCritereWidget(final CritereLineContainer critereLineContainer, final SelectOneCritereItemDTO selectOneCritereItem, List<Property> properties) {
        super(critereLineContainer, selectOneCritereItem);

        this.selectOneCritereItem = selectOneCritereItem;

        // Liste de sélection des valeurs
        listBox = new ListBox();
        fillListBox(selectOneCritereItem.getItems(), selectOneCritereItem.getSelectedItem());

        // Si il y a des critères dépendants, il faut déclencher un rafraichissement
        // lorsque la valeur change.
        if (!selectOneCritereItem.getCriteresDependants().isEmpty()) {
            addChangeListener(new ChangeListener() {
                public void onChange(Widget widget) {
                    for (InputCritereItemDTO inputCritereItemDTO : selectOneCritereItem.getCriteresDependants()) {
                        InputCritereWidget dependantInputCritereWidget
                                = critereLineContainer
                                .getInputCritereWidget(inputCritereItemDTO.getInputId());
                        dependantInputCritereWidget.refresh();
                    }
                }
            });
        }
        addNotNullChangeListener();

        String lastValue = null;
        // There is no break, so if several properties share the id, the last one wins.
        for (Property prop : properties) {
            if (prop.getName().equals(getInputId())) {
                lastValue = prop.getValue();
            }
        }

        // Falls back to the DTO's last value only when no property matched.
        if (lastValue == null) {
            lastValue = selectOneCritereItem.getLastInputValue();
        }
        if (lastValue != null) {
            for (int i = 0; i < listBox.getItemCount(); i++) {
                if (listBox.getValue(i).equals(lastValue)) {
                    listBox.setSelectedIndex(i);
                    break;
                }
            }
        }

        initWidget(listBox);
    }

    /**
     * Links an operator input to its value input: the null-test operators need no value, so the
     * value input is locked.
     */
    private void addNotNullChangeListener() {
        addChangeListener(new ChangeListener() {
            public void onChange(Widget sender) {
                if (getInputId().contains("OPERATEUR:")) {
                    // Example: "C:OPERATEUR:1" becomes "C:VALEUR:1". replace rewrites every
                    // occurrence of "OPERATEUR" in the id.
                    String valueId = getInputId().replace("OPERATEUR", "VALEUR");
                    InputCritereWidget valueWidget = getCritereLineContainer().getInputCritereWidget(valueId);
                    // An operator with no matching value widget on the line is ignored.
                    if (valueWidget != null) {
                        // Either null-test operator sets the value to "--" and disables it. Any
                        // other operator clears the value and enables it, so text typed earlier is
                        // lost.
                        if ("xem:StringIsNull".equals(getInputValue())
                                || "xem:StringIsNotNull".equals(getInputValue())) {
                            valueWidget.setInputValue("--");
                            valueWidget.setEnabled(false);
                        } else {
                            valueWidget.setInputValue("");
                            valueWidget.setEnabled(true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Stores the new items and selection in the DTO before filling, because fillListBox picks its
     * selection from the DTO.
     */
    private void updateListBoxContent(List<LabelValueDTO> items, LabelValueDTO selectedItem) {
        selectOneCritereItem.setItems(items);
        selectOneCritereItem.setSelectedItem(selectedItem);
        fillListBox(items, selectedItem);
    }

    /**
     * Rebuilds the list from scratch, using labels as display text and values as item values. If
     * several items equal the stored selected item, the last one stays selected; if none does, no
     * explicit selection is made.
     */
    public void fillListBox(Collection<LabelValueDTO> labelValues, LabelValueDTO selectedItem) {
        listBox.clear();
        int index = 0;
        for (LabelValueDTO labelValue : labelValues) {
            listBox.addItem(labelValue.getLabel(), labelValue.getValue());
            // Selection is decided by the DTO's stored selected item; the selectedItem argument
            // itself is not read here.
            if (labelValue.equals(selectOneCritereItem.getSelectedItem())) {
                listBox.setSelectedIndex(index);
            }
            index++;
        }
    }

    public void addChangeListener(ChangeListener changeListener) {
        listBox.addChangeListener(changeListener);
    }

    /**
     * Any choice from the list is accepted, so this never throws.
     */
    @Override
    public void checkValidity() throws ValidityException {
        // Nothing
    }

    public void setFocus() {
        listBox.setFocus(true);
    }

    public String getInputId() {
        return selectOneCritereItem.getInputId();
    }

    public String getInputValue() {
        // Returns the value, not the label, of the selected option.
        return listBox.getValue(listBox.getSelectedIndex());
    }

    public void refresh() {

        // Current values of the master inputs, keyed by input id, sent so the server can compute
        // options that depend on them.
        Map<String, String> inputValues = new HashMap<String, String>();
        for (InputCritereItemDTO criteresMaitre: selectOneCritereItem.getCriteresMaitres()) {
            // Each master input must have a widget in this line's container; the result is used
            // without a null check.
            InputCritereWidget inputWidget = getCritereLineContainer().getInputCritereWidget(criteresMaitre.getInputId());
            inputValues.put(inputWidget.getInputId(), inputWidget.getInputValue());
        }

        // Sends the session, collectivite and budget ids from the main widget, along with the
        // criterion id, this input id, the master values and the plugin id. The reply comes back
        // asynchronously, so the list changes after this method returns.
        ServiceLocator.getObmevoService().getUpdatedSelectOneCritereItemDTO(
                getCritereLineContainer().getCriteriaTable().getMainWidget().getSearchSessionId(),
                getCritereLineContainer().getCriteriaTable().getMainWidget().getCollectiviteId(),
                getCritereLineContainer().getCriteriaTable().getMainWidget().getBudgetId(),
                getCritereLineContainer().getCritereId(),
                getInputId(),
                inputValues,
                getCritereLineContainer().getCriteriaTable().getPluginId(),
                new AsyncCallback<SelectOneCritereItemDTO>() {

            public void onFailure(Throwable throwable) {
                GWTUtils.handleRPCError(throwable);
            }

            public void onSuccess(SelectOneCritereItemDTO result) {
                // A null result leaves the current options and selection untouched.
                if (result != null) {
                    updateListBoxContent(result.getItems(), result.getSelectedItem());
                }
            }
        });
    }

    /**
     * Non supporté.
     * @param value
     */
    public void setInputValue(String value) {
        // Always throws, so the selection changes only through the user or refresh.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setEnabled(boolean enabled) {
        listBox.setEnabled(enabled);
    }
}
