/*
 * Builds and reads the criteria part of a search form as a FlexTable with one row per criterion. A
 * row normally holds a remove button (column 0), an AND/OR chooser (column 1), a criterion
 * selector (column 2) and, once the server sends its items, a container of input widgets (column
 * 3). init must run first, because adding rows and loading items both read the stored init
 * parameters. Items load asynchronously through the shared service. Rows can be removed while a
 * call is pending, so the callbacks and click handlers find a widget's row again by scanning the
 * table. getSearchParameters and checkValidity then walk every row in table order.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.CritereItemDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.CritereTypeDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.Property;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SearchInitParametersDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SearchParameterDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.service.ServiceLocator;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.utils.GWTUtils;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.ImageButton;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search.criteria.CritereLineContainer;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search.criteria.CritereWidget;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search.criteria.CritereWidgetFactory;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search.criteria.InputCritereWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Widget fils de SearchWidget, représentant la liste des critères
 */
public class CriteriaTable extends Composite {

    /**
     * Parent widget that supplies the search session, collectivite and budget ids sent with each
     * item request.
     */
    private SearchWidget searchWidget;

    /**
     * Backing table; every row and cell operation in this class goes through it.
     */
    private FlexTable flexTable;

    /**
     * Null until init is called; it provides the plugin id and the mandatory and optional
     * criterion types.
     */
    private SearchInitParametersDTO searchInitParameters;

    public CriteriaTable(SearchWidget searchWidget) {
	this.searchWidget = searchWidget;
        this.flexTable = new FlexTable();
        initWidget(flexTable);
        getElement().setId("Subnav");
    }

    /**
     * Clears any existing rows, then adds one locked row per mandatory type in list order. The
     * first one takes row 0 through the spanning branch of addEmptyCriterion.
     */
    public void init(SearchInitParametersDTO searchInitParameters) {
        this.searchInitParameters = searchInitParameters;
        removeAllCriteres();
        // ajout de tous les critères obligatoires
        for (CritereTypeDTO critereType : searchInitParameters.getMandatoryCritereTypes()) {
            addEmptyCriterion(critereType);
        }
    }

    public String getPluginId() {
	return searchInitParameters.getPluginId();
    }

    public SearchWidget getMainWidget() {
        return searchWidget;
    }

    /**
     * Removes from the last row down, so the loop ends when the count reaches zero.
     */
    public void removeAllCriteres() {
        while (getRowCount() > 0) {
            removeRow(getRowCount()-1);
        }
    }

    /**
     * Finds the selector by its class rather than by a fixed column. This works both for row 0 of
     * a mandatory search, where it sits in column 0, and for other rows, where it sits in column
     * 2.
     */
    public SelectCritereWidget getSelectCritereWidget(int row) {
        return (SelectCritereWidget) getWidget(row, SelectCritereWidget.class);
    }

    /**
     * Adds an optional criterion row at the end and returns its index. The runners run after that
     * row's items have loaded.
     */
    public int addEmptyCriterion(PostRunnable... runner) {
        return addEmptyCriterion(null, runner);
    }

    /**
     * Appends one row at index getRowCount(). With a type, the row's selector holds only that
     * type. Without one, it offers the optional types.
     */
    private int addEmptyCriterion(CritereTypeDTO critereType, PostRunnable... runner) {

        int newCriteriaRowIndex = getRowCount();

        // Only a typed criterion landing on an empty table takes this branch. Its selector fills
        // column 0 across all four columns, and no items are requested for it here.
        if (critereType != null && newCriteriaRowIndex == 0) {
            // cas du premier critère obligatoire à la création de la recherche (non modifiable)
            List<CritereTypeDTO> singletonList = new ArrayList<CritereTypeDTO>();
            singletonList.add(critereType);
            SelectCritereWidget selectCritereWidget = new SelectCritereWidget(singletonList, true);
            setWidget(newCriteriaRowIndex, 0, selectCritereWidget);
            flexTable.getFlexCellFormatter().setColSpan(newCriteriaRowIndex, 0, 4);
        } else {
            // Rows built here always have widgets in columns 0 to 2, and initCriteria later adds
            // column 3.
            ImageButton removeCriterionButton = new ImageButton(GWTUtils.getContextPath() + "/img/remove.gif", "Supprimer");
            AndOrChooserWidget andOrChooserWidget = new AndOrChooserWidget();

            // Labelled block: break FIND_AND_OR leaves the whole if at the first AND_OR property, so
            // only the first match sets the chooser.
            FIND_AND_OR:
            if (critereType != null && critereType.getProperties() != null) {
                List<Property> props = critereType.getProperties();
                for (Property p : props) {
                    if ("AND_OR".equals(p.getName())) {
                        andOrChooserWidget.setSelectedValue(p.getValue());
                        break FIND_AND_OR;
                    }
                }
            }

            // Removal is wired only for untyped rows after the first. Typed rows, and an untyped
            // row 0 (no mandatory types), get both the remove button and the chooser hidden. A
            // hidden chooser still keeps any AND_OR value set above, and getSearchParameter reads
            // it for any row other than 0.
            if (newCriteriaRowIndex > 0 && critereType == null) {
                removeCriterionButton.addClickListener(new ClickListener() {
                    public void onClick(Widget widget) {
                        // The index is looked up at click time, because earlier removals shift
                        // rows. For example, if row 1 of four rows is removed, the row that was 3
                        // becomes 2.
                        removeRow(getRow(widget));
                    }
                });
            } else {
                GWTUtils.hide(removeCriterionButton);
                GWTUtils.hide(andOrChooserWidget);
            }
            setWidget(newCriteriaRowIndex, 0, removeCriterionButton);
            setWidget(newCriteriaRowIndex, 1, andOrChooserWidget);
            SelectCritereWidget selectCritereWidget = null;
            // Untyped rows let the user choose among the optional types. Typed rows get a
            // one-element list.
            if (critereType == null) {
                selectCritereWidget = new SelectCritereWidget(searchInitParameters.getOptionalCritereTypes(), false);
            } else {
                List<CritereTypeDTO> singletonList = new ArrayList<CritereTypeDTO>();
                singletonList.add(critereType);
                selectCritereWidget = new SelectCritereWidget(singletonList, true);
            }
            setWidget(newCriteriaRowIndex, 2, selectCritereWidget);
            // Changing the selection reloads column 3 for the row's current index, without
            // runners.
            selectCritereWidget.addChangeListener(new ChangeListener() {
                public void onChange(Widget widget) {
                    initCriteria(getRow(widget));
                }
            });
            // Requests items for the new row and passes the runners on, so they run once the
            // callback has filled or skipped column 3.
            initCriteria(newCriteriaRowIndex, runner);
        }
        return newCriteriaRowIndex;
    }

    /**
     * Returns one parameter per row, in row order, including row 0.
     */
    public List<SearchParameterDTO> getSearchParameters() {
        List<SearchParameterDTO> toReturn = new ArrayList<SearchParameterDTO>();
        for (int i = 0; i < getRowCount(); i++) {
            toReturn.add(getSearchParameter(i));
        }
        return toReturn;
    }

    /**
     * Returns false after the first alert, with the cursor placed on the faulty field. Rows whose
     * item container hasn't arrived yet are skipped.
     */
    public boolean checkValidity() {
        if (getRowCount() <= 0) {
            Window.alert(new HTML("La recherche doit comporter au moins un crit&egrave;re").getHTML());
            return false;
        } else {
            // First pass: emptiness is checked across all rows before any format check. For
            // example, if row 0 holds a bad value and row 2 an empty field, the alert is about row
            // 2.
            for (int row = 0; row < getRowCount(); row++) {
                CritereLineContainer criteriaLineContainer = (CritereLineContainer) getWidget(row, CritereLineContainer.class);
                if (criteriaLineContainer != null) {
                    for (InputCritereWidget inputCritereWidget : criteriaLineContainer.getInputCriteriaWidgets()) {
                        if (!inputCritereWidget.isFilled()) {
                            Window.alert(new HTML("Le champ d&eacute;sign&eacute; par le curseur doit &#234;tre rempli.").getHTML());
                            inputCritereWidget.setFocus();
                            return false;
                        }
                    }
                }
            }
            // Second pass: each input's own checkValidity may throw ValidityException. Its message
            // is shown, and the cursor moves to that input.
            for (int row = 0; row < getRowCount(); row++) {
                CritereLineContainer criteriaLineContainer = (CritereLineContainer) getWidget(row, CritereLineContainer.class);
                if (criteriaLineContainer != null) {
                    for (InputCritereWidget inputCritereWidget : criteriaLineContainer.getInputCriteriaWidgets()) {
                        try {
                            inputCritereWidget.checkValidity();
                        } catch (InputCritereWidget.ValidityException ve) {
                            Window.alert(new HTML(
                                    ve.getMessageToDisplay() + ", veuillez corriger le champ champ d&eacute;sign&eacute; par le curseur."
                            ).getHTML());
                            inputCritereWidget.setFocus();
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }


    private void setWidget(int row, int column, Widget widget) {
        flexTable.setWidget(row, column, widget);
    }

    private void removeRow(int row) {
        flexTable.removeRow(row);
    }

    /**
     * GWT's FlexTable rejects a cell index beyond the row's cell count. A fresh row has only
     * columns 0 to 2, and a spanning first row has only column 0.
     */
    private void clearCell(int row, int column) {
        // ne vide la cellule que si elle existe dans la ligne
        if (flexTable.getCellCount(row) > column) {
            flexTable.clearCell(row, column);
        }
    }

    private int getRowCount() {
        return flexTable.getRowCount();
    }

    /**
     * Matches by object identity over every cell and returns the first row found. It returns -1
     * when the widget is no longer in the table.
     */
    private int getRow(Widget widget) {
        for (int i = 0; i < flexTable.getRowCount(); i++) {
            for (int j = 0; j < flexTable.getCellCount(i); j++) {
                if (widget == flexTable.getWidget(i,j)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Selects the given criterion in the row, then reloads column 3 with widgets built from that
     * criterion's properties. The result is written to the row index given at call time.
     */
    public void initCriteria(int row, CritereTypeDTO critere) {
        getSelectCritereWidget(row).setSelectedCritere(critere);
        final SelectCritereWidget selectCritereWidget = getSelectCritereWidget(row);
        clearCell(row, 3);
        final List<Property> properties = critere.getProperties();
        // Items are requested for the criterion currently selected in the row.
        ServiceLocator.getObmevoService().getCritereItems(getMainWidget().getSearchSessionId(), getMainWidget().getCollectiviteId(),
                getMainWidget().getBudgetId(), selectCritereWidget.getSelectedCritere().getId(), searchInitParameters.getPluginId(), new AsyncCallback<List<CritereItemDTO>>() {
                    public void onFailure(Throwable throwable) {
                        GWTUtils.handleRPCError(throwable);
                    }

                    public void onSuccess(List<CritereItemDTO> result) {
                        // An empty or null result leaves column 3 cleared.
                        if (result != null && !result.isEmpty()) {
                            CritereLineContainer criteriaLineContainer = new CritereLineContainer(
                                    CriteriaTable.this,
                                    selectCritereWidget.getSelectedCritere().getId()
                            );
                            for (CritereItemDTO critereItem : result) {
                                CritereWidget cw = CritereWidgetFactory.createWidget(
                                        criteriaLineContainer,
                                        critereItem,
                                        properties
                                );
                                if (cw != null) {
                                    criteriaLineContainer.add(cw);
                                }
                            }
                            // Replaces whatever column 3 holds when the reply arrives.
                            setWidget(row, 3, criteriaLineContainer);
                        }
                    }
                }
        );
    }

    /**
     * Clears column 3 of the row and fetches the items for its selected criterion. If the first
     * runner carries a "critere" object, that type's properties shape the widgets and may set the
     * row's AND/OR choice.
     */
    public void initCriteria(final int row, PostRunnable... runner) {
        final SelectCritereWidget selectCritereWidget = getSelectCritereWidget(row);
        clearCell(row, 3);
        ServiceLocator.getObmevoService().getCritereItems(getMainWidget().getSearchSessionId(), getMainWidget().getCollectiviteId(),
                getMainWidget().getBudgetId(), selectCritereWidget.getSelectedCritere().getId(), searchInitParameters.getPluginId(), new AsyncCallback<List<CritereItemDTO>>() {
                    public void onFailure(Throwable throwable) {
                        GWTUtils.handleRPCError(throwable);
                    }

                    public void onSuccess(List<CritereItemDTO> result) {
                        // The varargs array may be empty. In that case there is no first runner
                        // and no type, and widgets are built without properties.
                        List<PostRunnable> runners = Arrays.asList(runner);
                        PostRunnable firstRunnable = (runners.isEmpty() ? null : runners.get(0));
                        // Only the first runner is consulted for the type. For example,
                        // addEmptyCriterion(pr), with pr holding "critere", builds this row from
                        // that type.
                        CritereTypeDTO critereType = (firstRunnable == null ? null : (CritereTypeDTO)firstRunnable.getAdditionalObject("critere"));
                        // The row is looked up again from its selector, since rows may have been
                        // removed while the call was pending; a removed row gets no items.
                        int currentRow = getRow(selectCritereWidget);
                        // The container is built only if items came back and the selector is still
                        // in the table.
                        if (result != null && !result.isEmpty() && currentRow >= 0) {
                            CritereLineContainer criteriaLineContainer = new CritereLineContainer(
                                    CriteriaTable.this,
                                    selectCritereWidget.getSelectedCritere().getId()
                            );
                            for (CritereItemDTO critereItem : result) {
                                CritereWidget cw = null;
                                if (critereType != null) {
                                    cw = CritereWidgetFactory.createWidget(criteriaLineContainer, critereItem, critereType.getProperties());
                                    // Copies the first AND_OR property onto the row's chooser, but
                                    // never on row 0, whose operator is ignored anyway.
                                    for (Property p : critereType.getProperties()) {
                                        if ("AND_OR".equals(p.getName())) {
                                            AndOrChooserWidget andOrChooserWidget = (AndOrChooserWidget) getWidget(currentRow, AndOrChooserWidget.class);
                                            if (andOrChooserWidget != null && currentRow != 0) {
                                                andOrChooserWidget.setSelectedValue(p.getValue());
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    cw = CritereWidgetFactory.createWidget(criteriaLineContainer, critereItem);
                                }
                                if (cw != null) {
                                    criteriaLineContainer.add(cw);
                                }
                            }
                            setWidget(currentRow, 3, criteriaLineContainer);
                        }

                        // Runners run after a successful reply, even when no items came or the row
                        // is gone. They do not run on failure.
                        for (PostRunnable pr : runners) {
                            pr.run();
                        }
                    }
                }
        );
    }

    /**
     * Builds one row's parameter from the selected criterion id and every input's id and value,
     * read from the row's container.
     */
    private SearchParameterDTO getSearchParameter(int row) {
        SearchParameterDTO toReturn = new SearchParameterDTO();
        AndOrChooserWidget andOrChooserWidget = (AndOrChooserWidget) getWidget(row, AndOrChooserWidget.class);
        // Row 0 never gets an operator, even if it has a chooser.
        if (andOrChooserWidget != null && row != 0) {
            toReturn.setOperator(andOrChooserWidget.getSelectedValue());
        }
        toReturn.setCritereModelId(getSelectCritereWidget(row).getSelectedCritere().getId());
        CritereLineContainer criteriaLineContainer = (CritereLineContainer) getWidget(row, CritereLineContainer.class);
        if (criteriaLineContainer != null) {
            for (InputCritereWidget inputCritereWidget : criteriaLineContainer.getInputCriteriaWidgets()) {
                toReturn.putInputValue(inputCritereWidget.getInputId(), inputCritereWidget.getInputValue());
            }
        }
        return toReturn;
    }

    /**
     * Returns the first cell widget whose class equals clazz exactly, so subclasses are not
     * matched. It returns null when no cell matches.
     */
    private Widget getWidget(int row, Class clazz) {
        for (int i = 0; i < flexTable.getCellCount(row); i++) {
            Widget widget = flexTable.getWidget(row, i);
            if (widget != null && widget.getClass().equals(clazz)) {
                return widget;
            }
        }
        return null;
    }

}
