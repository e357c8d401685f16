/*
 * Welcome screen: a full-size dock panel that centres one image, wrapped in a simple panel. init
 * publishes two global JavaScript functions on the page window, records this instance in a static
 * field and then reports completion to the given listener. The first function opens the export
 * selection dialog; the second opens the navigation-target dialog for a document id.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.welcome;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.SimplePanel;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.utils.DoneListener;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.utils.GWTUtils;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.exports.DlgSelectExport;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.navigate.DlgSelectNavigationTarget;

public class WelcomeWidget extends Composite {

    /**
     * Set by init to the instance that most recently ran it.
     */
    private static WelcomeWidget welcomeWidgetInstance;
    private DockPanel mainPanel = null;
    private Image image = null;

    /**
	 * Constructor.
	 */
	public WelcomeWidget() {
                // Le panel principal
		mainPanel =  new DockPanel();
                // Filling the available space with centre and middle alignment keeps the image
                // centred both ways.
                mainPanel.setSize("100%", "100%");
                mainPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
                mainPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
                mainPanel.getElement().setId("mainPanel");

            // L'image
            image = new Image(GWTUtils.getContextPath() + "/img/montage3.jpg");
            mainPanel.add(image, DockPanel.CENTER);

            // Wrapped so that the composite's own id does not replace the panel's id.
            SimplePanel wrapper = new SimplePanel();
            wrapper.setSize("100%", "100%");
            wrapper.setWidget(mainPanel);
            initWidget(wrapper);

            // Applies to the composite's own element, which is the wrapper.
            getElement().setId("AccueilWidget");
	}

        /**
         * Each window function forwards to a static Java method through $entry, so calls from page
         * scripts go through GWT's entry handling. The functions exist only after init has run.
         */
        public static native void defineJSMethod() /*-{
            $wnd._configExport=function () {
              $entry(@fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.welcome.WelcomeWidget::_configExport())();
            }
            $wnd._openNavigation=function (documentId) {
              $entry(@fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.welcome.WelcomeWidget::_openNavigation(Ljava/lang/String;))(documentId);
            }
                
        }-*/;

        public void init(DoneListener doneListener) {
            defineJSMethod();
            welcomeWidgetInstance = this;
            // Called synchronously once the JavaScript functions are installed, so the listener
            // can rely on them.
            doneListener.done(this);
        }

        public static void _configExport() {
            DlgSelectExport dlg = new DlgSelectExport();
            dlg.show();
        }
        
        public static void _openNavigation(String documentId) {
            // The dialog is constructed with the document id and not kept.
            new DlgSelectNavigationTarget(documentId);
        }
}
