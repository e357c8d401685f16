/*
 * Checks the import batch on two uploads made through ImportHelper.newImport, as the web layer
 * makes them. The first is left as pay data. The second is relabelled as a PES invoice for
 * collectivity 101 and budget 01, the way the detail screen saves it. ImportRunner then runs
 * through BatchRunner, and the test compares the rows in XEM_IMPORTS and XEM_IMPORTS_FILES and
 * counts the new SPECIAL_KEYS rows.
 */
package fr.quanenix.finances.dgfip.obmevo.batch.imports;

import static org.junit.Assert.assertEquals;

import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.batch.BatchDb;
import fr.quanenix.finances.dgfip.obmevo.batch.BatchRunner;
import fr.quanenix.finances.dgfip.obmevo.batch.imports.utils.ImportVOFull;
import fr.quanenix.finances.dgfip.obmevo.batch.imports.utils.ImportVOPK;
import fr.quanenix.finances.dgfip.obmevo.batch.imports.utils.ImportVOWrapper;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.PoolManager;
import fr.quanenix.finances.dgfip.obmevo.web.imports.Import;
import fr.quanenix.finances.dgfip.obmevo.web.imports.ImportHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Le batch ImportRunner : les fichiers déposés sur le web (XEM_IMPORTS) analysés, importés, et
 * leurs fichiers notés dans XEM_IMPORTS_FILES.
 */
public class ImportRunnerTest {

	/**
	 * Classpath fixture holding pay data; depot copies it for every upload.
	 */
	private static final String PAYE = "/controls/paye/21750001600019-2024-ETAT_PAYE-03.xhl";
	/**
	 * The refusal recorded for the relabelled file, both on its import row and on its file row.
	 */
	private static final String REFUS = "refus.xhl : ce n'est pas un document Quittancement (PES Facture) : aucun élément importable";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** un fichier de paye déposé comme le fait le web (newImport.do) */
	private Import depot(String fileName) throws Exception {
		File f = tmp.newFile();
		// Each upload gets its own copy of the fixture in a new temporary file.
		Files.copy(new File(ImportRunnerTest.class.getResource(PAYE).toURI()).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// l'identifiant d'un dépôt est l'adresse suivie de l'heure en millisecondes
		Thread.sleep(2);
		return ImportHelper.newImport(new ObmevoUser.SimpleObmevoUserImpl("jdupont", "J. Dupont", true, null, true, null, true, null), f, fileName, "documentPaye", "127.0.0.1");
	}

	@Test
	public void importsTheUploadedFilesThroughRunner() throws Exception {
		// There is no class-level setup, so the database is started here.
		BatchDb.start();
		// Both tables are emptied so that the ordered SELECTs below return only this test's two
		// uploads.
		BatchDb.sql("DELETE FROM XEM_IMPORTS", "DELETE FROM XEM_IMPORTS_FILES");
		// The import directory points to a temporary folder created for this test.
		DataLayerManager.getImplementation().setParameterValue("import.directory", tmp.newFolder("imports").getPath());
		String stored = "SELECT COUNT(*) FROM SPECIAL_KEYS WHERE DOC_CODE='documentPaye' AND COLLECTIVITE='21750001600019'";
		// Special keys of the fixture's collectivity are counted before the run, so the test can
		// check that exactly one is added.
		int count = Integer.parseInt(BatchDb.rows(stored).get(0));
		depot("paye.xhl");
		// précisé comme le fait importDetail.do (saveImportDetails.do) : facture PES, collectivité 101, budget 01
		Connection con = PoolManager.getInstance().getConnection();
		try {
			// The second upload is read back by its primary key, so its type, collectivity and
			// budget can be changed before the batch runs.
			ImportVOFull ip = ImportVOWrapper.getImportVOFullByPk(con, new ImportVOPK(depot("refus.xhl").getImportId()));
			ip.setFileType("PES_Facture");
			ip.setCollectivite("101");
			ip.setBudget("01");
			// The status is worked out again after the changes and before the row is saved.
			ip.determinateStatus();
			ImportVOWrapper.updateImportVO(con, ip);
		} finally {
			// The pooled connection is handed back even if the update throws.
			PoolManager.getInstance().releaseConnection(con);
		}
		File props = tmp.newFile();
		// Minimal batch settings: the data layer and a fresh follow-up directory.
		Files.write(props.toPath(), ("datalayer.name=mysql\nsuivi.directory=" + tmp.newFolder()).getBytes());

		BatchRunner.run(new String[] { ImportRunner.class.getName(), props.getPath() });

		// paye.xhl ends with status 4 and the collectivity read from the file; refus.xhl ends with
		// status 5 and keeps the values set above. Both have an end date.
		assertEquals(Arrays.asList("paye.xhl|4|21750001600019|COMMUNE TEST|00|null|1", "refus.xhl|5|101|null|01|" + REFUS + "|1"),
				BatchDb.rows("SELECT FILE_NAME, STATUS, COLLECTIVITE, COLLECTIVITE_LIB, BUDGET, ERROR_MESSAGE, END_DATE IS NOT NULL FROM XEM_IMPORTS ORDER BY FILE_NAME"));
		assertEquals(Arrays.asList("paye.xhl|documentPaye|4|21750001600019|00|null", "refus.xhl|PES_Facture|5|101|01|" + REFUS),
				BatchDb.rows("SELECT SUB_FILE_NAME, FILE_TYPE, STATUS, COLLECTIVITE, BUDGET, ERROR_MESSAGE FROM XEM_IMPORTS_FILES ORDER BY SUB_FILE_NAME"));
		// Only the pay file adds a special key for its collectivity.
		assertEquals(count + 1, Integer.parseInt(BatchDb.rows(stored).get(0)));
	}
}
