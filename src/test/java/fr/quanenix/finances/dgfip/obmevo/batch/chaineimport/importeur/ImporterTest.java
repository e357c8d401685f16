/*
 * Runs the Importer batch through BatchRunner against queued IMPORT_JOBS. setUp clears the queue,
 * creates the archive, rules, pre-2010 and suivi folders, points the log appender at a new logs
 * folder, and writes a rule file that sends .xhl entries to documentPaye. Each test builds .xar
 * zip archives (a manifest plus data files), queues them with createImportJob, writes a properties
 * file with props, and runs the batch. It then checks the job statuses, the rows stored, and the
 * per-import logs.
 */
package fr.quanenix.finances.dgfip.obmevo.batch.chaineimport.importeur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.quanenix.finances.dgfip.logs.MultiThreadAppender;
import fr.quanenix.finances.dgfip.obmevo.batch.BatchDb;
import fr.quanenix.finances.dgfip.obmevo.batch.BatchRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obmevo.persist.oracle.pj.SplArchiveLocator;

/**
 * Le batch Importer : la file IMPORT_JOBS, les archives .xar (manifeste + fichiers de paye)
 * importées selon leurs règles, les statuts des demandes.
 */
public class ImporterTest {

	private static final String PAYE = "21750001600019-2024-ETAT_PAYE-03.xhl";
	/**
	 * SPECIAL_KEYS is not cleared between tests, so this count is compared before and after a run.
	 */
	private static final String STORED = "SELECT COUNT(*) FROM SPECIAL_KEYS WHERE DOC_CODE='documentPaye' AND COLLECTIVITE='21750001600019'";
	private static final String JOBS = "SELECT ARCHIVE_NAME, IMPORT_STATUS FROM IMPORT_JOBS ORDER BY IMPORT_ID";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static MultiThreadAppender appender;
	private File xars, rules, pre2010, suivi;

	@BeforeClass
	public static void start() throws Exception {
		BatchDb.start();
		// The appender goes on the root logger for the whole class; setUp gives it a new directory
		// for each test.
		appender = new MultiThreadAppender();
		appender.setLayout(new PatternLayout("%-5p %c{1} - %m%n"));
		Logger.getRootLogger().addAppender(appender);
	}

	@AfterClass
	public static void stop() {
		Logger.getRootLogger().removeAppender(appender);
	}

	@Before
	public void setUp() throws Exception {
		BatchDb.sql("DELETE FROM IMPORT_JOBS");
		xars = tmp.newFolder("xar");
		rules = tmp.newFolder("regles");
		pre2010 = tmp.newFolder("documents-def-2010");
		suivi = tmp.newFolder("suivi");
		appender.setDirectory(tmp.newFolder("logs").getPath());
		// Written as \\. in Java, the pattern becomes the regex .*\.xhl, so only .xhl entries
		// match.
		Files.write(new File(rules, "import-paye.rul.xml").toPath(),
				"<rules id=\"import-paye\"><section name=\"paye\" document=\"documentPaye\" pattern=\".*\\.xhl\"/></rules>".getBytes(StandardCharsets.UTF_8));
	}

	/** une archive : le manifeste et un fichier de paye (celui avec une anomalie ou non) */
	private static void xar(File f, String exercice, boolean anomalie) throws Exception {
		f.getParentFile().mkdirs();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
			zos.putNextEntry(new ZipEntry("manifeste.xml"));
			zos.write(("<manifeste exercice=\"" + exercice + "\" cgIdCol=\"21750001600019\" libelleCol=\"COMMUNE TEST\"/>").getBytes(StandardCharsets.UTF_8));
			zos.putNextEntry(new ZipEntry(PAYE));
			// The anomalie flag takes the same file name from the ko/ resource folder.
			zos.write(Files.readAllBytes(new File(ImporterTest.class.getResource("/controls/paye/" + (anomalie ? "ko/" : "") + PAYE).toURI()).toPath()));
			// putNextEntry closes the previous entry, so only the last one needs closeEntry.
			zos.closeEntry();
		}
	}

	private File props(String locator) throws Exception {
		File f = tmp.newFile();
		try (FileWriter w = new FileWriter(f)) {
			// The locator line is either xar.storage=… or archive.locator=…; the pre-2010 folder
			// is left empty.
			w.write("datalayer.name=mysql\n" + locator + "\nrules.directory=" + rules + "\npre2010.sur-chiffres.documents-def=" + pre2010
					+ "\nsection.pre2010.name=paye\ntemp.directory=" + tmp.newFolder() + "\nsuivi.directory=" + suivi + "\n");
		}
		return f;
	}

	@Test
	public void importsTheQueuedArchivesThroughRunner() throws Exception {
		xar(new File(xars, "paye-mars.xar"), "2024", false);
		// premier volume d'une archive : nom_1.xar
		xar(new File(xars, "paye-mars-ko_1.xar"), "2024", true);
		Importer.createImportJob("paye-mars.xar", "2024", "import-paye.rul.xml", "jdupont");
		// The job gives the name without the _1 suffix, yet it finds the first-volume file.
		Importer.createImportJob("paye-mars-ko.xar", "2024", "import-paye.rul.xml", "jdupont");
		int stored = Integer.parseInt(BatchDb.rows(STORED).get(0));

		BatchRunner.run(new String[] { Importer.class.getName(), props("xar.storage=" + xars).getPath() });

		// Both jobs end with status 3, and two documents are stored, so the file with an anomaly
		// is still imported.
		assertEquals(Arrays.asList("paye-mars.xar|3", "paye-mars-ko.xar|3"), BatchDb.rows(JOBS));
		assertEquals(stored + 2, Integer.parseInt(BatchDb.rows(STORED).get(0)));
		// le journal de chaque import, joint à son traitement
		assertEquals(2, suivi.list((d, n) -> n.endsWith(".log.gz")).length);
	}

	@Test
	public void failedJobsEndInError() throws Exception {
		xar(new File(xars, "sans-regles.xar"), "2024", false);
		// No such archive exists in the storage folder.
		Importer.createImportJob("absente.xar", "2024", "import-paye.rul.xml", "jdupont");
		// The archive exists, but its rule file does not.
		Importer.createImportJob("sans-regles.xar", "2024", "inconnues.rul.xml", "jdupont");

		BatchRunner.run(new String[] { Importer.class.getName(), props("xar.storage=" + xars).getPath() });

		// Both failures end with status 2, and no open task remains for the missing archive.
		assertEquals(Arrays.asList("absente.xar|2", "sans-regles.xar|2"), BatchDb.rows(JOBS));
		assertTrue(Importer.doesOpennedTaskExistsForArchive("absente.xar", "2024") == false);
	}

	/** les services des fichiers FEN0029A, FEN0067A et FEN0071A ont pour libellé leur code */
	@Test
	public void fenServicesAreStoredWithALabel() throws Exception {
		Files.write(new File(rules, "import-fen.rul.xml").toPath(), ("<rules id=\"import-fen\"><section name=\"dp\" document=\"FEN0029A\" pattern=\"FEN0029A.*\"/>"
				+ "<section name=\"da\" document=\"FEN0067A\" pattern=\"FEN0067A.*\"/><section name=\"sds\" document=\"FEN0071A\" pattern=\"FEN0071A.*\"/></rules>")
				.getBytes(StandardCharsets.UTF_8));
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(xars, "fen.xar")))) {
			zos.putNextEntry(new ZipEntry("manifeste.xml"));
			zos.write("<manifeste exercice=\"2024\" cgIdCol=\"21750001600019\" libelleCol=\"COMMUNE TEST\"/>".getBytes(StandardCharsets.UTF_8));
			for (String fen : new String[] { "FEN0029A_123456_20240115_120000.xml", "FEN0067A.xml", "FEN0071A.xml" }) {
				zos.putNextEntry(new ZipEntry(fen));
				// A COMP_CODE of 1000 is inserted into each file's ENTETE; FEN0067A and FEN0071A
				// are then stored with 1000 as both collectivité and label.
				zos.write(new String(Files.readAllBytes(new File(ImporterTest.class.getResource("/controls/fen/" + fen).toURI()).toPath()), StandardCharsets.UTF_8)
						.replace("<ENTETE txt2xml:LineTxt=\"1\">", "<ENTETE txt2xml:LineTxt=\"1\"><COMP_CODE>1000</COMP_CODE>").getBytes(StandardCharsets.UTF_8));
			}
		}
		Importer.createImportJob("fen.xar", "2024", "import-fen.rul.xml", "jdupont");

		BatchRunner.run(new String[] { Importer.class.getName(), props("xar.storage=" + xars).getPath() });

		assertEquals(Arrays.asList("FEN0029A|BA01|BA01", "FEN0067A|1000|1000", "FEN0071A|1000|1000"),
				BatchDb.rows("SELECT DOC_CODE, COLLECTIVITE, LIBELLE FROM COLLECTIVITES WHERE DOC_CODE IN ('FEN0029A', 'FEN0067A', 'FEN0071A') ORDER BY DOC_CODE"));
	}

	/**
	 * Archives rangées par collectivité (SplArchiveLocator, base dans PARAMETERS) ; avant 2011, la
	 * section de paye d'une collectivité désignée par son SIRET prend les définitions d'avant 2010
	 * (ici aucune : le type de document est inconnu et l'import échoue).
	 */
	@Test
	public void splLocatorAndPre2010Definitions() throws Exception {
		// The delete comes first, so PARAMETERS holds one base path.
		BatchDb.sql("DELETE FROM PARAMETERS WHERE PARAM_NAME='pj.archive.base.path'",
				"INSERT INTO PARAMETERS (PARAM_NAME, PARAM_VALUE) VALUES ('pj.archive.base.path', '" + xars + "')");
		// The archive is placed where the test expects SplArchiveLocator to look:
		// base/<abs(hashCode) % 99>/<collectivité>/, a bucket from 0 to 98.
		int hash = Math.abs("21750001600019".hashCode()) % 99;
		File dir = new File(xars, hash + "/21750001600019");
		xar(new File(dir, "X-21750001600019-2024-paye.xar"), "2024", false);
		xar(new File(dir, "X-21750001600019-2009-paye.xar"), "2009", false);
		Importer.createImportJob("X-21750001600019-2024-paye.xar", "2024", "import-paye.rul.xml", "jdupont");
		Importer.createImportJob("X-21750001600019-2009-paye.xar", "2009", "import-paye.rul.xml", "jdupont");

		BatchRunner.run(new String[] { Importer.class.getName(), props("archive.locator=" + SplArchiveLocator.class.getName()).getPath() });

		// The 2009 archive falls before 2011, so the empty pre-2010 folder gives no definitions
		// and its job ends with status 2, while the 2024 one ends with status 3.
		assertEquals(Arrays.asList("X-21750001600019-2024-paye.xar|3", "X-21750001600019-2009-paye.xar|2"), BatchDb.rows(JOBS));
	}
}
