package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.service;

import java.io.Serializable;

/**
 * Levee par le service RPC quand la session HTTP ne porte plus d'utilisateur.
 */
public class SessionExpiredException extends RuntimeException implements Serializable {

	public SessionExpiredException() {
		super();
	}
}
