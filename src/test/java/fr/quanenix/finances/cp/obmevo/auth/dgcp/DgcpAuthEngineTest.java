/*
 * Tests DgcpAuthEngine logins and rights against an LDAP directory and the DGCP_USERS table.
 * setUpClass starts the data layer and sets the LDAP parameters once. Before each test, setUp
 * empties the table, inserts one admin row with a crypted local password and makes a fresh engine.
 * roles() turns a returned user back into a space-separated list in ROLES order, so expected
 * strings can be compared directly.
 */
package fr.quanenix.finances.cp.obmevo.auth.dgcp;

import static fr.quanenix.finances.dgfip.obmevo.auth.AuthTestSupport.first;
import static fr.quanenix.finances.dgfip.obmevo.auth.AuthTestSupport.param;
import static fr.quanenix.finances.dgfip.obmevo.auth.AuthTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.quanenix.finances.dgfip.obmevo.auth.AuthTestSupport;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.Crypter;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DgcpAuthEngine against the LDAP stand-in and the DGCP_USERS table of the test database: LDAP bind
 * first, local password only for admins, rights from the ACCESS bits.
 */
public class DgcpAuthEngineTest {

	/**
	 * roles() walks this array in order, so every expected role string lists its roles in this
	 * order.
	 */
	private static final String[] ROLES = { "CONNECT", "IMPORT", "CLEAN", "SEARCH", "BROWSE", "EXPORT", DgcpAuthEngine.ROLE_ADMIN };

	private DgcpAuthEngine engine;

	@BeforeClass
	public static void setUpClass() throws Exception {
		AuthTestSupport.startDataLayer();
		param("auth.ldap.service.provider", "com.sun.jndi.ldap.LdapCtxFactory");
		param("auth.ldap.server.url", AuthTestSupport.ldapUrl());
		param("auth.ldap.userDn", "cn=%LOGIN%,ou=Utilisateurs,dc=obmevo,dc=local");
	}

	@Before
	public void setUp() throws Exception {
		sql("DELETE FROM DGCP_USERS");
		// an admin that the directory does not know: only the local password lets it in
		sql("INSERT INTO DGCP_USERS (LOGIN, PASSWORD, ACCESS) VALUES (?, ?, ?)", "admin", Crypter.cryptPassword("adminpw"), 255 * 256 + 255);
		engine = new DgcpAuthEngine();
	}

	private static String roles(ObmevoUser user) {
		StringBuilder sb = new StringBuilder();
		for (String r : ROLES) {
			if (user.hasRole(r)) {
				sb.append(r).append(' ');
			}
		}
		// The trim drops the last space, and a user with no role gives an empty string.
		return sb.toString().trim();
	}

	@Test
	public void firstDirectoryLoginCreatesTheUserWithDefaultRights() throws Exception {
		ObmevoUser user = engine.createUser("jdupont", "secret1");
		assertNotNull(user);
		assertEquals("jdupont", user.getId());
		assertEquals("CONNECT SEARCH BROWSE EXPORT", roles(user));
		// 113 = 0x71 = 1 + 0x10 + 0x20 + 0x40, the CONNECT, SEARCH, BROWSE and EXPORT bits, stored
		// as the default rights of the new row.
		assertEquals(113, first("SELECT ACCESS FROM DGCP_USERS WHERE LOGIN = ?", "jdupont"));
		// the second login reads the row
		assertNotNull(engine.createUser("jdupont", "secret1"));
	}

	@Test
	public void wrongPasswordOrUnknownUserIsRefused() throws Exception {
		assertNull(engine.createUser("jdupont", "wrong"));
		assertNull(engine.createUser("inconnu", "secret1"));
		assertNull(engine.createUser("jdupont", ""));
		// A refused login creates no row in DGCP_USERS.
		assertNull(first("SELECT LOGIN FROM DGCP_USERS WHERE LOGIN IN ('jdupont', 'inconnu')"));
	}

	@Test
	public void rolesFollowTheAccessBits() throws Exception {
		// 1|2|4|0x100 = 263 gives CONNECT, IMPORT and CLEAN, and bit 0x100 adds none of the roles
		// in ROLES.
		sql("INSERT INTO DGCP_USERS (LOGIN, ACCESS) VALUES (?, ?)", "jdupont", 1 | 2 | 4 | 0x100);
		assertEquals("CONNECT IMPORT CLEAN", roles(engine.createUser("jdupont", "secret1")));
		// The same row is updated, and the next createUser sees the new bits, so rights are read
		// again at each login.
		sql("UPDATE DGCP_USERS SET ACCESS = ? WHERE LOGIN = ?", 0x10 | 0x20 | 0x40 | DgcpAuthEngine.ROLE_ADMIN_BIT, "jdupont");
		assertEquals("SEARCH BROWSE EXPORT DGCP_ADMIN", roles(engine.createUser("jdupont", "secret1")));
	}

	@Test
	public void localPasswordIsTheFallbackOfAdminsOnly() throws Exception {
		ObmevoUser admin = engine.createUser("admin", "adminpw");
		assertNotNull(admin);
		assertEquals(String.join(" ", ROLES), roles(admin));
		assertNull(engine.createUser("admin", "wrong"));
		// a local password without the admin bit is not enough
		sql("INSERT INTO DGCP_USERS (LOGIN, PASSWORD, ACCESS) VALUES (?, ?, ?)", "local", Crypter.cryptPassword("localpw"), 113);
		// 113 lacks the admin bit, so the matching local password is still refused.
		assertNull(engine.createUser("local", "localpw"));
	}

	@Test
	public void createAndModifyPasswordKeepTheCryptedPassword() throws Exception {
		// create refuses a login that already exists, and a created user with no password cannot
		// log in until modifyPassword sets one.
		assertTrue(engine.create("nouveau", 113 | DgcpAuthEngine.ROLE_ADMIN_BIT));
		assertFalse(engine.create("nouveau", 113));
		assertNull(engine.createUser("nouveau", "pw"));
		assertTrue(engine.modifyPassword("nouveau", "pw"));
		assertEquals(Crypter.cryptPassword("pw"), first("SELECT PASSWORD FROM DGCP_USERS WHERE LOGIN = ?", "nouveau"));
		// The stored value is the crypted form, never the clear password.
		assertFalse("pw".equals(Crypter.cryptPassword("pw")));
		assertNotNull(engine.createUser("nouveau", "pw"));
		assertFalse(engine.modifyPassword("inconnu", "pw"));
	}

	@Test
	public void adminScreenTicksAndUnticksAccessBits() throws Exception {
		sql("INSERT INTO DGCP_USERS (LOGIN, ACCESS) VALUES (?, ?)", "jdupont", 113);
		DlgAdminUsers.UsersTableModel model = new DlgAdminUsers.UsersTableModel(engine);
		// The table model's row order is not fixed, so the test finds which of its two rows holds
		// jdupont.
		int row = model.getLogin(0).equals("jdupont") ? 0 : 1;
		assertEquals("jdupont", model.getLogin(row));
		model.setValueAt(Boolean.TRUE, row, 2);   // Import
		model.setValueAt(Boolean.FALSE, row, 6);  // Export
		// From 113, ticking Import adds bit 2 and unticking Export removes 0x40: 113 + 2 - 64 =
		// 51.
		assertEquals(113 + 2 - 0x40, first("SELECT ACCESS FROM DGCP_USERS WHERE LOGIN = ?", "jdupont"));
		assertEquals("CONNECT IMPORT SEARCH BROWSE", roles(engine.createUser("jdupont", "secret1")));
	}
}
