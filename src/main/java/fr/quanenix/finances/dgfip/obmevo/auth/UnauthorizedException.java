package fr.quanenix.finances.dgfip.obmevo.auth;

/**
 * L'utilisateur n'a pas le droit de voir ce qu'il demande ; le message lui est montré.
 */
public class UnauthorizedException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnauthorizedException(String message) {
		super(message);
	}
}
