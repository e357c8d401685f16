/*
 * Prepares the import page: it puts the user's imports from the past seven days in the request,
 * along with a list of file types. The list holds two archive types followed by each importable
 * document the user has access to and whose menu condition holds.
 */
package fr.quanenix.finances.dgfip.obmevo.web.imports;

import fr.quanenix.finances.dgfip.utils.Pair;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentsModel;
import fr.quanenix.finances.dgfip.obmevo.services.ObmevoHelper;
import fr.quanenix.finances.dgfip.obmevo.web.AttributeHelper;
import fr.quanenix.finances.dgfip.obmevo.web.utils.StdDispatchAction;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DisplayImportAction extends StdDispatchAction {

	@Override
	protected ActionForward unspecified(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		ObmevoUser user = AttributeHelper.getUser(request.getSession());
		List<Import> imports = ImportHelper.get7daysImports(user);
		request.setAttribute("imports", imports);
		DocumentsModel dms =  ObmevoHelper.getDocumentsModel();
		List<Pair> fileTypes = new ArrayList<Pair>();
		// These two archive types come first and are offered to every user.
		fileTypes.add(new Pair("obmevo.archive", "Archive Obmevo"));
		fileTypes.add(new Pair("zip", "Archive zip"));
		for (DocumentModel dm : dms.getDocuments()){
			if (user.hasDocument(dm.getId())){
				// A document with a menu condition is listed only when the system property named
				// by that condition equals "true"; with no condition it is listed. It must also be
				// importable.
				if (  (dm.getDisplayInMenuIf() == null || "true".equals(System.getProperty(dm.getDisplayInMenuIf())))	&& dm.isImportable()	){
					fileTypes.add(new Pair(dm.getId(), dm.getTitre()));
				}
			}
		}
		request.setAttribute("fileTypes", fileTypes);
		return mapping.findForward("ok");
	}

}
