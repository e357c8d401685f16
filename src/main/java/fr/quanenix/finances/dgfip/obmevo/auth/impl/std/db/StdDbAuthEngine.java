package fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db;

import fr.quanenix.finances.dgfip.obmevo.auth.AuthEngine;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.data.DataConfigurationException;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import org.apache.log4j.Logger;

/**
 * Moteur d'authentification standard : les droits sont en base (tables AUTH_*, voir DataHelper,
 * remplies par l'administration et par les batchs des habilitations), le mot de passe est vérifié
 * par l'annuaire, où les comptes sont tenus (les logins sont ceux de l'annuaire).
 * <p>
 * Paramètres (table PARAMETERS) : auth.std.ldap.url (ldap://hôte:port) et auth.std.ldap.userDn, le
 * nom sous lequel l'utilisateur se connecte à l'annuaire, où %LOGIN% est remplacé par son login
 * (avec Active Directory, "%LOGIN%" suffit : le login est le userPrincipalName).
 * </p>
 */
public class StdDbAuthEngine implements AuthEngine {

	private static final Logger logger = Logger.getLogger(StdDbAuthEngine.class);

	public static final String PARAM_LDAP_URL = "auth.std.ldap.url";
	public static final String PARAM_USER_DN = "auth.std.ldap.userDn";

	private final String ldapUrl;
	private final String userDn;

	public StdDbAuthEngine() throws DataConfigurationException {
		ldapUrl = DataLayerManager.getImplementation().getParameterValue(PARAM_LDAP_URL);
		userDn = DataLayerManager.getImplementation().getParameterValue(PARAM_USER_DN);
		if (ldapUrl == null) {
			throw new DataConfigurationException("le paramètre " + PARAM_LDAP_URL + " (adresse de l'annuaire) est absent");
		}
		if (userDn == null) {
			throw new DataConfigurationException("le paramètre " + PARAM_USER_DN + " (nom de connexion à l'annuaire) est absent");
		}
	}

	public boolean isLoginRequired() {
		return true;
	}

	public boolean isPasswordRequired() {
		return true;
	}

	/** null si le login est inconnu en base ou inactif, ou si l'annuaire refuse le mot de passe */
	public ObmevoUser createUser(String login, String password) {
		// un mot de passe vide ferait une connexion anonyme, toujours acceptée
		if (login == null || password == null || password.length() == 0) {
			return null;
		}
		ObmevoUser user = DataHelper.getUser(login);
		if (user == null || !checkPassword(login, password)) {
			return null;
		}
		return user;
	}

	private boolean checkPassword(String login, String password) {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ldapUrl);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, userDn.replace("%LOGIN%", login));
		env.put(Context.SECURITY_CREDENTIALS, password);
		try {
			new InitialDirContext(env).close();
			return true;
		} catch (NamingException nEx) {
			logger.info("connexion à l'annuaire refusée pour " + login + " : " + nEx.getMessage());
			return false;
		}
	}
}
