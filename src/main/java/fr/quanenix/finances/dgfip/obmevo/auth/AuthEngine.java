package fr.quanenix.finances.dgfip.obmevo.auth;

import java.sql.SQLException;

/**
 * Moteur d'authentification, choisi par le paramètre authEngineClassName de la table PARAMETERS
 * et créé par son constructeur public sans argument (voir AuthEngineFactory).
 */
public interface AuthEngine {

	/** vrai si l'utilisateur doit donner son identifiant */
	public boolean isLoginRequired();

	/** vrai si l'utilisateur doit donner son mot de passe */
	public boolean isPasswordRequired();

	/** l'utilisateur et ses droits, null si l'identifiant ou le mot de passe est refusé */
	public ObmevoUser createUser(String login, String password);

	/**
	 * Change le mot de passe gardé par le moteur ; faux si rien n'a changé (utilisateur inconnu,
	 * ou moteur qui ne garde pas de mot de passe, comme ici).
	 */
	public default boolean modifyPassword(String login, String password) throws SQLException {
		return false;
	}

	/**
	 * Crée un compte avec ces droits (masque de bits du moteur) ; faux si rien n'a été créé
	 * (compte existant, ou moteur qui ne crée pas de compte, comme ici).
	 */
	public default boolean create(String login, Integer rolesAsInt) throws SQLException {
		return false;
	}
}
