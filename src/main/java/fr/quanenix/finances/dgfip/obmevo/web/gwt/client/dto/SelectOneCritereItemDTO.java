/*
 * Single-choice criterion item: holds the label/value items offered and the item currently
 * selected, and sends visitors to the SelectOneCritereItemDTO overloads.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.util.ArrayList;
import java.util.List;

public class SelectOneCritereItemDTO extends InputCritereItemDTO {
	
	private List<LabelValueDTO> items;
	private LabelValueDTO selectedItem;
	
	/**
	 * Leaves items null, so setItems must supply a list before addItem or getItems is used.
	 */
	protected SelectOneCritereItemDTO() {
	}
	
	public SelectOneCritereItemDTO(String inputId) {
		super(inputId);
		items = new ArrayList<LabelValueDTO>();
	}
	
	public SelectOneCritereItemDTO(String inputId,String lastInputValue) {
		this(inputId);
		setLastInputValue(lastInputValue);
	}
	
	public void addItem(LabelValueDTO item) {
		items.add(item);
	}
	
	public LabelValueDTO getSelectedItem() {
		return selectedItem;
	}
	
	/**
	 * Not checked against items, so any value, including null, is stored.
	 */
	public void setSelectedItem(LabelValueDTO selectedItem) {
		this.selectedItem = selectedItem;
	}
	
	public List<LabelValueDTO> getItems() {
		return items;
	}
	
	public void setItems(List<LabelValueDTO> items) {
		this.items = items;
	}
	
	public void accept(CritereItemVisitor critereItemVisitor) {
		critereItemVisitor.visit(this);
	}
	
	public void accept(CritereItemVisitor critereItemVisitor, List<Property> config) {
		critereItemVisitor.visit(this, config);
	}
}
