/*
 * Checked exception for authentication that is set up wrongly, carrying a message, a cause or
 * both.
 */
package fr.quanenix.finances.cp.obmevo.auth;

/**
 * L'authentification est mal configurée (fichier, classe, base ou annuaire).
 */
public class AuthenticationConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthenticationConfigurationException(String message) {
		super(message);
	}

	/**
	 * With only a cause, the message becomes the cause's toString().
	 */
	public AuthenticationConfigurationException(Throwable cause) {
		super(cause);
	}

	public AuthenticationConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
