/*
 * Serves one attachment of a local authority as the raw HTTP response, for the byNom dispatch
 * method. The static MIME_TYPES table maps a lowercase file extension to a Content-Type. byNom
 * checks the two request parameters and asks the data layer for the attachment on behalf of the
 * session user. It answers 400, 403 or 404 through sendError when a parameter is missing, access
 * is refused or nothing matches. On success it writes the bytes itself and returns null, so Struts
 * forwards nowhere.
 */
package fr.quanenix.finances.dgfip.obmevo.web.navigate;

import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.auth.UnauthorizedException;
import fr.quanenix.finances.dgfip.obmevo.common.PJRef;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.web.AttributeHelper;
import fr.quanenix.finances.dgfip.obmevo.web.utils.StdDispatchAction;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Pièces jointes (attachment.do) : method=byNom envoie la pièce de ce nom (paramètre pjId) de la
 * collectivité, si l'utilisateur y a accès.
 */
public class ViewAttachmentAction extends StdDispatchAction {

	/** type MIME par extension de fichier (en minuscules) */
	public static Map<String, String> MIME_TYPES = new HashMap<String, String>();
	static {
		// Keys must be lowercase because byNom lowercases the extension before the lookup; an
		// extension missing from this table is sent as application/octet-stream.
		MIME_TYPES.put("pdf", "application/pdf");
		MIME_TYPES.put("xls", "application/vnd.ms-excel");
		MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		MIME_TYPES.put("doc", "application/msword");
		MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		MIME_TYPES.put("odt", "application/vnd.oasis.opendocument.text");
		MIME_TYPES.put("ods", "application/vnd.oasis.opendocument.spreadsheet");
		MIME_TYPES.put("rtf", "application/rtf");
		MIME_TYPES.put("csv", "text/csv");
		MIME_TYPES.put("txt", "text/plain");
		MIME_TYPES.put("xml", "text/xml");
		MIME_TYPES.put("htm", "text/html");
		MIME_TYPES.put("html", "text/html");
		MIME_TYPES.put("jpg", "image/jpeg");
		MIME_TYPES.put("jpeg", "image/jpeg");
		MIME_TYPES.put("png", "image/png");
		MIME_TYPES.put("gif", "image/gif");
		MIME_TYPES.put("tif", "image/tiff");
		MIME_TYPES.put("tiff", "image/tiff");
		MIME_TYPES.put("zip", "application/zip");
	}

	public ActionForward byNom(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ObmevoUser user = AttributeHelper.getUser(request.getSession());
		String collectivite = request.getParameter("collectivite");
		String pjNom = request.getParameter("pjId");
		if (collectivite == null || pjNom == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "collectivite et pjId sont requis");
			return null;
		}
		PJRef pj;
		try {
			pj = DataLayerManager.getImplementation().getPjByNom(new Pair(collectivite, collectivite), pjNom, user);
		} catch (UnauthorizedException e) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
			return null;
		}
		if (pj == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Pièce non trouvée : " + pjNom);
			return null;
		}
		String fileName = pj.getFileName();
		// The extension is everything after the last dot, lowercased: "Budget.PDF" gives "pdf" and
		// application/pdf. A name with no dot makes lastIndexOf return -1, so the whole name is
		// used; for example "readme" matches nothing.
		String mimeType = MIME_TYPES.get(fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase());
		response.setContentType(mimeType != null ? mimeType : "application/octet-stream");
		// HTML and XML are sent as attachment so the browser saves them instead of rendering them;
		// every other type, including unknown ones, is sent inline.
		boolean actif = "text/html".equals(mimeType) || "text/xml".equals(mimeType);
		// Double quotes in the name become underscores so they cannot end the quoted filename
		// value early.
		response.addHeader("Content-Disposition", (actif ? "attachment" : "inline") + "; filename=\"" + fileName.replace('"', '_') + "\"");
		response.setContentLength(pj.getData().length);
		OutputStream os = response.getOutputStream();
		os.write(pj.getData());
		os.flush();
		return null;
	}
}
