package fr.quanenix.finances.dgfip.obmevo.common;

/**
 * Pièce jointe lue dans la base : son nom de fichier et son contenu.
 */
public class PJRef {

	private final String fileName;

	private final byte[] data;

	public PJRef(String fileName, byte[] data) {
		this.fileName = fileName;
		this.data = data;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getData() {
		return data;
	}
}
