/*
 * Checks the export batch end to end against the batch database. Two pay slips are stored once
 * under a unique SIRET. Each test then saves an export configuration for the test user, queues
 * export requests the way the web layer does, and runs ExportRunner through BatchRunner with a
 * properties file that names a post-processor. The assertions read EXPORT_JOBS back and open the
 * generated workbooks. The static traites list is filled by Trace while the batch runs and read by
 * the test afterwards.
 */
package fr.quanenix.finances.dgfip.obmevo.batch.exports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.batch.BatchDb;
import fr.quanenix.finances.dgfip.obmevo.batch.BatchRunner;
import fr.quanenix.finances.dgfip.obmevo.batch.PostProcessor;
import fr.quanenix.finances.dgfip.obmevo.common.config.ChampModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.EtatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ListeResultatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.data.DataImpl;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.export.ConfigModel;
import fr.quanenix.finances.dgfip.obmevo.export.ExportChampModel;
import fr.quanenix.finances.dgfip.obmevo.export.ExportElementModel;
import fr.quanenix.finances.dgfip.obmevo.export.ExportJob;
import fr.quanenix.finances.dgfip.obmevo.export.ExportModel;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Le batch ExportRunner : les demandes d'export (EXPORT_JOBS, créées comme le fait le web) écrites en
 * .xls, les post-traitements, les statuts (1 en attente, 2 en cours, 3 fait, 5 en erreur).
 */
public class ExportRunnerTest {

	/**
	 * BatchDb.rows joins each row's columns with '|', so a finished job reads like nets|3|1, where
	 * the trailing 1 means ERROR_MESSAGE is null.
	 */
	private static final String JOBS = "SELECT EXPORT_NAME, STATUS, ERROR_MESSAGE IS NULL FROM EXPORT_JOBS ORDER BY EXPORT_ID";
	private static final ObmevoUser USER = new ObmevoUser.SimpleObmevoUserImpl("jdupont", "J. Dupont", true, null, true, null, true, null);

	/** les demandes vues par les post-traitements : nom, statut en base à ce moment, fichier */
	static final List<String> traites = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Records name|status|file for each job it sees, reading STATUS from the database at that
	 * moment, so the test can tell whether post-processing runs before the job is marked done.
	 */
	public static class Trace implements PostProcessor {
		/**
		 * Set by setConfigData; postProcess relies on that call coming first.
		 */
		private ExportJob job;

		public void setConfigData(ExportJob job) {
			this.job = job;
		}

		public void postProcess() throws Exception {
			// get(0) assumes EXPORT_ID matches exactly one row; only the base name of the
			// generated file is kept, because its directory is a temporary one.
			traites.add(job.getExportName() + "|" + BatchDb.rows("SELECT STATUS FROM EXPORT_JOBS WHERE EXPORT_ID=?", job.getIdExport()).get(0) + "|"
					+ new File(job.getGeneratedFileName()).getName());
		}
	}

	/**
	 * Always fails, so that the exception message reaches ERROR_MESSAGE and the job ends in status
	 * 5.
	 */
	public static class Echec implements PostProcessor {
		public void setConfigData(ExportJob job) {
		}

		public void postProcess() throws Exception {
			throw new Exception("dépôt du fichier impossible");
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static EtatModel etat;
	private static ElementModel bulletin;
	private static String siret;
	private File exports;

	@BeforeClass
	public static void start() throws Exception {
		// Turns off jxl warnings emitted while the workbooks are read back.
		System.setProperty("jxl.nowarnings", "true");
		BatchDb.start();
		// The shipped definitions are resolved from the test classpath, so the tests use the real
		// pay definition.
		String shipped = new File(ExportRunnerTest.class.getResource("/" + Loader.DEFAULT_DIRECTORY).toURI()).getPath();
		etat = Loader.getDocumentsInfos(shipped).getDocumentById("documentPaye").getEtatById("etatPaye");
		bulletin = etat.getElementById("payeIndivMensuel");
		// A time-based SIRET keeps these slips apart from other rows in the shared database, so a
		// search on it finds exactly the two slips stored below.
		siret = "EXR" + System.currentTimeMillis();
		DataImpl impl = DataLayerManager.getImplementation();
		impl.storeDocument(etat, null, null, bulletin("01", "A001", "DURAND", "1000.00"), "UTF-8");
		impl.storeDocument(etat, null, null, bulletin("02", "A002", "MARTIN", "1100.50"), "UTF-8");
	}

	/**
	 * Values are concatenated into the XML without escaping, so arguments must not contain an
	 * apostrophe or '<'.
	 */
	private static byte[] bulletin(String mois, String matricule, String nom, String net) {
		return ("<DocumentPaye xmlns='http://www.minefi.quanenix.fr/cp/demat/paye'><Annee V='2024'/><Mois V='" + mois + "'/><Employeur><Nom V='EMPLOYEUR'/><Siret V='" + siret
				+ "'/></Employeur><DonneesIndiv><PayeIndivMensuel><Agent><Nom V='" + nom + "'/><Matricule V='" + matricule + "'/></Agent><MtNet V='" + net
				+ "'/></PayeIndivMensuel></DonneesIndiv></DocumentPaye>").getBytes(StandardCharsets.UTF_8);
	}

	@Before
	public void setUp() throws Exception {
		// Only the job table is cleared; the slips stored in start() stay for every test.
		BatchDb.sql("DELETE FROM EXPORT_JOBS");
		exports = tmp.newFolder("exports");
		// A fresh export folder per test lets the first test check where files are written and the
		// second check that none are left.
		DataLayerManager.getImplementation().setParameterValue("export.temp.directory", exports.getPath());
	}

	/** une configuration d'export du bulletin (nom et net cochés, les clés avec), enregistrée pour l'utilisateur */
	private static String config() throws Exception {
		// Builds the field selection as XML, then wraps it in a ConfigModel saved for USER;
		// insertConfigExport gives it the id that is returned.
		ExportModel em = new ExportModel(ExportModel.QN);
		em.setId("NETS");
		ExportElementModel b = new ExportElementModel(ExportElementModel.QN);
		b.setId(bulletin.getId());
		b.setLibelle(bulletin.getTitre());
		for (ChampModel cm : bulletin.getListeResultat().getListeChamps()) {
			ExportChampModel ecm = new ExportChampModel(ExportChampModel.QN);
			ecm.setId(cm.getId());
			ecm.setLibelle(cm.getLibelle());
			ecm.setIdentifiant(cm.isIdentifiant());
			// Only the nom and mtnet fields are ticked; the identifier flags are copied so that
			// selectChampsKey can add the key fields.
			ecm.setSelectionne(Arrays.asList("nom", "mtnet").contains(cm.getId()));
			b.addChamp(ecm);
		}
		b.selectChampsKey();
		em.addEnfant(b);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStreamWriter os = new OutputStreamWriter(baos, "ISO-8859-1");
		// The selection is marshalled in ISO-8859-1 and stored as raw bytes in the config lines.
		em.marshall(new XmlOutputter(os, "ISO-8859-1"));
		os.flush();
		ConfigModel cm = new ConfigModel(ConfigModel.QN);
		cm.setDocID("documentPaye");
		cm.setEtatID("etatPaye");
		cm.setCode("NETS");
		cm.setLibelle("Nets");
		cm.setConfigLines(baos.toByteArray());
		DataLayerManager.getImplementation().insertConfigExport(cm, USER);
		// The id comes back as a String; demande turns it back into a long with Long.parseLong.
		return cm.getId();
	}

	/** une demande d'export du résultat d'une recherche, comme la crée le web (createExportRequest) */
	private static void demande(String documentId, String configId, String exportName, String fileName) throws Exception {
		// The shared result list is cloned, so setting its parent leaves the loaded definition
		// untouched.
		ListeResultatModel lrm = bulletin.getListeResultat().clone();
		lrm.setParent(bulletin);
		ExportJob ej = new ExportJob();
		// The search is limited to this class's SIRET, so each export holds the two slips stored
		// in start().
		ej.setDataResultSet(DataLayerManager.getImplementation().search(bulletin, new Pair(siret, ""), new Pair("00", ""), bulletin.getPath().getPath(), lrm, null, USER));
		ej.setDocumentId(documentId);
		ej.setEtatId("etatPaye");
		ej.setElementId(bulletin.getId());
		ej.setExportConfigId(Long.parseLong(configId));
		ej.setExportName(exportName);
		ej.setFileName(fileName);
		// The job size is the result set's estimated size, as the web layer sets it.
		ej.setSize(ej.getDataResultSet().getEstimatedSize());
		DataLayerManager.getImplementation().createExportJob(ej, USER);
	}

	private File props(Class<?> postProcessor) throws Exception {
		File f = tmp.newFile();
		try (FileWriter w = new FileWriter(f)) {
			// max.concurrent.threads=2 lets both queued jobs run in parallel, which is why traites
			// is synchronized and sorted before it is compared.
			w.write("datalayer.name=mysql\npriority.level=1\nmax.concurrent.threads=2\npost.processors=" + postProcessor.getName() + "\nsuivi.directory=" + tmp.newFolder() + "\n");
		}
		return f;
	}

	@Test
	public void writesTheQueuedExportsThroughRunner() throws Exception {
		String config = config();
		demande("documentPaye", config, "nets", "nets");
		demande("documentPaye", config, "nets-bis", "nets-bis.XLS");
		traites.clear();

		// BatchRunner.run returns only after the queue is processed; every assertion below depends
		// on that.
		BatchRunner.run(new String[] { ExportRunner.class.getName(), props(Trace.class).getPath() });

		// Both jobs end with status 3 and no error message.
		assertEquals(Arrays.asList("nets|3|1", "nets-bis|3|1"), BatchDb.rows(JOBS));
		Collections.sort(traites);
		// Both entries show status 2, so the post-processor runs before the job is marked done. A
		// name with no extension (nets) gets .xls added, while nets-bis.XLS keeps its own
		// extension.
		assertEquals("post-traitement lancé pendant l'export (statut 2)", Arrays.asList("nets-bis|2|nets-bis.XLS", "nets|2|nets.xls"), traites);
		for (String generated : BatchDb.rows("SELECT GENERATED_FILE_NAME FROM EXPORT_JOBS")) {
			assertTrue(generated, generated.startsWith(exports.getPath()));
			Workbook w = Workbook.getWorkbook(new File(generated));
			Sheet s = w.getSheet("Bulletin de paye");
			// The column titles are on row 1: the two key fields year and month, then the selected
			// key matricule, then the ticked nom and net.
			assertEquals(Arrays.asList("Année", "Mois", "Matricule", "Nom", "Montant net"), Arrays.asList(s.getCell(0, 1).getContents(), s.getCell(1, 1).getContents(),
					s.getCell(2, 1).getContents(), s.getCell(3, 1).getContents(), s.getCell(4, 1).getContents()));
			// Four rows in all: rows 0 and 1 before the data, then one data row per stored slip.
			assertEquals(4, s.getRows());
			assertEquals("A001|DURAND|1000.00", s.getCell(2, 2).getContents() + "|" + s.getCell(3, 2).getContents() + "|" + s.getCell(4, 2).getContents());
			assertEquals("A002|MARTIN|1100.50", s.getCell(2, 3).getContents() + "|" + s.getCell(3, 3).getContents() + "|" + s.getCell(4, 3).getContents());
			w.close();
		}
	}

	/** un type de document inconnu (échec avant l'export), un post-traitement en échec : statut 5, répertoires supprimés */
	@Test
	public void failedExportsEndInError() throws Exception {
		String config = config();
		// An unknown document id fails before any file is written; the second job exports, then
		// fails in Echec.
		demande("documentInconnu", config, "inconnu", "inconnu.xls");
		demande("documentPaye", config, "depot", "depot.xls");

		BatchRunner.run(new String[] { ExportRunner.class.getName(), props(Echec.class).getPath() });

		// Both jobs end with status 5, and the trailing 0 means each one has an error message.
		assertEquals(Arrays.asList("inconnu|5|0", "depot|5|0"), BatchDb.rows(JOBS));
		assertEquals(Arrays.asList("dépôt du fichier impossible"), BatchDb.rows("SELECT ERROR_MESSAGE FROM EXPORT_JOBS WHERE EXPORT_NAME='depot'"));
		// The file written for depot is deleted once the post-processor fails, so the export
		// folder ends up empty.
		assertFalse("les fichiers en erreur sont supprimés", exports.list().length > 0);
	}
}
