package fr.quanenix.finances.dgfip.obmevo.web;

import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.services.ObmevoHelper;
import fr.quanenix.finances.dgfip.obmevo.web.utils.StdDispatchAction;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Accueil (page hôte du client GWT) : le menu des types de documents que l'utilisateur peut
 * voir, sans condition d'affichage ou dont la condition nomme une propriété système à "true"
 * (attribut de requête "documents").
 */
public class AccueilAction extends StdDispatchAction {

	@Override
	protected ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ObmevoUser user = AttributeHelper.getUser(request.getSession());
		List<DocumentModel> documents = new ArrayList<DocumentModel>();
		for (DocumentModel dm : ObmevoHelper.getDocumentsModel().getDocuments()) {
			if (user.hasDocument(dm.getId())
					&& (dm.getDisplayInMenuIf() == null || "true".equals(System.getProperty(dm.getDisplayInMenuIf())))) {
				documents.add(dm);
			}
		}
		request.setAttribute("documents", documents);
		return mapping.findForward("ok");
	}
}
