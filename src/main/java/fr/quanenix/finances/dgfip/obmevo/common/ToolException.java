package fr.quanenix.finances.dgfip.obmevo.common;

/**
 * Échec d'un outil du poste (ouverture d'un fichier ou d'une URL...), avec son code.
 */
public class ToolException extends Exception {

	private static final long serialVersionUID = 1L;

	public ToolException(Throwable cause, int code) {
		super("erreur " + code + " : " + cause.getMessage(), cause);
	}
}
