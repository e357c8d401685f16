package fr.quanenix.finances.dgfip.obmevo.web.gwt.server.service;

import java.io.Serializable;

/**
 * Résultat d'un export par plug-in, gardé en session jusqu'à son téléchargement
 * (getExportResult.do).
 */
public class ExportResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] data;
	private final String mimeType;

	public ExportResult(byte[] data, String mimeType) {
		this.data = data;
		this.mimeType = mimeType;
	}

	public byte[] getData() {
		return data;
	}

	/** null quand l'extension du plug-in n'est pas connue */
	public String getMimeType() {
		return mimeType;
	}
}
