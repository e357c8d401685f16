/*
 * Lays out a full-width bar with a message on the left and a PaginationWidget on the right.
 * Callers change the message through setText and reach paging through the exposed pagination
 * widget.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.HTML;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.PaginationWidget;

public class StatusBar extends Composite {

	private DockPanel mainPanel = new DockPanel();
	private HTML text = new HTML("&nbsp;");
	private PaginationWidget paginationWidget = new PaginationWidget();

	public StatusBar() {
		super();
		mainPanel.add(text,DockPanel.WEST);
		mainPanel.add(paginationWidget, DockPanel.EAST);
		mainPanel.setWidth("100%");
		mainPanel.setCellHorizontalAlignment(paginationWidget, DockPanel.ALIGN_RIGHT);
		text.getElement().setId("ResultInfo");
		initWidget(mainPanel);
	}
	
	/**
	 * Sets plain text, so any markup in the argument is shown literally, and the initial &nbsp;
	 * content is replaced.
	 */
	public void setText(String text){
		this.text.setText(text);
	}

	public PaginationWidget getPaginationWidget() {
		return paginationWidget;
	}
}
