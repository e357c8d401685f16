/*
 * Toolbar for choosing a collectivité and one of its budgets, with two modes for the collectivité
 * part. init(List, List) fills a list box directly. init(String) swaps that box for a read-only
 * text box and a button; the button opens DlgSelectCollectivite, which hands a choice back through
 * setCollectivite. Either way, a new collectivité triggers an asynchronous getBudgets call. That
 * call refills the budget box and then notifies the registered change listeners. A budget change
 * notifies the same listeners and then asks the owning SearchWidget to reset its criteria.
 * getCollectiviteId reads the list box when it exists and otherwise the stored collectivite.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.ChangeListenerCollection;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.LabelValueDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.service.ServiceLocator;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.utils.GWTUtils;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.navigate.DlgSelectCollectivite;

import java.util.List;

public class ColAndBudChooserWidget extends Composite implements ColAndBudListener {
	private ListBox collectivitesListBox;
	private ListBox budgetListBox;
	private ChangeListenerCollection changeListeners;
	private SearchWidget searchWidget;
	private HorizontalPanel divMain;
	private TextBox dfCollectivite;
	private Button pbHelpCollectivite;

	/**
	 * Set only by setCollectivite; it is read only when the list box has been discarded by
	 * init(String).
	 */
	private LabelValueDTO collectivite;

	public ColAndBudChooserWidget(SearchWidget searchWidget) {
		this.searchWidget = searchWidget;
		
		collectivitesListBox = new ListBox();
		budgetListBox = new ListBox();
		
		changeListeners = new ChangeListenerCollection();
		
		// Only user changes reach these handlers; collectiviteChange also runs from
		// setCollectivite.
		collectivitesListBox.addChangeListener(new ChangeListener(){
			public void onChange(Widget widget) {
				collectiviteChange();
			}
		});
		budgetListBox.addChangeListener(new ChangeListener(){
			public void onChange(Widget widget) {
				budgetChange();
			}
		});
		
		collectivitesListBox.addStyleName("limitedWidth");
		budgetListBox.addStyleName("limitedWidth");
		
		HorizontalPanel mainPanel = new HorizontalPanel();
		mainPanel.getElement().setId("NavigationTools");
		mainPanel.setStyleName("ToolBar");
		mainPanel.add(new Image(GWTUtils.getContextPath()+"/img/toolbar-left.gif"));
		
		divMain = new HorizontalPanel();
		divMain.setVerticalAlignment(HasVerticalAlignment.ALIGN_TOP);
		mainPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_TOP);
		divMain.addStyleName("Main");
		divMain.add(new InlineHTML("Collectivit&eacute; : "));
		
		divMain.add(collectivitesListBox);
		
		divMain.add(new InlineHTML("Budget : "));
		divMain.add(budgetListBox);
		
		mainPanel.add(divMain);
		mainPanel.add(new Image(GWTUtils.getContextPath()+"/img/toolbar-right.gif"));
		
		initWidget(mainPanel);
	}
	
	/**
	 * Remplit les boites de selection des collectivites et des budgets.
	 */
	public void init(List<LabelValueDTO> collectivites, List<LabelValueDTO> budgets) {
		// Only the collectivité box is cleared. Budgets are appended to whatever the budget box
		// already holds, and they come from the caller, not from a getBudgets call.
		collectivitesListBox.clear();
		for (LabelValueDTO lblCollectivite : collectivites) {
			collectivitesListBox.addItem(lblCollectivite.getLabel(), lblCollectivite.getValue());
		}
		for (LabelValueDTO budget : budgets) {
			budgetListBox.addItem(budget.getLabel(), budget.getValue());
		}
		
		// The first collectivité is preselected, so getCollectiviteId returns its value at once;
		// an empty list leaves no selection.
		if (collectivitesListBox.getItemCount() > 0) {
			collectivitesListBox.setSelectedIndex(0);
		}
		// gwt ne sait pas automatiquement resizer les widgets en fonction de leurs contenus (beaucoup d'options)
		
		NodeList<Element> options = collectivitesListBox.getElement().getElementsByTagName("option");
		for (int i = 0; i < options.getLength(); i++) {
			Element option = options.getItem(i);
			option.setAttribute("style", "width: auto;");
		}
	}
	
	/**
	 * Rebuilds the panel content in place. The same budgetListBox instance, with its items, is
	 * re-added after the clear. documentId is captured for the dialog the button opens.
	 */
	public void init(final String documentId) {
		divMain.clear();
		
		// Setting the box to null switches getCollectiviteId over to the collectivite field.
		collectivitesListBox = null;
		
		dfCollectivite = new TextBox();
		dfCollectivite.addStyleName("limitedWidth");
		dfCollectivite.setReadOnly(true);

		divMain.add(new InlineHTML("Collectivit&eacute; : "));
		divMain.add(dfCollectivite);
		pbHelpCollectivite = new Button("...", new ClickListener() {
			public void onClick(Widget sender) {
				pbHelpCollectivitesClicked(documentId);
			}
		});
		pbHelpCollectivite.addStyleName("helpCollectivite");
		divMain.add(pbHelpCollectivite);
		
		divMain.add(new InlineHTML("Budget : "));
		divMain.add(budgetListBox);
	}
	
	/**
	 * Passes this widget as the ColAndBudListener that will receive the chosen collectivité.
	 */
	protected void pbHelpCollectivitesClicked(String documentId) {
		new DlgSelectCollectivite(documentId, this);
	}

	/**
	 * Returns null when the list box has no selection, or when no collectivité has been set in
	 * text-box mode.
	 */
	public String getCollectiviteId() {
		if (collectivitesListBox != null) {
			if(collectivitesListBox.getSelectedIndex()>=0) {
				return  collectivitesListBox.getValue(collectivitesListBox.getSelectedIndex());
			} else {
				return null;
			}
		} else {
			return collectivite != null ? collectivite.getId() : null;
		}
	}
	
	/**
	 * Null when the budget box is empty, e.g. when getBudgets returned no budgets.
	 */
	public String getBudgetId() {
		if (budgetListBox.getSelectedIndex() < 0) {
			return null;
		}
		return budgetListBox.getValue(budgetListBox.getSelectedIndex());
	}
	
	public void addChangeListener(ChangeListener changeListener) {
		changeListeners.add(changeListener);
	}
	
	/**
	 * Asynchronous: until onSuccess runs, getBudgetId still reports the previous budget. On
	 * failure the error goes to GWTUtils.handleRPCError, the budget box is left as it was, and no
	 * change event fires.
	 */
	private void collectiviteChange() {
		ServiceLocator.getObmevoService().getBudgets(searchWidget.getSearchSessionId(), getCollectiviteId(), new AsyncCallback<List<LabelValueDTO>>() {
			public void onFailure(Throwable throwable) {
				GWTUtils.handleRPCError(throwable);
			}
			public void onSuccess(List<LabelValueDTO> budgets) {
				// The box is cleared first so that the new budget list replaces the old one rather
				// than being appended to it.
				budgetListBox.clear();
				for (LabelValueDTO budget : budgets) {
					budgetListBox.addItem(budget.getLabel(), budget.getValue());
				}
				NodeList<Element> options = budgetListBox.getElement().getElementsByTagName("option");
		        for (int i=0; i<options.getLength(); i++) {
		        	Element option = options.getItem(i);
		        	option.setAttribute("style", "width: auto;");
		        }				
		        // Listeners are notified only after the new budgets are in place, so they see the
		        // refreshed getBudgetId.
		        fireOnchange();
			}
		});
	}
	
	/**
	 * Listeners are notified before the search criteria are reset.
	 */
	private void budgetChange() {
		fireOnchange();
		searchWidget.resetCriteres();
	}
	
	/**
	 * The chooser itself is passed as the sender, so listeners can call getCollectiviteId and
	 * getBudgetId on it.
	 */
	private void fireOnchange() {
		changeListeners.fireChange(this);
	}

	/**
	 * dfCollectivite exists only after init(String), so calling this before it throws
	 * NullPointerException. The text box shows getLibelle(), while getCollectiviteId returns
	 * getId().
	 */
	public void setCollectivite(LabelValueDTO collectivite) {
		this.collectivite = collectivite;
		dfCollectivite.setText(collectivite.getLibelle());
		collectiviteChange();
	}
}
