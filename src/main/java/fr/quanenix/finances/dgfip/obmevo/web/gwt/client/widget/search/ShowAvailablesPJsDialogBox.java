/*
 * Shows a list of widgets, one per PjRefInfoDTO, in a fixed-size scrolling area of a dialog, with
 * a close button below it. The array constructor chains to the no-argument one, and init builds
 * the panels there, so pjsPane exists before entries are added. Each entry widget also receives
 * the dialog itself.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.PjRefInfoDTO;

public class ShowAvailablesPJsDialogBox extends DialogBox {

	
	private VerticalPanel mainPane = null;
	private ScrollPanel scroller;
	private VerticalPanel pjsPane;

	public ShowAvailablesPJsDialogBox() {
		// The two flags are GWT's autoHide and modal: a click outside closes the dialog, and
		// events aimed at widgets outside it are ignored while it is showing.
		super(true,true);
		init();
	}
	
	public ShowAvailablesPJsDialogBox(PjRefInfoDTO [] pjs) {
		this();
		// A null array throws here; an empty one leaves the scroll area blank.
		for(PjRefInfoDTO pj : pjs) {
			pjsPane.add(new PjRefWidget(pj, this));
		}
	}

	protected void init() {
		setHTML("Pi&egrave;ces justificatives");
		mainPane = new VerticalPanel();
		scroller = new ScrollPanel();
		scroller.setSize("200","140");
		scroller.add(pjsPane = new VerticalPanel());
		mainPane.add(scroller);
		HorizontalPanel buttonPane = new HorizontalPanel();
		buttonPane.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		Button cancelButton = new Button();
		cancelButton.setText("Fermer");
		cancelButton.addClickListener(
				new ClickListener() {
					@Override
					public void onClick(Widget sender) {
						ShowAvailablesPJsDialogBox.this.hide();
					}
		});
		buttonPane.add(cancelButton);
		mainPane.add(buttonPane);
		mainPane.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		setWidget(mainPane);
	}
	
	
	
}
