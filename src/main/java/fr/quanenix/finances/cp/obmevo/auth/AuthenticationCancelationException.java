package fr.quanenix.finances.cp.obmevo.auth;

/**
 * L'utilisateur a renoncé à se connecter.
 */
public class AuthenticationCancelationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthenticationCancelationException(String message) {
		super(message);
	}
}
