/*
 * Runs the ActiveDirectorySynchronizer batch against an in-memory UnboundID directory that starts
 * on a free loopback port. start also adds the AD columns to AUTH_UTILISATEUR, and the root DSE
 * returns a fixed currentTime. Before each test, fill reloads the LDIF and resets the auth tables,
 * the CRC and collectivité references, and the AD_* parameters, and leaves one
 * earlier-synchronised user, Carole. Tests run the batch through BatchRunner with a properties
 * file written by props. They then check users, profiles, scope, the last-sync marker, the
 * incremental and full modes, and how a run recovers after the directory fails.
 */
package fr.quanenix.finances.dgfip.obmevo.batch.chaineimport.impdroit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import fr.quanenix.finances.dgfip.obmevo.batch.BatchDb;
import fr.quanenix.finances.dgfip.obmevo.batch.BatchRunner;
import fr.quanenix.finances.dgfip.obmevo.common.Scramble;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import javax.naming.NamingException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/**
 * Le batch ActiveDirectorySynchronizer contre un annuaire en mémoire garni des attributs Active
 * Directory qu'il lit (src/test/resources/batch/ad.ldif) et dont le RootDSE donne currentTime.
 */
public class ActiveDirectorySynchronizerTest {

	private static final String BASE = "dc=obmevo,dc=local";
	/**
	 * Returned as the root DSE currentTime and expected back as AD_LAST_SYNC after a run.
	 */
	private static final String CURRENT_TIME = "20250601000000.0Z";
	/**
	 * The test compares rows of this query, read as login|first name|last
	 * name|active|service|all-functions.
	 */
	private static final String USERS = "SELECT UTI_LOGIN, UTI_PRENOM, UTI_NOM, UTI_ACTIF, UTI_SERVICE, UTI_ALL_FONC FROM AUTH_UTILISATEUR ORDER BY UTI_LOGIN";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static InMemoryDirectoryServer ad;

	@BeforeClass
	public static void start() throws Exception {
		BatchDb.start();
		// colonnes des utilisateurs venus d'AD, que lisent les requêtes du batch (mysql-queries.properties)
		BatchDb.sql("ALTER TABLE AUTH_UTILISATEUR ADD COLUMN IF NOT EXISTS UTI_GUID VARCHAR(64), ADD COLUMN IF NOT EXISTS UTI_PRENOM VARCHAR(255), "
				+ "ADD COLUMN IF NOT EXISTS UTI_NOM VARCHAR(255), ADD COLUMN IF NOT EXISTS UTI_SERVICE VARCHAR(255)");
		// Port 0 lets the system pick a free port; the socket is closed so the directory can
		// listen on that port.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		// A null schema turns off schema checks, so the AD attributes in the LDIF load without
		// schema definitions.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		config.setCustomRootDSEAttributes(Collections.singletonList(new Attribute("currentTime", CURRENT_TIME)));
		ad = new InMemoryDirectoryServer(config);
		ad.startListening();
	}

	@AfterClass
	public static void stop() {
		ad.shutDown(true);
	}

	@Before
	public void fill() throws Exception {
		// The first argument clears the directory before the import, so changes made by one test
		// do not carry into the next.
		ad.importFromLDIF(true, new File(getClass().getResource("/batch/ad.ldif").toURI()));
		// 'AD\_%' escapes the underscore, so only names that start with AD_ are deleted,
		// AD_LAST_SYNC among them; the first run of each test therefore has no earlier sync. The
		// last insert gives every user a profile, here only Carole, so her removal has to take her
		// profile row too.
		BatchDb.sql("DELETE FROM AUTH_UTI_PRF", "DELETE FROM AUTH_HAB_COL", "DELETE FROM AUTH_HAB_DOC", "DELETE FROM AUTH_UTILISATEUR",
				"DELETE FROM CRC_REFERENTIEL", "DELETE FROM REF_COLL_SPL_COLLECTIVITESSPL_COLL_IX", "DELETE FROM PARAMETERS WHERE PARAM_NAME LIKE 'AD\\_%'",
				"INSERT INTO PARAMETERS (PARAM_NAME, PARAM_VALUE) VALUES ('AD_ADMIN_CENTRAL_DN', 'cn=ObmevoAdminCentral,ou=groupes," + BASE + "'), "
						+ "('AD_ADMIN_DELEG_DN', 'cn=ObmevoAdminDelegue,ou=groupes," + BASE + "'), ('AD_UTILISATEUR_DN', 'cn=ObmevoUtilisateur,ou=groupes," + BASE + "')",
				"INSERT INTO CRC_REFERENTIEL (DEPT_CODE, CRC_MAIL) VALUES ('35', 'crc-ouest'), ('29', 'crc-ouest'), ('75', 'crc-idf')",
				"INSERT INTO REF_COLL_SPL_COLLECTIVITESSPL_COLL_IX (IDCOLL, CODIC) VALUES ('21350001', '350001'), ('21290002', '290002'), ('21750003', '750003')",
				// Carole, synchronisée autrefois, n'est plus dans les groupes
				"INSERT INTO AUTH_UTILISATEUR (UTI_GUID, UTI_LOGIN, UTI_ACTIF, UTI_ALL_FONC, UTI_ALL_DOC, UTI_ALL_COL) VALUES ('c0c0c0c0c0c0c0c0c0c0c0c0c0c0c0c0', 'cpetit@obmevo.local', 1, 0, 0, 0)",
				"INSERT INTO AUTH_UTI_PRF SELECT UTI_ID, 'Utilisateur' FROM AUTH_UTILISATEUR");
	}

	private File props(boolean full) throws Exception {
		File f = tmp.newFile();
		try (FileWriter w = new FileWriter(f)) {
			// The service password is passed through Scramble.scramblePassword rather than written
			// in clear. resultPageSize=1 sets a page size of one entry.
			w.write("datalayer.name=mysql\nad.url=ldap://127.0.0.1:" + ad.getListenPort() + "\nad.user=cn=svc-obmevo,ou=utilisateurs," + BASE
					+ "\nad.password=" + Scramble.scramblePassword("secret") + "\nad.baseDn=" + BASE + "\nad.resultPageSize=1\nsync.full=" + full + "\n");
		}
		return f;
	}

	private void run(boolean full) throws Exception {
		BatchRunner.run(new String[] { ActiveDirectorySynchronizer.class.getName(), props(full).getPath() });
	}

	@Test
	public void syncsGroupMembersThroughRunner() throws Exception {
		run(false);

		// Franck et Grace gardent chacun leur ligne malgré des GUID voisins, Grace désactivée (514) ; Denis (sans login) est ignoré ; Carole est retirée
		assertEquals(Arrays.asList("amartin@obmevo.local|Alice|Martin|1|crc-ouest|1", "bdurand@obmevo.local|Bob|Durand|1|crc-idf|0",
				"fleroy@obmevo.local|Franck|Leroy|1|crc-idf|0", "gmoreau@obmevo.local|Grace|Moreau|0|crc-idf|0"), BatchDb.rows(USERS));
		assertEquals(Arrays.asList("amartin@obmevo.local|AdminCentral", "bdurand@obmevo.local|Utilisateur", "fleroy@obmevo.local|AdminDelegue",
				"gmoreau@obmevo.local|Utilisateur"), BatchDb.rows("SELECT U.UTI_LOGIN, P.PRF_CODE FROM AUTH_UTI_PRF P JOIN AUTH_UTILISATEUR U ON U.UTI_ID=P.UTI_ID ORDER BY 1"));
		// périmètre : les collectivités des départements du CRC de chacun
		assertEquals(Arrays.asList("amartin@obmevo.local|CODIC|21290002", "amartin@obmevo.local|CODIC|21350001", "bdurand@obmevo.local|CODIC|21750003"),
				BatchDb.rows("SELECT U.UTI_LOGIN, H.TID_CODE, H.COL_CLEF FROM AUTH_HAB_COL H JOIN AUTH_UTILISATEUR U ON U.UTI_ID=H.UTI_ID WHERE U.UTI_LOGIN IN ('amartin@obmevo.local', 'bdurand@obmevo.local') ORDER BY 1, 3"));
		assertEquals(Arrays.asList(CURRENT_TIME), BatchDb.rows("SELECT PARAM_VALUE FROM PARAMETERS WHERE PARAM_NAME='AD_LAST_SYNC'"));
	}

	@Test
	public void incrementalSyncReadsOnlyEntriesChangedSinceLastSync() throws Exception {
		run(false);
		// Only sn changes; whenChanged stays older than the stored AD_LAST_SYNC, so the
		// incremental run skips Bob.
		ad.modify("cn=Bob Durand,ou=utilisateurs," + BASE, new Modification(ModificationType.REPLACE, "sn", "Durand-Neuf"));
		// whenChanged 20250701… is later than the 20250601… marker, so the incremental run picks
		// up Grace.
		ad.modify("cn=Grace Moreau,ou=utilisateurs," + BASE, new Modification(ModificationType.REPLACE, "sn", "Moreau-Neuf"),
				new Modification(ModificationType.REPLACE, "whenChanged", "20250701000000.0Z"));

		run(false);
		assertEquals(Arrays.asList("Durand", "Moreau-Neuf"), BatchDb.rows("SELECT UTI_NOM FROM AUTH_UTILISATEUR WHERE UTI_LOGIN IN ('bdurand@obmevo.local', 'gmoreau@obmevo.local') ORDER BY 1"));

		// A full sync reads every entry, whatever whenChanged says.
		run(true);
		assertEquals(Arrays.asList("Durand-Neuf", "Moreau-Neuf"), BatchDb.rows("SELECT UTI_NOM FROM AUTH_UTILISATEUR WHERE UTI_LOGIN IN ('bdurand@obmevo.local', 'gmoreau@obmevo.local') ORDER BY 1"));
	}

	@Test
	public void adDownDuringARunDoesNotBlockTheNextOne() throws Exception {
		ActiveDirectorySynchronizer first = new ActiveDirectorySynchronizer(new String[] { props(false).getPath() });
		// initialize runs while the directory is still up, so the failure comes inside doProcess.
		first.initialize();
		ad.shutDown(true);
		try {
			first.doProcess();
			fail("l'annuaire arrêté fait échouer le batch");
		} catch (NamingException expected) {
			// le lanceur sort alors en erreur
		} finally {
			// The listener is restarted in finally, so the next run and stop find it running.
			ad.startListening();
		}
		// The failed run changed nothing: only Carole remains, with her AD columns still null.
		assertEquals(Arrays.asList("cpetit@obmevo.local|null|null|1|null|0"), BatchDb.rows(USERS));

		run(false);
		assertEquals(4, BatchDb.rows(USERS).size());
	}
}
