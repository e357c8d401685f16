package fr.velsavan.obmevo.credentials;

/**
 * Ligne d'un fichier de droits mal formée.
 */
public class ParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParsingException(String message) {
		super(message);
	}
}
