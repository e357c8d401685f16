/*
 * Checks LdapAuthEngineImpl against an LDAP directory. setUpClass sets the base URL and the user,
 * read and write DN templates once. Each login goes through createUser, which returns null on
 * refusal and otherwise a user whose roles depend on the read and write entries found for it.
 */
package fr.quanenix.finances.cp.obmevo.auth.ldap;

import static fr.quanenix.finances.dgfip.obmevo.auth.AuthTestSupport.param;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.quanenix.finances.dgfip.obmevo.auth.AuthTestSupport;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LdapAuthEngineImpl against the LDAP stand-in: bind as the user, read rights from the entries of
 * auth.ldap.readAccessDN (jdupont, mmartin) and auth.ldap.writeAccessDN (jdupont only).
 */
public class LdapAuthEngineImplTest {

	@BeforeClass
	public static void setUpClass() throws Exception {
		AuthTestSupport.startDataLayer();
		param("auth.ldap.baseUrl", AuthTestSupport.ldapUrl());
		param("auth.ldap.userDN", "cn=%LOGIN%,ou=Utilisateurs,dc=obmevo,dc=local");
		param("auth.ldap.readAccessDN", "cn=%LOGIN%,ou=Lecture,ou=Droits,dc=obmevo,dc=local");
		param("auth.ldap.writeAccessDN", "cn=%LOGIN%,ou=Ecriture,ou=Droits,dc=obmevo,dc=local");
	}

	@Test
	public void readAndWriteEntriesGiveTheirRoles() throws Exception {
		ObmevoUser writer = new LdapAuthEngineImpl().createUser("jdupont", "secret1");
		assertNotNull(writer);
		// The user with both a read and a write entry must hold all six roles.
		for (String role : new String[] { "CONNECT", "BROWSE", "SEARCH", "EXPORT", "CLEAN", "IMPORT" }) {
			assertTrue(role, writer.hasRole(role));
		}
		ObmevoUser reader = new LdapAuthEngineImpl().createUser("mmartin", "secret2");
		// A user with only a read entry can connect and search but not import or clean.
		assertTrue(reader.hasRole("CONNECT") && reader.hasRole("SEARCH"));
		assertFalse(reader.hasRole("IMPORT") || reader.hasRole("CLEAN"));
	}

	@Test
	public void wrongPasswordOrUnknownUserIsRefused() throws Exception {
		LdapAuthEngineImpl engine = new LdapAuthEngineImpl();
		assertNull(engine.createUser("jdupont", "secret2"));
		assertNull(engine.createUser("inconnu", "secret1"));
		// An empty password is refused like a wrong one.
		assertNull(engine.createUser("jdupont", ""));
	}
}
