/*
 * Modal editor for a ListResultatDTO's displayed fields and sort keys, working directly on the
 * DTO's objects. Checkboxes, Monter/Descendre and the sort controls change lr and its fields in
 * place, and each change redraws the table it affects. A sorted field carries a sortPosition equal
 * to its index in the sorted list and a sortOrder of 0 for ascending or 1 for descending, while -1
 * in both marks an unsorted field. Ok sends the whole lr with setListResultatDTO, and Annuler only
 * hides, leaving lr as edited.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.DisplayableFieldDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.ListResultatDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.service.ServiceLocator;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.utils.GWTUtils;

/**
 * "Champs et tris" : champs affiches et leur ordre, champs de tri et leur sens. Le serveur lit la
 * position et le sens de tri portes par chaque champ.
 */
public class DlgChampsEtTris extends DialogBox {

	private SearchWidget parent;
	/**
	 * Edited in place; ok() sends this same object to the server.
	 */
	private ListResultatDTO lr;
	private FlexTable fieldsTable = new FlexTable();
	private FlexTable sortTable = new FlexTable();
	private ListBox cbxSortable = new ListBox();

	public DlgChampsEtTris(SearchWidget parent, ListResultatDTO lr) {
		super(false, true);
		this.parent = parent;
		this.lr = lr;
		setText("Champs et tris");

		VerticalPanel mainPanel = new VerticalPanel();
		mainPanel.add(new HTML("<b>Champs affich&eacute;s</b>"));
		ScrollPanel scroller = new ScrollPanel(fieldsTable);
		scroller.setSize("400px", "250px");
		scroller.addStyleName("bordered");
		mainPanel.add(scroller);

		mainPanel.add(new HTML("<b>Tris</b>"));
		mainPanel.add(sortTable);
		HorizontalPanel addSortPanel = new HorizontalPanel();
		addSortPanel.add(cbxSortable);
		addSortPanel.add(new Button("Ajouter un tri", new ClickListener() {
			public void onClick(Widget sender) {
				addSort();
			}
		}));
		mainPanel.add(addSortPanel);

		HorizontalPanel buttons = new HorizontalPanel();
		buttons.add(new Button("Ok", new ClickListener() {
			public void onClick(Widget sender) {
				ok();
			}
		}));
		buttons.add(new Button("Annuler", new ClickListener() {
			public void onClick(Widget sender) {
				hide();
			}
		}));
		mainPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		mainPanel.add(buttons);
		setWidget(mainPanel);

		displayFields();
		displaySort();
		center();
	}

	private void displayFields() {
		fieldsTable.removeAllRows();
		for (int i = 0; i < lr.getDisplayableFields().size(); i++) {
			// Final copies for the listeners; index is the row's position when it was drawn, and
			// it stays valid because every move redraws all rows.
			final int index = i;
			final DisplayableFieldDTO field = lr.getDisplayableFields().get(i);
			final CheckBox chk = new CheckBox(field.getLibelle());
			chk.setValue(field.isDisplay());
			chk.addClickListener(new ClickListener() {
				public void onClick(Widget sender) {
					// Showing or hiding a field changes which fields can be added as sorts; a
					// field that is already sorted stays in the sort list when it is hidden.
					field.setDisplay(chk.getValue());
					displaySort();
				}
			});
			fieldsTable.setWidget(i, 0, chk);
			fieldsTable.setWidget(i, 1, new Button("Monter", new ClickListener() {
				public void onClick(Widget sender) {
					// Redrawn right away so each button's captured index matches its new row.
					lr.moveFieldUp(index);
					displayFields();
				}
			}));
			fieldsTable.setWidget(i, 2, new Button("Descendre", new ClickListener() {
				public void onClick(Widget sender) {
					lr.moveFieldDown(index);
					displayFields();
				}
			}));
		}
	}

	/**
	 * Les tris dans leur ordre, puis la liste des champs affiches qu'on peut encore ajouter.
	 */
	private void displaySort() {
		sortTable.removeAllRows();
		for (int i = 0; i < lr.getSortedFields().size(); i++) {
			final int position = i;
			final DisplayableFieldDTO field = lr.getSortedFields().get(i);
			// Ranks are shown from 1, while sortPosition counts from 0.
			sortTable.setText(i, 0, (i + 1) + ". " + field.getLibelle());
			final ListBox cbxOrder = new ListBox();
			cbxOrder.addItem("Croissant");
			cbxOrder.addItem(new HTML("D&eacute;croissant").getHTML());
			// Any sortOrder other than 1, including -1, shows as Croissant.
			cbxOrder.setSelectedIndex(field.getSortOrder() == 1 ? 1 : 0);
			cbxOrder.addChangeListener(new ChangeListener() {
				public void onChange(Widget sender) {
					// The selected index is stored directly as the order: 0 for Croissant, 1 for
					// Décroissant.
					field.setSortOrder(cbxOrder.getSelectedIndex());
				}
			});
			sortTable.setWidget(i, 1, cbxOrder);
			sortTable.setWidget(i, 2, new Button("Supprimer", new ClickListener() {
				public void onClick(Widget sender) {
					removeSort(position);
				}
			}));
		}
		cbxSortable.clear();
		for (DisplayableFieldDTO field : lr.getDisplayableFields()) {
			// Only displayed fields that are not yet sorted can be added.
			if (field.isDisplay() && !lr.getSortedFields().contains(field)) {
				cbxSortable.addItem(field.getLibelle(), field.getId());
			}
		}
	}

	/**
	 * Le champ choisi devient le dernier tri, croissant.
	 */
	private void addSort() {
		if (cbxSortable.getSelectedIndex() < 0) {
			return;
		}
		// The item's value is the field id, set when displaySort filled the list.
		String id = cbxSortable.getValue(cbxSortable.getSelectedIndex());
		for (DisplayableFieldDTO field : lr.getDisplayableFields()) {
			if (field.getId().equals(id)) {
				// The list size before adding is the new rank: with sorts at 0 and 1, the new
				// field gets position 2.
				field.setSortPosition(lr.getSortedFields().size());
				// A new sort always starts ascending.
				field.setSortOrder(0);
				lr.addSortField(field);
				break;
			}
		}
		displaySort();
	}

	/**
	 * Le champ n'est plus trie ; les tris suivants remontent d'un rang.
	 */
	private void removeSort(int position) {
		DisplayableFieldDTO field = lr.removeSortField(position);
		// -1 marks both the position and the order as unset for a field that is no longer sorted.
		field.setSortPosition(-1);
		field.setSortOrder(-1);
		// Renumbers the remaining sorts: removing rank 1 of 0, 1, 2 moves the third field to index
		// 1 and sets its position to 1.
		for (int i = 0; i < lr.getSortedFields().size(); i++) {
			lr.getSortedFields().get(i).setSortPosition(i);
		}
		displaySort();
	}

	private void ok() {
		ServiceLocator.getObmevoService().setListResultatDTO(parent.getSearchSessionId(), lr, new AsyncCallback<String>() {
			public void onFailure(Throwable caught) {
				GWTUtils.handleRPCError(caught);
			}

			public void onSuccess(String result) {
				// A null answer means the settings were accepted; any other string is an error
				// message, and the dialog stays open.
				if (result == null) {
					hide();
					// Hidden first, then the parent reruns its search with the saved settings.
					parent.searchAgain();
				} else {
					Window.alert(result);
				}
			}
		});
	}
}
