package fr.quanenix.finances.cp.obmevo.ui.xhtmlviewer;

/**
 * Aucun document ne répond au lien suivi.
 */
public class NotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotFoundException(String message) {
		super(message);
	}
}
