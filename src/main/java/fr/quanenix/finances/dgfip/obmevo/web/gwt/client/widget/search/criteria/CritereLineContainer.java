/*
 * Holds one row of criterion widgets laid out horizontally, tied to a CriteriaTable and a
 * criterion id. Widgets are appended in call order with add. The input widgets among them are
 * found again by scanning the row's children, so labels in the same row are skipped.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search.criteria;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Widget;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search.CriteriaTable;

import java.util.ArrayList;
import java.util.List;

public class CritereLineContainer extends Composite {

	private CriteriaTable criteriaTable;
	private String critereId;
	
	private HorizontalPanel horizontalPanel;

	public CritereLineContainer(CriteriaTable criteriaTable, String critereId) {
		super();
		this.criteriaTable = criteriaTable;
		this.critereId = critereId;

		horizontalPanel = new HorizontalPanel();
		horizontalPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		initWidget(horizontalPanel);
		
	}

	public CriteriaTable getCriteriaTable() {
		return criteriaTable;
	}

	public String getCritereId() {
		return critereId;
	}
	
	public void add(CritereWidget critereWidget) {
		horizontalPanel.add(critereWidget);
	}

	/**
	 * Builds a new list on each call and keeps the children's order; a row holding only labels
	 * yields an empty list.
	 */
	public List<InputCritereWidget> getInputCriteriaWidgets() {
		List<InputCritereWidget> toReturn = new ArrayList<InputCritereWidget>();
		for (int i = 0; i < horizontalPanel.getWidgetCount(); i++) {
			Widget widget = horizontalPanel.getWidget(i);
			if (widget instanceof InputCritereWidget) {
				toReturn.add((InputCritereWidget) widget);
			}
		}
		return toReturn;
	}

	/**
	 * Linear search that returns the first widget whose input id matches, or null if none does; a
	 * widget whose input id is null makes equals throw here.
	 */
	InputCritereWidget getInputCritereWidget(String inputId) {
		for (InputCritereWidget inputCritereWidget : getInputCriteriaWidgets()) {
			if (inputCritereWidget.getInputId().equals(inputId)) {
				return inputCritereWidget;
			}
		}
		return null;
	}
}
