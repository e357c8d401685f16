/*
 * Popup panel laid out as a dialog, with a title bar holding a label and a close button above a
 * content area that callers fill through setWidget.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget;

import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DecoratedPopupPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.utils.GWTUtils;

public class StdDialogBox extends DecoratedPopupPanel {

	private static final String DEFAULT_STYLENAME = "gwt-DialogBox";
	
	private VerticalPanel mainPanel = new VerticalPanel();
	private HorizontalPanel titleBarPanel = new HorizontalPanel();
	private SimplePanel contentPanel = new SimplePanel();
	private ImageButton imageButton;
	private Label titleLabel;

	public StdDialogBox(String title) {
		super();
		mainPanel = new VerticalPanel();
		titleBarPanel = new HorizontalPanel();
		titleLabel = new Label(title);
		titleBarPanel.add(titleLabel);
		imageButton = new ImageButton(GWTUtils.getContextPath() + "/img/bt_delete.gif", "Supprimer");
		// The close button only hides the popup.
		imageButton.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				StdDialogBox.this.hide();
			}
		});
		titleBarPanel.add(imageButton);
		titleBarPanel.setCellHorizontalAlignment(imageButton,
				HorizontalPanel.ALIGN_RIGHT);
		
		mainPanel.add(titleBarPanel);
		mainPanel.add(contentPanel);
		// Reusing the DialogBox style name gives it the same CSS as the standard dialog.
		setStyleName(DEFAULT_STYLENAME);
		// super.setWidget is required here, because the override below would place mainPanel
		// inside its own contentPanel.
		super.setWidget(mainPanel);
	}
	
	/**
	 * Sets both the element tooltip and the visible title label.
	 */
	public void setTitle(String title) {
		super.setTitle(title);
		titleLabel.setText(title);
	}

	/**
	 * Caller content goes into the area below the title bar instead of replacing the whole panel.
	 */
	public void setWidget (Widget w) {
		this.contentPanel.setWidget(w);
	}
	
}
