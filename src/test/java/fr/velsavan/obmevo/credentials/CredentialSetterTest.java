/*
 * Runs the CredentialSetter batch through BatchRunner against the test database and an in-memory
 * LDAP directory loaded from crc.ldif, then checks the acknowledgement files and the AUTH_ rows it
 * leaves. The database and the directory are started once for the class, while each test first
 * resets the tables to the same seed. Each test writes one droits.csv into the input folder named
 * by a properties file from setup, runs the batch, and reads the results. For line i of the input
 * file, the tests expect an acknowledgement file named droits-i.csv in the output folder.
 */
package fr.velsavan.obmevo.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.quanenix.finances.dgfip.obmevo.batch.BatchDb;
import fr.quanenix.finances.dgfip.obmevo.batch.BatchRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ldap.LdapStandIn;

/**
 * Le batch CredentialSetter : un fichier de droits appliqué aux tables AUTH_ et ses accusés, les
 * agents d'un CRC lus dans l'annuaire (src/test/resources/batch/crc.ldif).
 */
public class CredentialSetterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static LdapStandIn ldap;

	@BeforeClass
	public static void start() throws Exception {
		BatchDb.start();
		// Port 0 lets the directory take a free port, which setup then writes into ldap.properties
		// through getPort.
		ldap = new LdapStandIn(0, new File(CredentialSetterTest.class.getResource("/batch/crc.ldif").toURI()).getPath());
	}

	@AfterClass
	public static void stop() {
		ldap.stop();
	}

	@Before
	public void clean() throws Exception {
		// The link tables are emptied before the users and profiles they join. The seed then gives
		// two profiles, department 35 mapped to crc-ouest, and two collectivities. The assertions
		// expect only 21350001 of the two to be granted through @crc-ouest.
		BatchDb.sql("DELETE FROM AUTH_UTI_PRF", "DELETE FROM AUTH_HAB_COL", "DELETE FROM AUTH_HAB_DOC", "DELETE FROM AUTH_UTILISATEUR",
				"DELETE FROM AUTH_PROFIL", "DELETE FROM CRC_REFERENTIEL", "DELETE FROM REF_COLL_SPL_COLLECTIVITESSPL_COLL_IX",
				"INSERT INTO AUTH_PROFIL (PRF_CODE) VALUES ('CONNECT'), ('Utilisateur')",
				"INSERT INTO CRC_REFERENTIEL (DEPT_CODE, CRC_MAIL) VALUES ('35', 'crc-ouest')",
				"INSERT INTO REF_COLL_SPL_COLLECTIVITESSPL_COLL_IX (IDCOLL, CODIC) VALUES ('21350001', '350001'), ('21750003', '750003')");
	}

	/** entrée, sortie, fichier de propriétés */
	private File[] setup(String encoding) throws Exception {
		File in = tmp.newFolder("entree"), out = tmp.newFolder("sortie");
		File ldapConf = tmp.newFile("ldap.properties");
		try (FileWriter w = new FileWriter(ldapConf)) {
			// The <ROLE> and <GROUP> markers are written as they are. The assertions expect the
			// search over the roles magistrats and greffe to yield the agents lbernard and
			// pmartin.
			w.write("server=127.0.0.1\nport=" + ldap.getPort() + "\nprincipal=cn=svc-droits,dc=obmevo,dc=local\ncredentials=secret\n"
					+ "filter=(objectClass=inetOrgPerson)\nsearch.base=ou=<ROLE>,ou=<GROUP>,ou=crc,dc=obmevo,dc=local\nroles=magistrats,greffe\nattribute.for.login=uid\n");
		}
		File props = tmp.newFile("droits.properties");
		try (FileWriter w = new FileWriter(props)) {
			// The input.encoding value is the only setting that differs between tests;
			// unreadableFileEndsTheRun passes an invalid charset name through it.
			w.write("datalayer.name=mysql\ninput=" + in + "\noutput=" + out + "\ninput.encoding=" + encoding + "\ninput.separator=;\ntarget=ETAT\nldap.config.file=" + ldapConf + "\n");
		}
		return new File[] { in, out, props };
	}

	private static String read(File f) throws Exception {
		// This always decodes as UTF-8, whatever input.encoding the batch was given.
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void appliesAFileAndWritesItsAcknowledgementsThroughRunner() throws Exception {
		File[] d = setup("UTF-8");
		String[] lines = {
				"01/02/2024;O;jdupont,mdurand;21350001;compteGestion;Utilisateur",
				"01/02/2024;O;@crc-ouest;@crc-ouest;Tous;Utilisateur",
				"01/02/2024;F;jdupont;21350001;Tous;Utilisateur",
				"2024-02-01;O;jdupont;Tous;Tous;Utilisateur",
				"01/02/2024;O;jdupont;Tous;Tous",
				"01/02/2024;X;jdupont;Tous;Tous;Utilisateur",
				"01/02/2024;O;jdupont;Tous;Tous;Inconnu" };
		// The lines are joined without a trailing newline, so each acknowledgement compared below
		// is exactly one line long.
		Files.write(new File(d[0], "droits.csv").toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));

		// The first argument names the batch class and the second is its properties file.
		BatchRunner.run(new String[] { CredentialSetter.class.getName(), d[2].getPath() });

		// Once processed, the input file is expected to be gone from the input folder.
		assertEquals(0, d[0].list().length);
		for (int i = 0; i < 3; i++) {
			// An accepted line is acknowledged as "OK;" with an empty message, followed by the
			// original line.
			assertEquals("OK;;" + lines[i], read(new File(d[1], "droits-" + i + ".csv")));
		}
		// An ISO date is refused; the accepted lines all use dd/MM/yyyy.
		assertTrue(read(new File(d[1], "droits-3.csv")).startsWith("KO;2024-02-01 n'est pas une date valide"));
		assertEquals("KO;5 fields found, 6 expected;" + lines[4], read(new File(d[1], "droits-4.csv")));
		assertTrue(read(new File(d[1], "droits-5.csv")).startsWith("KO;X n'est pas pas une action valide"));
		assertEquals("KO;Inconnu is not a known profil;" + lines[6], read(new File(d[1], "droits-6.csv")));

		// jdupont : créé (CONNECT), droits donnés puis retirés ; les agents du CRC lus dans l'annuaire
		assertEquals(Arrays.asList("jdupont|1|0", "lbernard|1|1", "mdurand|1|0", "pmartin|1|1"),
				BatchDb.rows("SELECT UTI_LOGIN, UTI_ACTIF, UTI_ALL_DOC FROM AUTH_UTILISATEUR ORDER BY 1"));
		assertEquals(Arrays.asList("jdupont|CONNECT", "lbernard|CONNECT", "lbernard|Utilisateur", "mdurand|CONNECT", "mdurand|Utilisateur", "pmartin|CONNECT", "pmartin|Utilisateur"),
				BatchDb.rows("SELECT U.UTI_LOGIN, P.PRF_CODE FROM AUTH_UTI_PRF P JOIN AUTH_UTILISATEUR U ON U.UTI_ID=P.UTI_ID ORDER BY 1, 2"));
		// @crc-ouest : le CRC lui-même (cible ETAT) et les collectivités de ses départements
		assertEquals(Arrays.asList("lbernard|CODIC|21350001", "lbernard|CODIC|crc-ouest", "mdurand|CODIC|21350001", "pmartin|CODIC|21350001", "pmartin|CODIC|crc-ouest"),
				BatchDb.rows("SELECT U.UTI_LOGIN, H.TID_CODE, H.COL_CLEF FROM AUTH_HAB_COL H JOIN AUTH_UTILISATEUR U ON U.UTI_ID=H.UTI_ID ORDER BY 1, 3"));
		// compteGestion donne aussi son alias cg-colloc
		assertEquals(Arrays.asList("mdurand|cg-colloc", "mdurand|compteGestion"),
				BatchDb.rows("SELECT U.UTI_LOGIN, H.DOC_CODE FROM AUTH_HAB_DOC H JOIN AUTH_UTILISATEUR U ON U.UTI_ID=H.UTI_ID ORDER BY 1, 2"));
	}

	@Test
	public void impossibleDateAndEmptyFieldsGrantNothing() throws Exception {
		File[] d = setup("UTF-8");
		String[] lines = { "31/02/2024;O;jdupont;Tous;Tous;Utilisateur", "01/02/2024;O;jdupont;Tous;Tous;", "01/02/2024;O;;Tous;Tous;Utilisateur" };
		Files.write(new File(d[0], "droits.csv").toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));

		BatchRunner.run(new String[] { CredentialSetter.class.getName(), d[2].getPath() });

		// 31/02 fails as an impossible date, not only a badly shaped one.
		assertTrue(read(new File(d[1], "droits-0.csv")).startsWith("KO;31/02/2024 n'est pas une date valide"));
		// ni profil vide, ni compte sans login
		assertEquals(Arrays.asList("jdupont|CONNECT"),
				BatchDb.rows("SELECT U.UTI_LOGIN, P.PRF_CODE FROM AUTH_UTI_PRF P JOIN AUTH_UTILISATEUR U ON U.UTI_ID=P.UTI_ID ORDER BY 1, 2"));
	}

	/**
	 * The timeout makes a hung run fail the test instead of blocking the build.
	 */
	@Test(timeout = 20000)
	public void unreadableFileEndsTheRun() throws Exception {
		File[] d = setup("pas-un-encodage");
		Files.write(new File(d[0], "droits.csv").toPath(), "01/02/2024;O;jdupont;Tous;Tous;Utilisateur".getBytes(StandardCharsets.UTF_8));

		BatchRunner.run(new String[] { CredentialSetter.class.getName(), d[2].getPath() });

		// With an undecodable file, no acknowledgement is written and the input file stays where
		// it was.
		assertEquals(0, d[1].list().length);
		assertEquals(Arrays.asList("droits.csv"), Arrays.asList(d[0].list()));
	}
}
