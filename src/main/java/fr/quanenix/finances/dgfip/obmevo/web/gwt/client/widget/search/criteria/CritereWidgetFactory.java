/*
 * Turns a criterion DTO into the matching widget by double dispatch. createWidget hands a fresh
 * visitor to the DTO's accept method, the DTO calls back the visit overload for its own type, and
 * that overload stores the new widget, which createWidget then returns. The second createWidget
 * does the same with a list of Property values, which input widgets use to restore earlier
 * entries. InputCritereWidgetRepository is a separate lookup table of input widgets keyed by input
 * id.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search.criteria;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.CritereItemDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.CritereItemVisitor;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.DateCritereItemDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.LabelCritereItemDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.NumericCritereItemDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.Property;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SelectOneCritereItemDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.TextCritereItemDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CritereWidgetFactory {

	public static CritereWidget createWidget(CritereLineContainer criteriaLineContainer, CritereItemDTO critereItem) {
		// A new visitor per call keeps each call's result apart; toReturn stays null unless accept
		// calls one of the visit methods.
		CriteriaWidgetFactoryCritereItemVisitor criteriaWidgetFactoryCritereItemVisitor = new CriteriaWidgetFactoryCritereItemVisitor(criteriaLineContainer);
		critereItem.accept(criteriaWidgetFactoryCritereItemVisitor);
		return criteriaWidgetFactoryCritereItemVisitor.toReturn;
	}
	
	public static CritereWidget createWidget(CritereLineContainer criteriaLineContainer, CritereItemDTO critereItem, List<Property> properties) {
		CriteriaWidgetFactoryCritereItemVisitor criteriaWidgetFactoryCritereItemVisitor = new CriteriaWidgetFactoryCritereItemVisitor(criteriaLineContainer);
		// Routes to the two-argument visit overloads, which pass the properties on to the widget
		// constructors.
		critereItem.accept(criteriaWidgetFactoryCritereItemVisitor, properties);
		return criteriaWidgetFactoryCritereItemVisitor.toReturn;
	}
	
	private static class CriteriaWidgetFactoryCritereItemVisitor implements CritereItemVisitor {

		private CritereLineContainer critereLineContainer;
		/**
		 * Written by whichever visit method runs, and read directly by the enclosing factory,
		 * which a private nested class allows.
		 */
		private CritereWidget toReturn;

		public CriteriaWidgetFactoryCritereItemVisitor(CritereLineContainer critereLineContainer) {
			super();
			this.critereLineContainer = critereLineContainer;
		}

		@Override
		public void visit(LabelCritereItemDTO labelCritereItem) {
			toReturn = new LabelCritereWidget(critereLineContainer, labelCritereItem.getLibelle());
		}

		@Override
		public void visit(SelectOneCritereItemDTO selectOneCritereItem) {
			toReturn = new SelectOneCritereWidget(critereLineContainer, selectOneCritereItem);
		}

		@Override
		public void visit(TextCritereItemDTO inputTextCritereItem) {
			toReturn = new TextCritereWidget(critereLineContainer, inputTextCritereItem);
		}

		@Override
		public void visit(DateCritereItemDTO inputDateCritereItem) {
			toReturn = new DateCritereWidget(critereLineContainer, inputDateCritereItem);
		}

		@Override
		public void visit(NumericCritereItemDTO numericCritereItem) {
			toReturn = new NumericCritereWidget(critereLineContainer, numericCritereItem);
		}

		@Override
		public void visit(LabelCritereItemDTO labelCritereItem,
				List<Property> properties) {
			// A label has no input value, so the properties are ignored and the result is the same
			// as with the one-argument overload.
			toReturn = new LabelCritereWidget(critereLineContainer, labelCritereItem.getLibelle());
		}

		@Override
		public void visit(SelectOneCritereItemDTO selectOneCritereItem,
				List<Property> properties) {
			toReturn = new SelectOneCritereWidget(critereLineContainer, selectOneCritereItem,properties);
		}

		@Override
		public void visit(TextCritereItemDTO inputTextCritereItem,
				List<Property> properties) {
			toReturn = new TextCritereWidget(critereLineContainer, inputTextCritereItem,properties);
		}

		@Override
		public void visit(DateCritereItemDTO inputDateCritereItem,
				List<Property> properties) {
			toReturn = new DateCritereWidget(critereLineContainer, inputDateCritereItem,properties);
		}

		@Override
		public void visit(NumericCritereItemDTO numericCritereItem,
				List<Property> properties) {
			toReturn = new NumericCritereWidget(critereLineContainer, numericCritereItem,properties);
		}
	}

	/**
	 * Keeps one widget per input id; adding a second widget with the same id replaces the first.
	 */
	public static class InputCritereWidgetRepository {

		private Map<String, InputCritereWidget> widgetByInputId = new HashMap<String, InputCritereWidget>();

		public void add(InputCritereWidget inputCritereWidget) {
			widgetByInputId.put(inputCritereWidget.getInputId(), inputCritereWidget);
		}

		/**
		 * Returns null for an id that was never added.
		 */
		public InputCritereWidget getWidget(String inputId) {
			return widgetByInputId.get(inputId);
		}
	}

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private CritereWidgetFactory() {
		
	}
	
}
