/*
 * Visitor over the five concrete criterion item types, with a plain visit and a visit taking a
 * Property list for each type. Each item's accept calls the overload matching its own class, so no
 * casts are needed.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.util.List;

public interface CritereItemVisitor {

	public void visit(LabelCritereItemDTO critereItem);
	public void visit(SelectOneCritereItemDTO critereItem);
	public void visit(TextCritereItemDTO critereItem);
	public void visit(DateCritereItemDTO critereItem);
	public void visit(NumericCritereItemDTO critereItem);

	public void visit(LabelCritereItemDTO critereItem, List<Property> config);
	public void visit(SelectOneCritereItemDTO critereItem,List<Property> config);
	public void visit(TextCritereItemDTO critereItem, List<Property> config);
	public void visit(DateCritereItemDTO critereItem,List<Property> config);
	public void visit(NumericCritereItemDTO critereItem, List<Property> config);

}
