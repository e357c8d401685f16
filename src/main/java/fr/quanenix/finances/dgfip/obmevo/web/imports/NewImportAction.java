/*
 * Struts action for an upload: it copies the submitted form file to a temporary file and passes it
 * to ImportHelper.newImport with the client's file name, the chosen file type and the remote
 * address. It then stores an HTML result message, with a success or failure icon and text, in the
 * "message" request attribute and forwards to "success". The user only learns whether submission
 * worked; the reasons stay in the log.
 */
package fr.quanenix.finances.dgfip.obmevo.web.imports;

import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.web.AttributeHelper;
import fr.quanenix.finances.dgfip.obmevo.web.utils.StdDispatchAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class NewImportAction extends StdDispatchAction {

	public static final int FILE_SIZE_LIMIT_KB = 200;
	/**
	 * 1024 × 200 = 204800 bytes.
	 */
	public static final long FILE_SIZE_LIMIT = 1024 * FILE_SIZE_LIMIT_KB; // 200Ko;
	private static Logger logger = Logger.getLogger(NewImportAction.class);
	
	@Override
	public ActionForward execute(
			ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
		UploadForm uf = (UploadForm) form;
		ObmevoUser user = AttributeHelper.getUser(request.getSession());
		FormFile ff = uf.getTheFile();
		
		// Created in the default temporary directory; on success newImport moves it away into the
		// import folder.
		File ioFile = File.createTempFile("imp-", ".tmp");
		
		FileOutputStream os = new FileOutputStream(ioFile);
		byte [] buffer = new byte[2048];
		InputStream is = ff.getInputStream();
		int read = 0;
		// Copies 2048 bytes at a time and stops when read returns -1 at end of stream.
		do {
			read = is.read(buffer);
			if (read > 0) {
				os.write(buffer, 0, read);
			}
		} while (read > 0);
		os.flush();
		os.close();
		is.close();
		
		// A null result means one of newImport's steps failed; it selects both the icon and the
		// text below.
		Import ip = ImportHelper.newImport(user, ioFile, ff.getFileName(), uf.getFileType(), request.getRemoteAddr());
		StringBuffer sb = new StringBuffer();
		sb.append("<p style=\"font-size: 14px; font-weight: bold; vertical-align: baseline\">")
			.append("<img src=\"").append(request.getContextPath()).append(ip != null ? "/img/face-smile_003.png\" " : "/img/process-stop.png\" ")
			.append("style=\"border-style: none;\""
			+ "/>")
			.append("<span style=\"margin-left: 12px;\">")
			.append(ip != null ? "Import correctement soumis." : "L'import n'a pas pu &ecirc;tre soumis.")
			.append("</span></p>");
		
		request.setAttribute("message", sb.toString());
		return mapping.findForward("success");
	}
}
