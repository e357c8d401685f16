package fr.quanenix.finances.dgfip.obmevo.web.imports;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 * Formulaire de dépôt d'un fichier à importer (multipart) : le fichier et son type.
 */
public class UploadForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private FormFile theFile;
	private String fileType;

	public FormFile getTheFile() {
		return theFile;
	}

	public void setTheFile(FormFile theFile) {
		this.theFile = theFile;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
}
