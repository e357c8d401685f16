/*
 * Tests that the standard engine builds a user's rights from the AUTH_* tables and checks the
 * password against the test directory, and that AuthEngineFactory creates and uses the engine
 * named in the parameters. setUpClass starts the data layer once and points the engine at the
 * directory. Before each test, setUp rebuilds one active user, jdupont, with profile LECT
 * (CONNECT, SEARCH), one SIRET collectivité and the documentPaye document, and adds an IMP profile
 * that no user has. Tests then either log in through the factory or call createUser on a new
 * engine directly.
 */
package fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db;

import static fr.quanenix.finances.dgfip.obmevo.auth.AuthTestSupport.first;
import static fr.quanenix.finances.dgfip.obmevo.auth.AuthTestSupport.param;
import static fr.quanenix.finances.dgfip.obmevo.auth.AuthTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.quanenix.finances.dgfip.obmevo.auth.AuthEngineFactory;
import fr.quanenix.finances.dgfip.obmevo.auth.AuthTestSupport;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.data.DataConfigurationException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The standard engine (rights in the AUTH_* tables, password checked by the directory: a bind with
 * the userPrincipalName), and the login through AuthEngineFactory.
 */
public class StdDbAuthEngineTest {

	/**
	 * Used both as the directory login and as UTI_LOGIN, so the directory bind and the table
	 * lookup match on the same string.
	 */
	static final String JDUPONT = "jdupont@obmevo.local";
	static final String SIRET = "21000000000017";

	@BeforeClass
	public static void setUpClass() throws Exception {
		AuthTestSupport.startDataLayer();
		param(StdDbAuthEngine.PARAM_LDAP_URL, AuthTestSupport.ldapUrl());
		// With the pattern reduced to the placeholder, the bind name is the login itself, here the
		// full principal in JDUPONT.
		param(StdDbAuthEngine.PARAM_USER_DN, "%LOGIN%");
	}

	/** empties the AUTH_* tables */
	static void emptyAuthTables() throws Exception {
		for (String t : new String[] { "AUTH_UTILISATEUR", "AUTH_UTI_PRF", "AUTH_PROFIL", "AUTH_PRF_FONC", "AUTH_HAB_COL", "AUTH_HAB_DOC", "AUTH_COLLECTIVITE" }) {
			sql("DELETE FROM " + t);
		}
	}

	/** a user and its UTI_ID */
	static long user(String login, int actif, int allFonc, int allDoc, int allCol) throws Exception {
		sql("INSERT INTO AUTH_UTILISATEUR (UTI_LOGIN, UTI_ACTIF, UTI_ALL_FONC, UTI_ALL_DOC, UTI_ALL_COL) VALUES (?, ?, ?, ?, ?)", login, actif, allFonc, allDoc, allCol);
		// The id is read back by login; this gives one row only because setUp empties the tables
		// before inserting the user.
		return ((Number) first("SELECT UTI_ID FROM AUTH_UTILISATEUR WHERE UTI_LOGIN = ?", login)).longValue();
	}

	@Before
	public void setUp() throws Exception {
		emptyAuthTables();
		// Parameters outlive a test, and factoryMakesTheEngineNamedInParameters leaves the class
		// name set to java.lang.String, so each test resets it to empty before logging in through
		// the factory.
		param(AuthEngineFactory.PARAM_ENGINE_CLASS_NAME, "");
		// All three "all" flags are 0, so every right the tests see comes from the rows inserted
		// below.
		long id = user(JDUPONT, 1, 0, 0, 0);
		sql("INSERT INTO AUTH_PROFIL (PRF_CODE, PRF_LIBELLE) VALUES ('LECT', 'Lecteur')");
		sql("INSERT INTO AUTH_PRF_FONC (PRF_CODE, FON_CODE) VALUES ('LECT', 'CONNECT'), ('LECT', 'SEARCH')");
		// IMP is defined with IMPORT but never linked to jdupont, so IMPORT must stay absent; this
		// shows only the user's own profiles count.
		sql("INSERT INTO AUTH_PROFIL (PRF_CODE, PRF_LIBELLE) VALUES ('IMP', 'Importeur')");
		sql("INSERT INTO AUTH_PRF_FONC (PRF_CODE, FON_CODE) VALUES ('IMP', 'IMPORT')");
		sql("INSERT INTO AUTH_UTI_PRF (UTI_ID, PRF_CODE) VALUES (?, 'LECT')", id);
		sql("INSERT INTO AUTH_HAB_COL (UTI_ID, TID_CODE, COL_CLEF) VALUES (?, 'SIRET', ?)", id, SIRET);
		sql("INSERT INTO AUTH_HAB_DOC (UTI_ID, DOC_CODE) VALUES (?, 'documentPaye')", id);
	}

	@Test
	public void loginGivesTheRightsOfTheTables() throws Exception {
		ObmevoUser user = AuthEngineFactory.login(JDUPONT, "secret1");
		assertNotNull(user);
		assertEquals(JDUPONT, user.getId());
		assertTrue(user.hasRole("CONNECT") && user.hasRole("SEARCH"));
		assertFalse(user.hasRole("IMPORT"));
		assertTrue(user.hasDocument("documentPaye"));
		assertFalse(user.hasDocument("budget"));
		assertTrue(user.hasCollectivite(SIRET, null));
		assertFalse(user.hasCollectivite("21000000000025", null));
	}

	@Test
	public void allFlagsGiveEverything() throws Exception {
		sql("UPDATE AUTH_UTILISATEUR SET UTI_ALL_FONC = 1, UTI_ALL_DOC = 1, UTI_ALL_COL = 1");
		// createUser is called directly, without the factory's CONNECT check; USER_ADMIN is in no
		// profile, so only the flag can grant it.
		ObmevoUser user = new StdDbAuthEngine().createUser(JDUPONT, "secret1");
		assertTrue(user.hasRole("IMPORT") && user.hasRole("USER_ADMIN"));
		assertTrue(user.hasDocument("budget"));
		assertTrue(user.hasCollectivite("21000000000025", null));
	}

	@Test
	public void wrongPasswordUnknownOrInactiveUserIsRefused() throws Exception {
		StdDbAuthEngine engine = new StdDbAuthEngine();
		assertNull(engine.createUser(JDUPONT, "secret2"));
		assertNull(engine.createUser(JDUPONT, ""));
		// known to the directory, not to the tables
		assertNull(engine.createUser("mmartin@obmevo.local", "secret2"));
		assertNull(engine.createUser("inconnu@obmevo.local", "secret1"));
		sql("UPDATE AUTH_UTILISATEUR SET UTI_ACTIF = 0");
		// UTI_ACTIF = 0 refuses the user even with the right password.
		assertNull(engine.createUser(JDUPONT, "secret1"));
	}

	@Test
	public void loginNeedsTheConnectRole() throws Exception {
		sql("DELETE FROM AUTH_PRF_FONC WHERE FON_CODE = 'CONNECT'");
		// The engine still builds the user without CONNECT; only the factory login refuses it, so
		// the CONNECT check belongs to the factory.
		assertNotNull(new StdDbAuthEngine().createUser(JDUPONT, "secret1"));
		assertNull(AuthEngineFactory.login(JDUPONT, "secret1"));
	}

	@Test
	public void factoryMakesTheEngineNamedInParameters() throws Exception {
		param(AuthEngineFactory.PARAM_ENGINE_CLASS_NAME, "fr.quanenix.finances.cp.obmevo.auth.ldap.LdapAuthEngineImpl");
		param("auth.ldap.baseUrl", AuthTestSupport.ldapUrl());
		param("auth.ldap.userDN", "cn=%LOGIN%,ou=Utilisateurs,dc=obmevo,dc=local");
		param("auth.ldap.readAccessDN", "cn=%LOGIN%,ou=Lecture,ou=Droits,dc=obmevo,dc=local");
		param("auth.ldap.writeAccessDN", "cn=%LOGIN%,ou=Ecriture,ou=Droits,dc=obmevo,dc=local");
		assertEquals("fr.quanenix.finances.cp.obmevo.auth.ldap.LdapAuthEngineImpl", AuthEngineFactory.getAuthEngine().getClass().getName());
		// This engine's id is the bare login, unlike the standard engine, which keeps the full
		// principal.
		assertEquals("mmartin", AuthEngineFactory.login("mmartin", "secret2").getId());
		// A loadable class that is not an engine makes getAuthEngine throw
		// DataConfigurationException.
		param(AuthEngineFactory.PARAM_ENGINE_CLASS_NAME, "java.lang.String");
		try {
			AuthEngineFactory.getAuthEngine();
			fail();
		} catch (DataConfigurationException expected) {
		}
	}
}
