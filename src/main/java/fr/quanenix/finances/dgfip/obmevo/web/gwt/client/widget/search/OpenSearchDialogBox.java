/*
 * Shows a modal dialog for opening a saved search. A fixed-size scroll panel lists twenty links,
 * with Valider and Annuler buttons aligned to the right beneath it.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

public class OpenSearchDialogBox extends DialogBox {

    private VerticalPanel mainPanel;

    public OpenSearchDialogBox() {
        // DialogBox(autoHide, modal): the dialog does not close on an outside click, and it blocks
        // the rest of the page.
        super(false, true);
        setText("Ouverture d'une recherche");
        mainPanel = new VerticalPanel();

        ScrollPanel scrollPanel = new ScrollPanel();
        scrollPanel.setSize("200", "140");

        VerticalPanel verticalPanel = new VerticalPanel();
        // Builds links labelled "Recherche 0" to "Recherche 19".
        for (int i = 0; i < 20; i++) {
            Hyperlink hyperlink = new Hyperlink();
            hyperlink.setText("Recherche " + i);
            hyperlink.addClickListener(new ClickListener() {
                public void onClick(Widget sender) {
                }
            });
            verticalPanel.add(hyperlink);
        }
        scrollPanel.add(verticalPanel);
        mainPanel.add(scrollPanel);

        HorizontalPanel horizontalPanel = new HorizontalPanel();
        Button validateButton = new Button();
        validateButton.setText("Valider");
        horizontalPanel.add(validateButton);

        Button cancelButton = new Button();
        cancelButton.setText("Annuler");
        horizontalPanel.add(cancelButton);
        // The alignment is set just before the button row is added, so it applies to that row.
        mainPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
        mainPanel.add(horizontalPanel);

        setWidget(mainPanel);
    }
}
