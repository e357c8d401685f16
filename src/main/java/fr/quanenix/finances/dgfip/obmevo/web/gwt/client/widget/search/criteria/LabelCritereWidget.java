/*
 * Criterion widget showing fixed text; it is not an InputCritereWidget, so the row's lookups of
 * inputs skip it.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search.criteria;

import com.google.gwt.user.client.ui.Label;

public class LabelCritereWidget extends CritereWidget {

	public LabelCritereWidget(CritereLineContainer critereLineContainer, String text) {
		super(critereLineContainer);
		Label label = new Label(text);

		initWidget(label);
	}
}
