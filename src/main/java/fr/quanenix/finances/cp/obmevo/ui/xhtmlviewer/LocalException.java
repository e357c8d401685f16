package fr.quanenix.finances.cp.obmevo.ui.xhtmlviewer;

/**
 * Lien vers un document, un état, une collectivité ou un budget que le contexte de navigation ne
 * permet pas de trouver (erreur de paramétrage).
 */
public class LocalException extends Exception {

	private static final long serialVersionUID = 1L;

	public LocalException(String message) {
		super(message);
	}
}
