/*
 * Prepares the detail page of one import of the current user. It lists file types as on the import
 * page, with non-importable documents included. If the import is not found, it forwards to an
 * error view with an HTML message. Otherwise, when the import's file type names a document model,
 * it loads that document's collectivites and, if the import has a collectivite, the merged budgets
 * for it.
 */
package fr.quanenix.finances.dgfip.obmevo.web.imports;

import fr.quanenix.finances.dgfip.utils.Pair;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentsModel;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.services.ObmevoHelper;
import fr.quanenix.finances.dgfip.obmevo.web.AttributeHelper;
import fr.quanenix.finances.dgfip.obmevo.web.utils.StdDispatchAction;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ImportDetailAction extends StdDispatchAction {

	@Override
	protected ActionForward unspecified(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ObmevoUser user = AttributeHelper.getUser(request.getSession());
		String importId = request.getParameter("importId");
		DocumentsModel dms =  ObmevoHelper.getDocumentsModel();
		List<Pair> fileTypes = new ArrayList<Pair>();
		fileTypes.add(new Pair("obmevo.archive", "Archive Obmevo"));
		fileTypes.add(new Pair("zip", "Archive zip"));
		for (DocumentModel dm : dms.getDocuments()){
			if (user.hasDocument(dm.getId())){
				// Unlike the import page, there is no isImportable test here, so any document the
				// user has that passes its menu condition is listed.
				if (  (dm.getDisplayInMenuIf() == null || "true".equals(System.getProperty(dm.getDisplayInMenuIf())))){
					fileTypes.add(new Pair(dm.getId(), dm.getTitre()));
				}
			}
		}
		request.setAttribute("fileTypes", fileTypes);
		// The lookup takes the user as well as the id; a null result leads to the error forward.
		Import ip = ImportHelper.getImport(user, importId);
		if (ip == null){
			StringBuffer sb = new StringBuffer();
			sb.append("<p style=\"font-size: 14px; font-weight: bold; vertical-align: baseline\">");
			sb.append("<img src=\"").append(request.getContextPath()).append("/img/process-stop.png\" style=\"border-style: none;\"/>");
			sb.append("<span style=\"margin-left: 12px;\">Import non trouv&eacute;.</span></p>");
			request.setAttribute("message", sb.toString());
			return mapping.findForward("error");
		}
		// The import's file type is used as a document id, so for a file type with no document
		// model, dm is null.
		DocumentModel dm = dms.getDocumentById(ip.getFileType());
		request.setAttribute("import", ip);
		List<Pair> collectivites = null;
		// With no document model, collectivites stays null, and that null is still put in the
		// request.
		if (dm != null){
			collectivites = DataLayerManager.getImplementation().getCollectivites(dm, null, user);
		}
		request.setAttribute("collectivites", collectivites);
		// Budgets are set only for a known document and a non-empty collectivite id; otherwise the
		// request has no budgets attribute.
		if (dm != null && ip.getCollectiviteId() != null && ip.getCollectiviteId().length() > 0){
			List<Pair> existingBudgets = DataLayerManager.getImplementation().getBudgets(dm, new Pair(ip.getCollectiviteId(), ip.getCollectiviteLib()), user);
			TreeSet<Pair> budgets = new TreeSet<Pair>();
			// The same merge as for the budget list: defaults first, then stored budgets, with
			// entries that compare as equal kept once.
			for (Pair p : dm.getDefaultBudgets()){
				budgets.add(p);
			}
			for (Pair p : existingBudgets){
				budgets.add(p);
			}
			request.setAttribute("budgets", budgets);
		}
		return mapping.findForward("ok");
	}

}
