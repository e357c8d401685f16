package fr.quanenix.finances.dgfip.obmevo.web;

/**
 * Constantes de l'application web.
 */
public class WebAppCst {

	/** clés des attributs de session */
	public static class SessionAttributes {

		/** l'utilisateur connecté (voir AttributeHelper) */
		public static final String userKey = "obmevo.user";

		/** l'exception d'un appel RPC, montrée par /erreur.jsp */
		public static final String ajaxExceptionKey = "obmevo.ajaxException";
	}
}
