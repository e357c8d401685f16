/*
 * Image-only button: a focus panel shows one of two images, swapping to the disabled picture when
 * disabled, drawing an outset border while the pointer hovers an enabled button, and passing
 * clicks on only while enabled. Hover and click both go through the private mouseEnter and
 * mouseLeave style helpers.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.MouseListenerAdapter;
import com.google.gwt.user.client.ui.Widget;

public class ImageButton extends Composite {

	private FocusPanel focusPanel;
	private Image image;
	private Image disabledImage;
	private boolean enabled = true;
	private String toolTip;

	
	public ImageButton(final String image, final String toolTip) {
		// The same URL is used for the disabled image, so disabling only clears the tooltip and
		// stops clicks.
		this(image, image, toolTip);
	}
	
	public ImageButton(final String image, final String disabledImage, final String toolTip) {
		this.enabled = true;
		this.focusPanel = new FocusPanel();
		this.image = new Image(image);
		this.disabledImage = new Image(disabledImage);
		Image.prefetch(disabledImage);
		Image.prefetch(image);
		this.toolTip = toolTip;
		this.focusPanel.add(this.image);

		this.focusPanel.addMouseListener(new MouseListenerAdapter() {
			public void onMouseEnter(Widget sender) {
				ImageButton.this.mouseEnter();
			}
			
			public void onMouseLeave(Widget sender) {
				ImageButton.this.mouseLeave();
			}
		});
		focusPanel.setTitle(toolTip);
		initWidget(focusPanel);
		setStyleName("imageButton");
		// Starts in the resting style: a 1px margin and no border, which mouseEnter swaps for a
		// 1px border and no margin, so the outer size stays the same on hover.
		mouseLeave();
	}
	
	public void setEnable(final boolean enabled) {
		this.enabled = enabled;
		focusPanel.setWidget(this.enabled ? image : disabledImage);
		focusPanel.setTitle(this.enabled ? toolTip : "");
		if(!enabled) {
			// Drops any hover border left from before disabling, since mouseEnter no longer draws
			// or clears it.
			mouseLeave();
		}
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	private void mouseEnter() {
		if(enabled) {
			DOM.setStyleAttribute(getElement(), "border-style", "outset");
			DOM.setStyleAttribute(getElement(), "border-width", "1px");
			DOM.setStyleAttribute(getElement(), "margin", "0px");
			DOM.setStyleAttribute(getElement(), "cursor", "hand");
		}
	}
	
	private void mouseLeave() {
		DOM.setStyleAttribute(getElement(), "margin", "1px");
		DOM.setStyleAttribute(getElement(), "border-width", "0px");
		DOM.setStyleAttribute(getElement(), "cursor", "default");
	}

	
	/**
	 * Each call registers a new wrapper. The caller's listener gets this button rather than the
	 * inner panel as sender and is skipped while disabled, and the hover border is cleared after
	 * it runs.
	 */
	public void addClickListener(final ClickListener cl) {
		focusPanel.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				if(enabled) {
					cl.onClick(ImageButton.this);
					ImageButton.this.mouseLeave();
				}
			}
		});
	}	

		
}
