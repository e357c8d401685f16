package fr.quanenix.finances.dgfip.obmevo.web;

import fr.quanenix.finances.dgfip.obmevo.auth.AuthEngineFactory;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Connexion : sans identifiant, la page de connexion ; avec, le moteur d'authentification
 * configuré (AuthEngineFactory) vérifie l'identifiant et le mot de passe. L'utilisateur accepté
 * est mis en session et va à l'accueil ; refusé, il revient à la page avec le message.
 */
public class LoginAction extends Action {

	private static final Logger logger = Logger.getLogger(LoginAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String login = request.getParameter("login");
		if (login == null) {
			return mapping.findForward("login");
		}
		ActionMessages errors = new ActionMessages();
		try {
			ObmevoUser user = AuthEngineFactory.login(login.trim(), request.getParameter("password"));
			if (user != null) {
				HttpSession ancienne = request.getSession(false);
				if (ancienne != null) {
					ancienne.invalidate();
				}
				AttributeHelper.setUser(request.getSession(true), user);
				logger.info("connexion de " + user.getId());
				return mapping.findForward("ok");
			}
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("connexion.refusee"));
		} catch (Exception ex) {
			logger.error("connexion de " + login, ex);
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("connexion.erreur", ex.getMessage()));
		}
		saveErrors(request, errors);
		return mapping.findForward("login");
	}
}
