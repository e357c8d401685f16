/*
 * Modal dialog listing the distinct values the server finds for a field path within the session's
 * collectivite and budget; choosing one writes it into the TextCritereWidget's input. The dialog
 * is built and centered first and filled only when getDistinctValues answers, so it can show an
 * empty list for a moment. Double-click and Ok both go through ok(), and an RPC failure closes the
 * dialog before the error is handled.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget;

import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.service.ServiceLocator;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.utils.GWTUtils;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search.criteria.TextCritereWidget;

import java.util.List;

/**
 * Liste des valeurs distinctes d'un champ ; la valeur choisie est recopiee dans la saisie du
 * critere.
 */
public class DlgSelectFromDistinctValues extends DialogBox {

	private TextCritereWidget target;
	private ListBox values = new ListBox();

	public DlgSelectFromDistinctValues(TextCritereWidget target, String collectivite, String budget,
			String searchSessionId, String helpPath) {
		// DialogBox(autoHide, modal): a click outside does not close it, and it blocks the rest of
		// the page.
		super(false, true);
		this.target = target;
		setHTML("Liste des &eacute;l&eacute;ments");

		VerticalPanel mainPanel = new VerticalPanel();
		values.setVisibleItemCount(12);
		values.setWidth("300px");
		values.addDoubleClickHandler(new DoubleClickHandler() {
			public void onDoubleClick(DoubleClickEvent event) {
				ok();
			}
		});
		mainPanel.add(values);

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
		center();

		// helpPath is the field path whose values are listed, within the given collectivite and
		// budget.
		ServiceLocator.getObmevoService().getDistinctValues(searchSessionId, collectivite, budget, helpPath,
				new AsyncCallback<List<String>>() {
					public void onFailure(Throwable caught) {
						hide();
						GWTUtils.handleRPCError(caught);
					}

					public void onSuccess(List<String> result) {
						for (String value : result) {
							// addItem with a single argument uses the text as the item's value
							// too, which ok() then reads back.
							values.addItem(value);
						}
					}
				});
	}

	private void ok() {
		// With no selection the index is -1, so nothing is copied and the dialog stays open.
		if (values.getSelectedIndex() >= 0) {
			target.setInputValue(values.getValue(values.getSelectedIndex()));
			hide();
		}
	}
}
