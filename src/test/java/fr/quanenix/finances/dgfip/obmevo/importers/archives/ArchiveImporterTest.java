/*
 * Builds .xar zip archives on the fly in a temporary folder and runs ArchiveImporter on them with
 * the rules parsed from import-test.rul.xml, against the MySQL data layer selected once for the
 * class. Each test reads the outcome from the returned Errors, split by severity through messages.
 * archive covers the normal path: sections take their files, preImport is called per section, a
 * file no section takes becomes a warning, and the work folder is emptied. erreurs covers an
 * archive without a manifest and a file that its section's document type refuses.
 */
package fr.quanenix.finances.dgfip.obmevo.importers.archives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer;
import fr.quanenix.finances.cp.obmevo.importers.batch.ImportServiceBatchProvider;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.importers.archives.rules.RulesModel;
import fr.quanenix.finances.dgfip.obmevo.importers.archives.rules.RulesParser;
import fr.quanenix.finances.dgfip.obmevo.importers.archives.rules.SectionModel;
import fr.quanenix.finances.dgfip.obmevo.utils.Errors;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nu.xom.Document;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Import d'une archive .xar (zip des fichiers et du manifeste) selon les règles de test
 * (src/test/resources/import/import-test.rul.xml), dans la base MariaDB des tests.
 */
public class ArchiveImporterTest {

	private static final File IMPORT = new File("src/test/resources/import");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Exception {
		Class.forName(MySqlDataLayer.class.getName());
		DataLayerManager.setDataImpl("mysql");
	}

	/** l'archive nom : nom dans l'archive, fichier, ... */
	private File archive(String nom, String... fichiers) throws Exception {
		// Entry names and source paths alternate in fichiers, so its length must be even; an odd
		// count makes fichiers[i + 1] go out of bounds. A name such as "paye/x.xhl" puts the entry
		// in a folder inside the archive.
		File ret = tmp.newFile(nom);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(ret));
		for (int i = 0; i < fichiers.length; i += 2) {
			zos.putNextEntry(new ZipEntry(fichiers[i]));
			zos.write(Files.readAllBytes(new File(fichiers[i + 1]).toPath()));
			zos.closeEntry();
		}
		// Closing writes the zip's central directory; without it the archive cannot be read back.
		zos.close();
		return ret;
	}

	/**
	 * Parses the rules file again on each call, so every importer gets its own RulesModel.
	 */
	private static RulesModel regles() throws Exception {
		RulesParser rp = new RulesParser(FactoryProvider.getSaxParserFactory());
		rp.parse(new File(IMPORT, "import-test.rul.xml"));
		return rp.getMarshallable();
	}

	/**
	 * Keeps only the messages whose severity equals the one given, in the order Errors returns
	 * them.
	 */
	private static List<String> messages(Errors errors, int severity) {
		List<String> ret = new ArrayList<String>();
		for (Errors.Error e : errors.getErrors()) {
			if (e.getSeverity() == severity) {
				ret.add(e.getMessage());
			}
		}
		return ret;
	}

	/**
	 * Chaque section prend ses fichiers (le manifeste, l'état de paye, les factures texte) ; preImport
	 * reçoit chaque section avec le manifeste ; un fichier qu'aucune section ne prend est signalé ;
	 * les fichiers extraits sont effacés.
	 */
	@Test
	public void archive() throws Exception {
		// lisezmoi.txt has the same content as FEN0052A.txt, which a section does take, yet it is
		// expected to be reported as taken by no section.
		File xar = archive("archive.xar", "manifeste.xml", IMPORT + "/manifeste.xml",
				"paye/21750001600019-2024-ETAT_PAYE-03.xhl", "src/test/resources/controls/paye/21750001600019-2024-ETAT_PAYE-03.xhl",
				"FEN0052A.txt", IMPORT + "/FEN0052A.txt",
				"lisezmoi.txt", IMPORT + "/FEN0052A.txt");
		final List<String> sections = new ArrayList<String>();
		// preImport is overridden to record each section name with the exercice attribute of the
		// archive manifest's root element, showing which manifest each section receives.
		ArchiveImporter ai = new ArchiveImporter(Loader.getDocumentsInfos(null), xar, new ImportServiceBatchProvider(null, null, null), null, regles()) {
			@Override
			public void preImport(SectionModel section, Document archiveManifeste) {
				sections.add(section.getName() + " " + archiveManifeste.getRootElement().getAttributeValue("exercice"));
			}
		};
		File travail = tmp.newFolder("travail");
		// Files are extracted into this folder, which must be empty once doImport returns.
		ai.setLocalTempDir(travail);
		Errors errors = ai.doImport();

		// Sections are expected in the order manifeste, paye, fen, each seeing exercice 2024 from
		// the manifest.
		assertEquals(List.of("manifeste 2024", "paye 2024", "fen 2024"), sections);
		assertEquals(List.of("manifeste.xml importé (manifeste)", "paye/21750001600019-2024-ETAT_PAYE-03.xhl importé (documentPaye)"),
				messages(errors, Errors.INFO));
		// An import that raises anomalies is reported as a WARNING with the anomaly count and the
		// control ids, not as INFO; with no ERROR present, containsError stays false.
		assertEquals(List.of("FEN0052A.txt importé (FEN0052A) avec 1 anomalie(s) : CTL-M165",
				"lisezmoi.txt : aucune section des règles import-test ne prend ce fichier"), messages(errors, Errors.WARNING));
		assertFalse(errors.containsError());
		assertEquals(0, travail.list().length);
	}

	/** sans manifeste, l'archive est refusée ; un fichier refusé est une erreur du rapport */
	@Test
	public void erreurs() throws Exception {
		// The archive holds only FEN0052A.txt, so it is refused as a whole with a single ERROR
		// naming the archive.
		ArchiveImporter ai = new ArchiveImporter(Loader.getDocumentsInfos(null), archive("sans-manifeste.xar", "FEN0052A.txt", IMPORT + "/FEN0052A.txt"),
				new ImportServiceBatchProvider(null, null, null), null, regles());
		ai.setLocalTempDir(tmp.getRoot());
		assertEquals(List.of("sans-manifeste.xar : pas de manifeste (manifeste.xml) dans l'archive"), messages(ai.doImport(), Errors.ERROR));

		// The entry named paye.xhl holds a PES Facture, so the pay section takes it by its name
		// and the pay import then refuses it.
		ai = new ArchiveImporter(Loader.getDocumentsInfos(null), archive("archive.xar", "manifeste.xml", IMPORT + "/manifeste.xml", "paye.xhl", IMPORT + "/pes-facture.xml"),
				new ImportServiceBatchProvider(null, null, null), null, regles());
		ai.setLocalTempDir(tmp.getRoot());
		Errors errors = ai.doImport();
		assertTrue(errors.containsError());
		// The report puts "paye.xhl refusé : " in front of the importer's own refusal message.
		assertEquals(List.of("paye.xhl refusé : paye.xhl : ce n'est pas un document Paye : aucun élément importable"),
				messages(errors, Errors.ERROR));
	}
}
