package fr.quanenix.finances.dgfip.obmevo.tools;

/**
 * Erreur d'un service offert aux outils par l'application.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String msg) {
		super(msg);
	}
}
