/*
 * Looks up the export result kept in the session under "export-" + searchSessionId and builds the
 * download name from that key. It adds an extension found by a reverse lookup of the result's MIME
 * type in ViewAttachmentAction.MIME_TYPES, then writes the bytes as an attachment. Both paths
 * return null, so Struts forwards to no page once the response is written.
 */
package fr.quanenix.finances.dgfip.obmevo.web.exports;

import fr.quanenix.finances.dgfip.obmevo.web.gwt.server.service.ExportResult;
import fr.quanenix.finances.dgfip.obmevo.web.navigate.ViewAttachmentAction;
import fr.quanenix.finances.dgfip.obmevo.web.utils.StdDispatchAction;

import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Téléchargement du résultat d'un export par plug-in (getExportResult.do?searchSessionId=),
 * gardé en session par ObmevoServiceImpl.processPluginExport sous "export-" + searchSessionId.
 */
public class GetExportResultAction extends StdDispatchAction {

	@Override
	protected ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String searchSessionId = request.getParameter("searchSessionId");
		ExportResult result = (ExportResult) request.getSession().getAttribute("export-" + searchSessionId);
		if (result == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Aucun export pour cette recherche.");
			return null;
		}
		String fileName = "export-" + searchSessionId;
		// The first entry in iteration order whose value equals the MIME type gives the extension,
		// e.g. key "ext" with searchSessionId 42 gives "export-42.ext". When no value matches, the
		// name keeps no extension.
		for (Map.Entry<String, String> e : ViewAttachmentAction.MIME_TYPES.entrySet()) {
			if (e.getValue().equals(result.getMimeType())) {
				fileName += "." + e.getKey();
				break;
			}
		}
		response.setContentType(result.getMimeType() != null ? result.getMimeType() : "application/octet-stream");
		response.addHeader("Content-Disposition", "attachment; filename=" + fileName);
		// The length is set from the byte array before anything is written, so getData() must
		// return a non-null array here.
		response.setContentLength(result.getData().length);
		OutputStream os = response.getOutputStream();
		os.write(result.getData());
		os.flush();
		return null;
	}
}
