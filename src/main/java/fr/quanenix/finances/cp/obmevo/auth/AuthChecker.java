package fr.quanenix.finances.cp.obmevo.auth;

import fr.quanenix.finances.dgfip.obmevo.data.DataAccessException;

/**
 * Vérifie l'utilisateur donné par l'AuthProvider (mot de passe, droits).
 */
public interface AuthChecker {

	/** vrai si l'utilisateur est reconnu ; ses droits lui sont alors donnés */
	public boolean authenticate(ObmevoUser user) throws DataAccessException, AuthenticationConfigurationException;
}
