package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.service;

import com.google.gwt.core.client.GWT;

/**
 * Donne acces au service RPC ; le proxy est cree une seule fois.
 */
public class ServiceLocator {

	private static ObmevoServiceAsync obmevoService = null;

	public static ObmevoServiceAsync getObmevoService() {
		if (obmevoService == null) {
			obmevoService = GWT.create(ObmevoService.class);
		}
		return obmevoService;
	}

	private ServiceLocator() {
	}
}
