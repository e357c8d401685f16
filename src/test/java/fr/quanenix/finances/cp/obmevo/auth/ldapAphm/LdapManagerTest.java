/*
 * Checks the desktop login path through a generated configuration file. setUpClass writes the LDAP
 * settings to a temporary properties file and points the configuration system property at it.
 * AuthenticationFactory.getManager then creates the manager, and its checker is shared by every
 * test. Before each test, setUp resets APHM_USERS to two rows. A login passes only when the user
 * has both a table row and a directory entry with a matching password.
 */
package fr.quanenix.finances.cp.obmevo.auth.ldapAphm;

import static fr.quanenix.finances.dgfip.obmevo.auth.AuthTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.quanenix.finances.cp.obmevo.auth.AuthenticationFactory;
import fr.quanenix.finances.cp.obmevo.auth.AuthenticationManager;
import fr.quanenix.finances.cp.obmevo.auth.AuthChecker;
import fr.quanenix.finances.dgfip.obmevo.auth.AuthTestSupport;
import fr.quanenix.finances.dgfip.obmevo.common.Scramble;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The older desktop login: AuthenticationFactory reads the file of obmevo.authentication.config.filename
 * and makes LdapManager, which takes the rights from APHM_USERS and checks the password against the
 * LDAP stand-in (service account search on sAMAccountName, then a bind as the distinguishedName found).
 */
public class LdapManagerTest {

	/**
	 * Built once in setUpClass and reused by every test.
	 */
	private static AuthChecker checker;

	@BeforeClass
	public static void setUpClass() throws Exception {
		AuthTestSupport.startDataLayer();
		Properties p = new Properties();
		p.setProperty("authentication.manager", LdapManager.class.getName());
		p.setProperty("auth.ldap.baseUrl", AuthTestSupport.ldapUrl());
		p.setProperty("auth.ldap.adminLogin", "cn=obmevo-svc,ou=Services,dc=obmevo,dc=local");
		// The service account password is stored scrambled, not in clear.
		p.setProperty("auth.ldap.adminPassword", Scramble.scramblePassword("svcpass"));
		p.setProperty("auth.ldap.searchPath", "ou=Utilisateurs,dc=obmevo,dc=local");
		p.setProperty("auth.ldap.searchField", "sAMAccountName");
		File f = File.createTempFile("auth", ".properties");
		// The file must outlive setUpClass because the system property names it, so it is only
		// deleted when the JVM exits.
		f.deleteOnExit();
		FileOutputStream os = new FileOutputStream(f);
		p.store(os, null);
		os.close();
		// Must be set before getManager, which reads the file this property names.
		System.setProperty(AuthenticationFactory.PROP_CONFIG_FILE_NAME, f.getAbsolutePath());
		AuthenticationManager manager = AuthenticationFactory.getManager(null);
		// The manager name shows the factory built the class given in authentication.manager.
		assertEquals("Authentification LDAP (AP-HM)", manager.getAuthenticationManagerName());
		checker = manager.getChecker();
	}

	@Before
	public void setUp() throws Exception {
		sql("DELETE FROM APHM_USERS");
		sql("INSERT INTO APHM_USERS (LOGIN, ACCESS) VALUES (?, ?)", "jdupont", LdapUser.ROLE_CONNECT | LdapUser.ROLE_SEARCH);
		// 0x7f sets the seven low access bits for a login that has no directory entry.
		sql("INSERT INTO APHM_USERS (LOGIN, ACCESS) VALUES (?, ?)", "absent", 0x7f);
	}

	@Test
	public void rightPasswordGivesTheAccessBitsAsRoles() throws Exception {
		// Mixed-case login against the lowercase row: the test expects the row to be found anyway.
		LdapUser user = new LdapUser("JDupont", "secret1");
		assertTrue(checker.authenticate(user));
		// 0x11 is ROLE_CONNECT | ROLE_SEARCH as stored in setUp, returned for the collectivité
		// code asked.
		assertEquals(0x11, user.getAuth("21000000000017"));
		assertTrue(user.hasRole("CONNECT") && user.hasRole("SEARCH"));
		assertFalse(user.hasRole("IMPORT") || user.hasRole("EXPORT") || user.hasRole("USER_ADMIN"));
		assertTrue(user.hasCollectivite("21000000000017", null));
	}

	@Test
	public void wrongPasswordOrUnknownUserIsRefused() throws Exception {
		assertFalse(checker.authenticate(new LdapUser("jdupont", "secret2")));
		assertFalse(checker.authenticate(new LdapUser("jdupont", "")));
		// in the directory, not in APHM_USERS
		assertFalse(checker.authenticate(new LdapUser("mmartin", "secret2")));
		// in APHM_USERS, not in the directory
		assertFalse(checker.authenticate(new LdapUser("absent", "secret1")));
	}
}
