/*
 * Runs a modal dialog where the user picks a collectivité, a budget and optional special keys,
 * then opens a document view in a new window. Loading is asynchronous: initializeData fetches the
 * parent hierarchy and the special-key definitions, puts read-only parent rows at the top of a
 * grid, and appends list boxes below them. Changing a selection empties every later box in
 * listBoxes and asks the service to refill the next one. Ok checks that each box has a selection,
 * asks the service for a default state and element, and builds the displayDocument URL from the
 * selected values.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.navigate;

import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.CollectiviteTreeDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.LabelValueDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.ParentCollectiviteDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SpecialKeyDefDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.service.ServiceLocator;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.utils.GWTUtils;

import java.util.ArrayList;
import java.util.List;

public class DlgSelectNavigationTarget extends DialogBox implements ClickListener, ChangeListener {

    private String documentId;
    private VerticalPanel vPane;
    private Grid container;
    /**
     * Number of parent-collectivité rows at the top of the grid; it is also the row index where
     * the next parent row is inserted.
     */
    private int insertedRows = 0;
    private Button pbOk;
    private Button pbCancel;
    private Label lblCollectivite;
    protected ListBox cbxCollectivite;
    protected ListBox cbxBudget;
    /**
     * Parent panels in insertion order, farthest parent first and the direct parent (index 0)
     * last; clearFields and updateCollectiviteList rely on this order.
     */
    private ArrayList<PnlCollectivite> addedCollectivites;
    /**
     * Cascade order of the list boxes: collectivité, then budget when included, then one box per
     * special key. Each box depends on the one before it, so findNextListBox and
     * clearListBoxesDescendant walk this list.
     */
    protected ArrayList<ListBox> listBoxes;
    private TextArea logger = null;
    private boolean debug = false;
    /**
     * Re-entrance guard: while false, onChange returns at once, so clearing or refilling a box
     * programmatically does not start another cascade.
     */
    private boolean onChangeEnabled = true;
    /**
     * Request counter shared by the special-key calls; each reply compares its own number with
     * this value and is dropped if a newer request has started.
     */
    private int calls = 0;


    public DlgSelectNavigationTarget(String documentId) {
        // Passes false for auto-hide and true for modal, so the dialog only closes through Cancel
        // or a successful Ok.
        super(false, true);
        this.setText(new HTML(getDialogTitle()).getHTML());
        this.documentId = documentId;
        this.listBoxes = new ArrayList<ListBox>();
        // Must run after listBoxes is created, because initComponents registers cbxCollectivite in
        // it and then starts the data load.
        initComponents();
    }

    protected void initComponents() {

        this.vPane = new VerticalPanel();
        // Two rows to start: row 0 shows a loading image until the parent hierarchy arrives, and
        // row 1 holds the collectivité label and list. Budget and special-key rows are appended
        // later.
        this.container = new Grid(2, 3);
        this.container.setWidget(0, 1, new Image(GWTUtils.getContextPath() + "/img/searching.gif"));
        this.vPane.add(container);

        // We initialize the array of related listboxes
        // this array will be very handy when we need to clear the selected item
        // of the listbox next to the clicked one

        this.container.setWidget(1, 0, lblCollectivite = new Label(new HTML("Collectivit&eacute;").getHTML()));
        this.cbxCollectivite = new ListBox();
        this.listBoxes.add(cbxCollectivite);
        this.cbxCollectivite.setVisibleItemCount(1);
        this.cbxCollectivite.setName("collectivite");
        this.container.setWidget(1, 1, this.cbxCollectivite);
        // The collectivité box only gets listeners when a budget box follows it, since changing it
        // exists to reload budgets.
        if (shouldIncludeBudgetSK()) {
            this.addRow("Budget", cbxBudget = new ListBox());
            this.listBoxes.add(cbxBudget);
            this.cbxBudget.setVisibleItemCount(1);
            this.cbxBudget.setName("budget");
            cbxCollectivite.addChangeListener(this);
            cbxCollectivite.addClickListener(this);
        }
        HorizontalPanel p = new HorizontalPanel();
        p.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);

        pbOk = new Button(new HTML("Ok").getHTML(), this);
        pbCancel = new Button(new HTML("Annuler").getHTML(), this);

        p.add(pbCancel);
        p.add(pbOk);
        this.vPane.add(p);
        if (debug) {
            // The logger widget exists only if debug is true at this point; log checks the same
            // flag before touching it.
            this.vPane.add(logger = new TextArea());
            logger.setWidth("100%");
            logger.setCharacterWidth(150);
            logger.setHeight("200px");
            logger.setReadOnly(true);
        }
        this.center();
        this.setWidget(vPane);
        this.setVisible(true);

        // Started last because its callbacks write to lblCollectivite, cbxBudget and the grid,
        // which must already exist.
        this.initializeData();
    }

    /**
     * Appends msg to the debug text area, putting a CRLF before it when the area already holds
     * text, and moves the cursor to the end of the appended text.
     */
    protected void log(String msg) {
        if (debug) {
            String original = logger.getText();
            if (original == null) {
                original = "";
            }
            if (original.length() > 0) {
                original = original.concat("\r\n");
            }
            logger.setText(original.concat(msg));
            logger.setCursorPos(original.length() + msg.length() - 1);
        }
    }

    private int getCalls() {
        return this.calls;
    }

    /**
     * Fetches the collectivité tree for the document. On success it builds the parent rows and the
     * special-key boxes, and loads the collectivité list directly if there are no parent levels.
     * On failure it removes the loading image and alerts the user.
     */
    protected void initializeData() {
        ServiceLocator.getObmevoService().getCollectiviteTree(this.documentId, this.shouldIncludeBudgetSK(),
                new AsyncCallback<CollectiviteTreeDTO>() {

            public void onFailure(Throwable caught) {
                log("Not supported yet.");
                container.setWidget(0, 1, new HTML());
                Window.alert(new HTML("Impossible de charger les collectivit&eacute;s.").getHTML());
            }

            public void onSuccess(CollectiviteTreeDTO result) {
                // The first row's label takes its caption from the server result instead of the
                // fixed default.
                lblCollectivite.setText(new HTML(result.getLibelleCollectivite()).getHTML());
                addedCollectivites = new ArrayList<PnlCollectivite>();
                boolean firstInsert = true;
                //Creating the collectivites panel
                if (result.getCollectivitesParentModelCount() > 0) {
                    // Panels are built from the highest index down to 0. With three parents, i=2
                    // fills row 0 with no parents, i=1 is inserted at row 1 with parents [p2], and
                    // i=0 is inserted at row 2 with parents [p2, p1].
                    for (int i = result.getCollectivitesParentModelCount() - 1; i >= 0; i--) {
                        // constructing the array of PnlCollectivite containing data of the 1st one added upto the direct parent
                        PnlCollectivite[] parentItems = new PnlCollectivite[addedCollectivites.size()];
                        addedCollectivites.toArray(parentItems);
                        PnlCollectivite pnl = new PnlCollectivite(result.getParentModel(i), parentItems, i);

                        //The 1st one is a parent of the collectivite panel itself, it's always included
                        if (firstInsert) {
                            // The first panel replaces the loading image in row 0 instead of
                            // inserting a new row.
                            container.setWidget(0, 0, pnl.getLabel());
                            container.setWidget(0, 1, pnl.getTextBox());
                            container.setWidget(0, 2, pnl.getButton());
                            insertedRows++;
                            firstInsert = false;
                        //The rest is optional
                        } else {
                            insertRow(pnl);
                        }
                        addedCollectivites.add(pnl);

                        /*
                         * This is in order to update the list of collectivities
                         * when the value of the most direct parent is selected
                         */
                        if (i == 0) {
                            // Only the direct parent (index 0) refreshes the collectivité list;
                            // choosing a farther parent just clears the panels after it.
                            pnl.setListener(new Listener() {

                                public void run() {
                                    updateCollectiviteList();
                                }
                            });
                        }
                    }
                } else { // in case of no parent to the model, we escape the insertion
                    // but in order to keep the appearance, we add an empty HTML widget
                    container.setWidget(0, 1, new HTML());
                }


                if (shouldIncludeBudgetSK() && result.getSpecialKeys() != null) {
                    // The budget box gets listeners only when special keys exist, because a budget
                    // change only reloads the first special key.
                    cbxBudget.addChangeListener(DlgSelectNavigationTarget.this);
                    cbxBudget.addClickListener(DlgSelectNavigationTarget.this);
                    for (SpecialKeyDefDTO sk : result.getSpecialKeys()) {
                        SpecialKeyListBox cbx = new SpecialKeyListBox(sk);
                        addRow(sk.getLibelle(), cbx);
                        // Chains the boxes: when a special-key box is added, the box before it in
                        // listBoxes gets change and click listeners, so changing it refills the
                        // new box. The last box added gets none.
                        if (!listBoxes.isEmpty()) {
                            ListBox previous = listBoxes.get(listBoxes.size() - 1);
                            if (previous != cbx) {
                                previous.addChangeListener(DlgSelectNavigationTarget.this);
                                previous.addClickListener(DlgSelectNavigationTarget.this);
                            } else {
                                log("trying to add a listener to last listBox");
                            }
                        }
                        listBoxes.add(cbx);
                    }
                }
                // With no parent levels, nothing would ever trigger the collectivité load, so it
                // is started here.
                if (addedCollectivites.isEmpty()) {
                    updateCollectiviteList();
                }
            }
        });
    }

    /**
     * this methods remove the existing selected items of the list of collectivities
     * and the values of the collectivies model children of the sender
     * Basically if a parent value is changed, we remove the existing one 
     * @param sender the current model collectivity
     */
    protected void clearFields(PnlCollectivite sender) {
        // Scans in insertion order. Once sender is seen, every later panel is cleared and sender
        // keeps its own value.
        boolean found = false;
        for (PnlCollectivite pnl : this.addedCollectivites) {
            if (!found) {
                found = (pnl == sender);
            } else if (found) {
                pnl.clearData();
            }
        }
        // The collectivité list and all boxes after it depend on the parents, so they are emptied.
        // This happens only if sender was found in the list.
        if (found) {
            clearListBoxesDescendant(cbxCollectivite);
            cbxCollectivite.clear();
        }
    }

    /**
     * this will update the list of proposed collectivities
     */
    protected void updateCollectiviteList() {

        // Array indexed by each panel's level, so every key sits at the position of its level.
        // Panels without a key leave a null slot, and each level must lie in 0..size-1.
        String[] parentCollectivites = new String[this.addedCollectivites.size()];
        for (int i = 0; i < this.addedCollectivites.size(); i++) {
            PnlCollectivite pnl = this.addedCollectivites.get(i);
            if (pnl.getKey() != null && pnl.getKey().length() > 0) {
                parentCollectivites[pnl.parentModel.getLevel()] = pnl.getKey();
            }
        }

        ServiceLocator.getObmevoService().getCollectivites(this.documentId, parentCollectivites,
                new AsyncCallback<List<LabelValueDTO>>() {

            public void onFailure(Throwable caught) {
                log("Not supported yet.");
            }

            public void onSuccess(List<LabelValueDTO> result) {
                // Empties the box item by item, then refills it with label/id pairs and selects
                // the first one if any exist.
                while (cbxCollectivite.getItemCount() > 0) {
                    cbxCollectivite.removeItem(0);
                }
                for (LabelValueDTO v : result) {
                    cbxCollectivite.addItem(v.getLibelle(), v.getId());
                }
                if (cbxCollectivite.getItemCount() >= 1) {
                    cbxCollectivite.setSelectedIndex(0);
                }
                // Called by hand because filling the box programmatically does not fire a change
                // event; this is what starts the budget load.
                onChange(cbxCollectivite);
            }
        });
    }

    protected void insertRow(PnlCollectivite pnl) {
        // Adds a row at the end, then shifts rows insertedRows..last down by one. Example: grid
        // rows [parent, coll, budget] with insertedRows=1 become [parent, pnl, coll, budget], and
        // insertedRows becomes 2.
        this.container.resizeRows(this.container.getRowCount() + 1);

        // Shift the rows below the insertion point down by one
        for (int i = this.container.getRowCount() - 1; i > insertedRows; i--) {
            this.container.setWidget(i, 0, this.container.getWidget(i - 1, 0));
            this.container.setWidget(i, 1, this.container.getWidget(i - 1, 1));
            this.container.setWidget(i, 2, this.container.getWidget(i - 1, 2));
        }
        this.container.setWidget(insertedRows, 0, pnl.getLabel());
        this.container.setWidget(insertedRows, 1, pnl.getTextBox());
        this.container.setWidget(insertedRows, 2, pnl.getButton());

        this.insertedRows++;
    }

    protected void addRow(String text, ListBox cbx) {
        // Appends a label/list row after all existing rows, so special keys always appear below
        // the budget.
        int lastRow = this.container.getRowCount();
        this.container.resizeRows(lastRow + 1);
        this.container.setWidget(lastRow, 0, new Label(new HTML(text).getHTML()));
        this.container.setWidget(lastRow, 1, cbx);
    }

    /**
     * this will indicate if the budget field will be included
     * @return true, by default it's included
     * this can be overloaded in child class in order to include or exclude the field
     */
    public boolean shouldIncludeBudgetSK() {
        return true;
    }

    /**
     * Routes button clicks to cancel or confirm. A click on a list box is treated like a change,
     * so picking the item that is already selected still re-runs the cascade.
     */
    public void onClick(Widget sender) {
        if (sender == pbCancel) {
            this.hide();
        } else if (sender == pbOk) {
            pbOkClicked();
        } else if (sender instanceof ListBox) {
            onChange(sender);
        }
    }

    public void pbOkClicked() {
        // Stops at the first box with no selection, alerts the user and focuses that box. The
        // service calls start only when every box has a selection.
        for (ListBox cbx : this.listBoxes) {
            if (cbx.getSelectedIndex() < 0) {
                Window.alert("Vous devez renseigner cette valeur.");
                cbx.setFocus(true);
                return;
            }
        }
        // Two dependent calls: the default state is resolved first, and its id is needed to ask
        // for the default element.
        ServiceLocator.getObmevoService().getDefaultBrowsableEtat(this.documentId, new AsyncCallback<String>() {

            public void onFailure(Throwable caught) {
                log("Not supported yet.");
                Window.alert(new HTML("Impossible de d&eacute;terminer l'&eacute;tat &agrave; afficher.").getHTML());
            }

            public void onSuccess(final String result) {
                final String etatId = result;
                ServiceLocator.getObmevoService().getDefaultBrowsableElement(documentId, etatId,
                        new AsyncCallback<String>() {

                    public void onFailure(Throwable caught) {
                        log("Not supported yet.");
                    }

                    public void onSuccess(String result) {
                        final String elementId = result;


                        // Example result:
                        // <context>/displayDocument.do?documentId=D&etatId=E&elementId=X&coll-code=C&budg-code=B&sp1=K.
                        // The collectivité, budget and special-key values are URL-encoded.
                        final StringBuffer sb = new StringBuffer();
                        sb.append(GWTUtils.getContextPath()).append("/displayDocument.do?documentId=").append(documentId);
                        sb.append("&etatId=").append(etatId).append("&elementId=").append(elementId);
                        sb.append("&coll-code=").append(URL.encodeComponent(cbxCollectivite.getValue(cbxCollectivite.getSelectedIndex())));
                        if (shouldIncludeBudgetSK()) {
                            sb.append("&budg-code=").append(URL.encodeComponent(cbxBudget.getValue(cbxBudget.getSelectedIndex())));
                        }
                        // Starts from the box after the budget and follows listBoxes to the end.
                        // Each box there is a SpecialKeyListBox and adds an sp<pos> parameter.
                        ListBox cbx = findNextListBox(cbxBudget);
                        SpecialKeyListBox sklb;
                        while (cbx != null) {
                            sklb = (SpecialKeyListBox) cbx;
                            sb.append("&sp").append(sklb.getSpecialKeyDef().getPos()).append("=");
                            sb.append(URL.encodeComponent(sklb.getValue(sklb.getSelectedIndex())));
                            cbx = findNextListBox(sklb);
                        }                        

                        GWTUtils.openUrlInNewWindow(sb.toString());
                        // The dialog closes only after the URL opens; if either service call
                        // fails, it stays open.
                        DlgSelectNavigationTarget.this.hide();
                    }
                });
            }
        });
    }

    /**
     * returns the label shown in the title bar of the panel
     * @return "Choisir une collectivit&eacute;, un budget ..." by default
     * this can be overloaded in order to define the proper Label
     */
    public String getDialogTitle() {
        return "Choisir une collectivit&eacute;, un budget ...";
    }

    /**
     * Cascade step: empties every box after sender, then asks the service to refill the next box.
     * Collectivité loads budgets, budget loads special key 1, and special key 1 loads special key
     * 2.
     */
    public void onChange(Widget sender) {
        if (!this.onChangeEnabled) {
            log("skipping onChange");
            return;
        }
        // Guard is off while boxes are cleared, so clearing cannot re-enter this method.
        setOnChangeEnabled(false);

        clearListBoxesDescendant((ListBox) sender);

        setOnChangeEnabled(true);

        if (sender == cbxCollectivite) {
            log("index: " + cbxCollectivite.getSelectedIndex());
            if (cbxCollectivite.getSelectedIndex() >= 0 && shouldIncludeBudgetSK()) {
                String value = cbxCollectivite.getValue(cbxCollectivite.getSelectedIndex());
                ServiceLocator.getObmevoService().getBudgetsFromDocument(documentId, value,
                        new AsyncCallback<List<LabelValueDTO>>() {

                    public void onFailure(Throwable caught) {
                        log("Not supported yet.");
                    }

                    public void onSuccess(List<LabelValueDTO> result) {
                        cbxBudget.clear();
                        for (LabelValueDTO lbl : result) {
                            cbxBudget.addItem(lbl.getLibelle(), lbl.getId());
                        }
                        if (cbxBudget.getItemCount() >= 1) {
                            cbxBudget.setSelectedIndex(0);
                        }
                        // Re-entered with the budget box so the first special key loads for the
                        // budget that was just selected by default.
                        onChange(cbxBudget);
                    }
                });
            }
        } else {
            ListBox lstSender = (ListBox) sender;
            ListBox theOneToUpdate = findNextListBox(lstSender);
            // Only a following SpecialKeyListBox is refilled, and only when sender has a
            // selection. Positions other than 1 and 2 fall through the switch unchanged.
            if (theOneToUpdate != null &&
                    lstSender.getSelectedIndex() >= 0 &&
                    theOneToUpdate instanceof SpecialKeyListBox) {
                final SpecialKeyListBox skCbx = (SpecialKeyListBox) theOneToUpdate;
                int pos = skCbx.getSpecialKeyDef().getPos();
                switch (pos) {
                    case 1: {
                        // we need the sp1 stuff
                        // =================================
                        // calling sp1
                        String collectivite = cbxCollectivite.getValue(cbxCollectivite.getSelectedIndex());
                        // With pos 1 the sender is the budget box, since special key 1 comes
                        // straight after it in listBoxes.
                        String budget = lstSender.getValue(lstSender.getSelectedIndex());
                        calls++;
                        // Captures this request's number. Example: changes that issue calls 3 and
                        // 4 in quick succession leave calls at 4, so the reply tagged 3 is
                        // ignored.
                        final int localCalls = calls;
                        log("calling getSpecialKeys1-" + localCalls + "(...)");
                        ServiceLocator.getObmevoService().getSpecialKeys1(documentId,
                                collectivite, budget, new AsyncCallback<List<LabelValueDTO>>() {

                            public void onFailure(Throwable caught) {
                                log("Not supported yet.");
                            }

                            public void onSuccess(List<LabelValueDTO> result) {
                                int inCalls = getCalls();
                                if (inCalls != localCalls) {
                                    log("skipping old call ret (" + inCalls + ")");
                                    return;
                                }
                                StringBuffer sb = new StringBuffer();
                                for (LabelValueDTO l : result) {
                                    sb.append(l.getId()).append(",");
                                }
                                log("onSuccess-" + localCalls + "(" + sb.toString() + ")");
                                // Guard is off while the box is refilled, then onChange runs with
                                // special key 1 to cascade to special key 2.
                                setOnChangeEnabled(false);
                                skCbx.clear();
                                for (LabelValueDTO l : result) {
                                    skCbx.addItem(l.getLibelle(), l.getId());
                                }
                                setOnChangeEnabled(true);
                                onChange(skCbx);
                            }
                        });
                    }
                        break;
                    case 2: {
                        // we need the sp2 stuff
                        if (listBoxes.size() >= 4) {
                            // calling sp2
                            String collectivite = cbxCollectivite.getValue(cbxCollectivite.getSelectedIndex());
                            String budget = cbxBudget.getValue(cbxBudget.getSelectedIndex());
                            String sk1 = lstSender.getValue(lstSender.getSelectedIndex());
                            calls++;
                            final int localCalls = calls;
                            log("calling getSpecialKeys2-" + localCalls + "(...)");
                            ServiceLocator.getObmevoService().getSpecialKeys2(documentId, collectivite,
                                    budget, sk1, new AsyncCallback<List<LabelValueDTO>>() {

                                public void onFailure(Throwable caught) {
                                    log("Not supported yet.");
                                }

                                public void onSuccess(List<LabelValueDTO> result) {
                                    int inCalls = getCalls();
                                    if (inCalls != localCalls) {
                                        log("skipping old call ret(" + inCalls + ")");
                                        return;
                                    }
                                    // Last level handled: the box is refilled without calling
                                    // onChange again, which ends the cascade.
                                    setOnChangeEnabled(false);
                                    skCbx.clear();
                                    for (LabelValueDTO l : result) {
                                        skCbx.addItem(l.getLibelle(), l.getId());
                                    }
                                    setOnChangeEnabled(true);
                                }
                            });
                        } else {
                            log("skipping getSpecialKeys2 because of non existence of SP2");
                        }
                    }
                }
            }
        }
    }

    private void setOnChangeEnabled(boolean enable) {
        this.onChangeEnabled = enable;
    }

    /**
     * Returns the box right after current in listBoxes, or null when current is the last box or
     * not in the list.
     */
    private ListBox findNextListBox(ListBox current) {
        boolean found = false;
        for (ListBox cbx : this.listBoxes) {
            if (found) {
                return cbx;
            } else {
                found = cbx == current;
            }
        }
        return null;
    }

    /**
     * Removes every item from each box after parent. parent itself is untouched, and nothing is
     * cleared if parent is not in the list.
     */
    protected void clearListBoxesDescendant(ListBox parent) {
        boolean found = false;
        for (ListBox cbx : this.listBoxes) {
            if (found) {
                while (cbx.getItemCount() > 0) {
                    cbx.removeItem(0);
                }
            } else {
                if (cbx == parent) {
                    found = true;                  
                }
            }
        }
    }

    /**
     * Callback a parent panel runs after the user picks a value for it.
     */
    protected interface Listener {

        public void run();
    }

    /**
     * List box bound to one special-key definition; its position gives both the form name and the
     * sp<pos> URL parameter.
     */
    protected class SpecialKeyListBox extends ListBox {

        private SpecialKeyDefDTO specialKeyDef;

        public SpecialKeyListBox(SpecialKeyDefDTO specialKeyDef) {
            super();
            this.specialKeyDef = specialKeyDef;
            this.setVisibleItemCount(1);
            this.setName("special-key" + specialKeyDef.getPos());
        }

        public SpecialKeyDefDTO getSpecialKeyDef() {
            return specialKeyDef;
        }

        public void setSpecialKeyDef(SpecialKeyDefDTO specialKeyDef) {
            this.specialKeyDef = specialKeyDef;
        }
    }

    /**
     * One parent level: a read-only text box showing the chosen label, and a button that opens a
     * chooser filled with candidates for this level.
     */
    protected class PnlCollectivite extends HorizontalPanel implements ClickListener {

        private ParentCollectiviteDTO parentModel;
        /**
         * Panels added before this one, farthest first; their keys filter the candidates offered
         * here.
         */
        PnlCollectivite[] parentInputs;
        private TextBox input;
        private Button pb;
        private Label lbl;
        /**
         * Id of the chosen entry. It stays null until a choice is made and goes back to null in
         * clearData.
         */
        private String key;
        private String value;
        private Listener listener;

        public PnlCollectivite(ParentCollectiviteDTO parent, PnlCollectivite[] parentInputs, int index) {
            super();
            this.parentModel = parent;
            this.parentInputs = parentInputs;
            this.initComponents(index);
        }

        protected void initComponents(int index) {
            this.add(lbl = new Label(new HTML(this.parentModel.getLibelle()).getHTML()));
            // The parent index keeps element ids distinct across panels.
            lbl.getElement().setId("lbl" + index);

            this.input = new TextBox();
            // Read-only because it is only filled from the chooser dialog.
            this.input.setMaxLength(60);
            this.input.setReadOnly(true);
            this.input.getElement().setId("input" + index);
            this.input.setWidth("100%");
            this.add(this.input);

            this.pb = new Button("...");
            this.add(this.pb);
            this.pb.addClickListener(this);
            this.pb.getElement().setId("pb" + index);
        }

        public Button getButton() {
            return this.pb;
        }

        public Label getLabel() {
            return this.lbl;
        }

        public TextBox getTextBox() {
            return this.input;
        }

        /**
         * Collects the keys of the parent panels that have a value in reverse order, opens the
         * chooser, then requests the candidates for the next level using those keys.
         */
        public void onClick(Widget sender) {

            int parentFilledCount = 0;
            for (int i = 0; i < this.parentInputs.length; i++) {
                if (this.parentInputs[i].getKey() != null && this.parentInputs[i].getKey().length() > 0) {
                    parentFilledCount++;
                }
            }
            // Sized to the filled count, so empty parents leave no gaps. Example: parents [p2="A",
            // p1="B"] give ["B","A"], and p2 unset gives ["B"].
            String[] parents = new String[parentFilledCount];

            int index = 0;
            if (parentFilledCount > 0) {
                for (int i = parentInputs.length - 1; i >= 0; i--) {
                    if (parentInputs[i].getKey() != null && parentInputs[i].getKey().length() > 0) {
                        parents[index] = parentInputs[i].getKey();
                        index++;
                    }
                }
            }

            final DlgChooseOnePair dlg = new DlgChooseOnePair(lbl.getText());
            // The chooser is shown before the request, and its items are filled in when the reply
            // arrives.
            dlg.show();
            dlg.center();

            String docId = parentModel.getDocumentId();
            ServiceLocator.getObmevoService().getParentCollectivites(docId, this.parentModel.getLevel() + 1, parents,
                    new AsyncCallback<List<LabelValueDTO>>() {

                public void onFailure(Throwable caught) {
                    dlg.hide();
                    Window.alert(new HTML("Impossible de charger les collectivit&eacute;s.").getHTML());
                }

                public void onSuccess(List<LabelValueDTO> result) {
                    dlg.setItems(result);
                    dlg.addSelectListener(new DlgChooseOnePair.SelectListener() {

                        public void onSelect(Object selectedItem) {
                            LabelValueDTO obj = (LabelValueDTO) selectedItem;
                            key = obj.getId();
                            value = obj.getLibelle();
                            input.setText(value);
                            // A new choice invalidates every later panel and list box, so they are
                            // cleared before the listener reloads the collectivité list.
                            DlgSelectNavigationTarget.this.clearFields(PnlCollectivite.this);
                            if (listener != null) {
                                listener.run();
                            }
                        }
                    });
                }
            });
        }

        public String getKey() {
            return key;
        }

        public void setListener(Listener l) {
            this.listener = l;
        }

        /**
         * Resets the panel to its unchosen state; a null key is skipped by updateCollectiviteList
         * and by later panels' queries.
         */
        public void clearData() {
            this.input.setText("");
            this.key = null;
            this.value = null;
        }
    }
}
