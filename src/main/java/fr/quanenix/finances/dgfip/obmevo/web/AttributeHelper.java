package fr.quanenix.finances.dgfip.obmevo.web;

import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;

import javax.servlet.http.HttpSession;

/**
 * L'utilisateur connecté, gardé dans la session HTTP.
 */
public class AttributeHelper {

	/** null si personne n'est connecté dans cette session */
	public static ObmevoUser getUser(HttpSession session) {
		return (ObmevoUser) session.getAttribute(WebAppCst.SessionAttributes.userKey);
	}

	public static void setUser(HttpSession session, ObmevoUser user) {
		session.setAttribute(WebAppCst.SessionAttributes.userKey, user);
	}
}
