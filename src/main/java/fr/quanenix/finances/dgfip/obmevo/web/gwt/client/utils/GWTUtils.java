package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.utils;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style.Visibility;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.StatusCodeException;
import com.google.gwt.user.client.ui.Widget;

/**
 * Utilitaires du client GWT.
 */
public class GWTUtils {

	/** Statut HTTP par lequel le service demande au client d'aller a une autre page. */
	private static final int REDIRECTION_STATUS = 1000;

	/**
	 * URL du contexte de l'application, sans "/" final. Le module compile est deploye dans un
	 * repertoire a la racine du contexte (&lt;contexte&gt;/&lt;module&gt;/), d'ou l'on remonte d'un
	 * niveau.
	 */
	public static String getContextPath() {
		String moduleBase = GWT.getModuleBaseURL();
		return moduleBase.substring(0, moduleBase.length() - GWT.getModuleName().length() - 2);
	}

	/**
	 * Sur le statut 1000, le corps de la reponse est l'URL ou aller (session expiree, erreur,
	 * application a recharger) ; toute autre erreur est affichee.
	 */
	public static void handleRPCError(Throwable caught) {
		if (caught instanceof StatusCodeException
				&& ((StatusCodeException) caught).getStatusCode() == REDIRECTION_STATUS) {
			Window.Location.assign(((StatusCodeException) caught).getEncodedResponse());
		} else {
			Window.alert("Erreur lors de l'appel au serveur : " + caught.getMessage());
		}
	}

	/**
	 * Cache le widget en lui gardant sa place.
	 */
	public static void hide(Widget w) {
		w.getElement().getStyle().setVisibility(Visibility.HIDDEN);
	}

	public static void openUrlInNewWindow(String url) {
		Window.open(url, "_blank", "");
	}

	private GWTUtils() {
	}
}
