/*
 * Modal dialog that saves the current search parameters under a name, either as a new search or
 * over an existing one picked from a list. Clicking an item copies its label into the name box and
 * remembers its id. Typing in the box forgets the id again, so the id sent is null unless choosing
 * an item was the last thing done. OK hides the dialog and passes the parameters, name and id to
 * the parent SearchWidget's executeSaveRequest; Annuler only hides it.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.KeyboardListenerAdapter;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.Displayable;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto.SearchParameterDTO;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.utils.GWTUtils;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search.SearchWidget;

import java.util.List;

public class SaveRequestDialog extends DialogBox {

	private VerticalPanel itemContainer;
	private TextBox requestName;
	private String requestId = null;
	private SearchWidget parent;
	private List<SearchParameterDTO> parameters;
	
	public SaveRequestDialog(final SearchWidget parent, final List<SearchParameterDTO> parameters) {
		// Not auto-hiding and modal, so clicks outside neither close the dialog nor reach the page
		// behind it.
		super(false, true);
		this.parent = parent;
		this.parameters = parameters;
		setText("Enregistrement recherche");
		
		VerticalPanel mainPanel = new VerticalPanel();
		mainPanel.add(new HTML("Saisissez le nom d'une nouvelle recherche, ou<br/>" +
				"s&eacute;lectionnez une recherche existante pour la modifier."
				, true));
		requestName = new  TextBox();
		requestName.addKeyboardListener(new KeyboardListenerAdapter() {
			public void onKeyPress(Widget sender, char keyCode,
					int modifiers) {
				// Any key press, even right after choosing an item, clears the id, so the id is
				// kept only for a chosen name left unedited.
				setRequestId(null);
			}
		});
		requestName.setMaxLength(250);
		requestName.setWidth("300");
		mainPanel.add(requestName);
		ScrollPanel scrollPanel = new ScrollPanel();
		scrollPanel.setSize("350", "300");
		scrollPanel.addStyleName("bordered");
		itemContainer = new VerticalPanel();
		scrollPanel.add(itemContainer);
		mainPanel.add(scrollPanel);
		mainPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		mainPanel.add(createButtonsPanel());
		setWidget(mainPanel);
		// The constructor shows and centres the dialog itself, and setItems can be called
		// afterwards to fill the list.
		show();
		center();
	}	
	
	private void setRequestName(final String name) {
		this.requestName.setText(name);
	}
	
	private void setRequestId(final String id) {
		this.requestId = id;
	}
	
	private Widget createButtonsPanel() {
		HorizontalPanel horizontalPanel = new HorizontalPanel();
		
		Button okButton = new Button();
		okButton.setText("Ok");
		okButton.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				ok();
			}
		});
		horizontalPanel.add(okButton);

		Button cancelButton = new Button();
		cancelButton.setText("Annuler");
		cancelButton.addClickListener(new ClickListener() {
			public void onClick(Widget sender) {
				cancel();
			}
		});
		horizontalPanel.add(cancelButton);
		
		return horizontalPanel;
	}
	
	private void cancel() {
		this.hide();
	}
	
	private void ok() {
		// The dialog is hidden before the save call, so it is already gone whatever
		// executeSaveRequest does.
		this.cancel();
		this.parent.executeSaveRequest(parameters, requestName.getText(), requestId);
	}
	
	public void setItems(final List<? extends Displayable>items) {
		// Clears the list first, so each call replaces it rather than adding to it.
		this.itemContainer.clear();
		for(final Displayable item : items) {
			ImageHLink hyperlink = new ImageHLink(item); 
			hyperlink.addClickListener(new ClickListener() {
				public void onClick(Widget sender) {
					SaveRequestDialog.this.setRequestName(item.getLibelle());
					SaveRequestDialog.this.setRequestId(item.getId());
				}
			});
			this.itemContainer.add((hyperlink));
		}		
	}

	private static class ImageHLink extends HorizontalPanel {
		private Image image;
		private Hyperlink hlink;
		public ImageHLink(final Displayable dd) {
			// Items with no resource fall back to empty.png; otherwise the resource is taken as a
			// file name under /img/.
			String imageUrl = GWTUtils.getContextPath().concat("/img/empty.png");
			if(dd.getResource() != null) {
				imageUrl = GWTUtils.getContextPath().concat("/img/").concat(dd.getResource());
			}
			image = new Image(imageUrl);
			this.add(image);
			hlink = new Hyperlink();
			hlink.setText(dd.getLibelle());
			this.add(hlink);
		}
		
		public void addClickListener(final ClickListener cl) {
			// The same listener goes on both the icon and the text, so clicking either one selects
			// the item.
			hlink.addClickListener(cl);
			image.addClickListener(cl);
		}
	}
	
}
