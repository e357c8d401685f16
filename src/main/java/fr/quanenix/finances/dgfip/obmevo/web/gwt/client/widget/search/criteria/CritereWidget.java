/*
 * Base of all criterion-row widgets; it keeps a back-reference to the owning CritereLineContainer,
 * through which the row and its CriteriaTable are reached.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search.criteria;

import com.google.gwt.user.client.ui.Composite;

public abstract class CritereWidget extends Composite {

	private CritereLineContainer critereLineContainer;

	public CritereWidget(CritereLineContainer critereLineContainer) {
		super();
		this.critereLineContainer = critereLineContainer;
	}

	public CritereLineContainer getCritereLineContainer() {
		return critereLineContainer;
	}
}
