package fr.quanenix.finances.cp.obmevo.auth;

/**
 * Donne l'utilisateur qui veut se connecter (en général en lui demandant login et mot de passe).
 */
public interface AuthProvider {

	/** l'utilisateur, null s'il a renoncé */
	public ObmevoUser getUser();
}
