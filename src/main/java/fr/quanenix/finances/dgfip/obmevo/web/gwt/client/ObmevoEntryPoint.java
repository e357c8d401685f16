package fr.quanenix.finances.dgfip.obmevo.web.gwt.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.utils.DoneListener;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.search.SearchWidget;
import fr.quanenix.finances.dgfip.obmevo.web.gwt.client.widget.welcome.WelcomeWidget;

/**
 * Point d'entree du module. La page d'accueil porte un element d'id "accueil" ; la page de
 * recherche un element d'id "recherche", avec documentId, etatId et elementId dans son URL.
 */
public class ObmevoEntryPoint implements EntryPoint {

	public void onModuleLoad() {
		final RootPanel recherche = RootPanel.get("recherche");
		if (recherche != null) {
			recherche.add(new SearchWidget(
					Window.Location.getParameter("documentId"),
					Window.Location.getParameter("etatId"),
					Window.Location.getParameter("elementId")));
		} else {
			final RootPanel accueil = RootPanel.get("accueil");
			if (accueil != null) {
				new WelcomeWidget().init(new DoneListener() {
					public void done(Widget w) {
						accueil.add(w);
					}
				});
			}
		}
	}
}
