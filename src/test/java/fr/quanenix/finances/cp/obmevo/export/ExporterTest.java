/*
 * Stores two pay slips for an employer unique to the run, exports them with Exporter and reads the
 * workbook back with jxl to check sheet names, titles, headers and values. setUp must run first
 * because every helper reads the shared paye, etat, bulletin and siret. config builds the export
 * configuration and marshals it to ISO-8859-1 bytes inside a ConfigModel, and search finds the
 * stored slips; both are passed to each Exporter. Other tests choose the writer through the
 * obmevo.exporter.class property, feed an in-memory result set to make reading fail, and push
 * 65001 rows to force a second sheet.
 */
package fr.quanenix.finances.cp.obmevo.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;
import fr.quanenix.finances.dgfip.obmevo.common.config.ChampModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.EtatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ListeResultatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.data.DataHandler;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.data.DataResultSet;
import fr.quanenix.finances.dgfip.obmevo.export.ConfigModel;
import fr.quanenix.finances.dgfip.obmevo.export.ExportChampModel;
import fr.quanenix.finances.dgfip.obmevo.export.ExportElementModel;
import fr.quanenix.finances.dgfip.obmevo.export.ExportModel;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Node;

/**
 * Export de bulletins de paye stockés (base des tests) : une feuille par élément, les clés des
 * parents répétées sur les lignes des sous-éléments, le classeur relu avec jxl.
 */
public class ExporterTest {

	/**
	 * Models resolved once from the configuration directory on the test classpath; they stay null
	 * until setUp has run.
	 */
	private static DocumentModel paye;
	private static EtatModel etat;
	private static ElementModel bulletin;
	/** un employeur propre à chaque passage, la base gardant les documents des précédents */
	private static String siret;

	@BeforeClass
	public static void setUp() throws Exception {
		// jxl avertit à chaque fusion répétée des titres (une par ligne)
		System.setProperty("jxl.nowarnings", "true");
		// The configuration directory is found through the classpath, so the tests use the
		// configuration copied with the test resources.
		String shipped = new File(ExporterTest.class.getResource("/" + Loader.DEFAULT_DIRECTORY).toURI()).getPath();
		paye = Loader.getDocumentsInfos(shipped).getDocumentById("documentPaye");
		etat = paye.getEtatById("etatPaye");
		bulletin = etat.getElementById("payeIndivMensuel");
		// Loading and initialising the MySQL layer class first means its static setup has run
		// before the manager is asked for the mysql implementation.
		Class.forName(MySqlDataLayer.class.getName());
		DataLayerManager.setDataImpl("mysql");
		// The millisecond suffix keeps this run's employer apart from documents left by earlier
		// runs, so search returns just the two slips stored here.
		siret = "EXP" + System.currentTimeMillis();
		MySqlDataLayer layer = (MySqlDataLayer) DataLayerManager.getImplementation();
		// Each slip has two pay lines with codes 101 and 202, so two slips give two rows on the
		// bulletin sheet and four on the line sheet.
		layer.storeDocument(etat, null, null, bulletin("01", "A001", "DURAND", "1000.00", "101", "1500.00", "202", "-100.00"), "UTF-8");
		layer.storeDocument(etat, null, null, bulletin("02", "A002", "MARTIN", "1100.50", "101", "1600.00", "202", "-120.00"), "UTF-8");
	}

	/** un bulletin d'un agent avec deux lignes de rémunération (code, montant) */
	private static byte[] bulletin(String mois, String matricule, String nom, String net, String code1, String mt1, String code2, String mt2) {
		// The SIRET comes from the static field, so siret must be set before this is called; it is
		// also the key that search uses.
		return ("<DocumentPaye xmlns='http://www.minefi.quanenix.fr/cp/demat/paye'><Annee V='2024'/><Mois V='" + mois + "'/>"
				+ "<Employeur><Nom V='EMPLOYEUR'/><Siret V='" + siret + "'/></Employeur><DonneesIndiv><PayeIndivMensuel><Agent><Nom V='" + nom + "'/><Matricule V='" + matricule
				+ "'/></Agent><MtNet V='" + net + "'/><Remuneration><TraitBrut><Code V='" + code1 + "'/><Libelle V='Traitement'/><Mt V='" + mt1 + "'/></TraitBrut><Cotisation><Code V='"
				+ code2 + "'/><Libelle V='Cotisation'/><Mt V='" + mt2 + "'/></Cotisation></Remuneration></PayeIndivMensuel></DonneesIndiv></DocumentPaye>").getBytes(StandardCharsets.UTF_8);
	}

	/** la partie d'un élément dans la configuration : ses champs exportables, ceux de selected cochés */
	private static ExportElementModel eem(ElementModel em, List<String> selected) {
		ExportElementModel ret = new ExportElementModel(ExportElementModel.QN);
		ret.setId(em.getId());
		ret.setLibelle(em.getTitre());
		// Every field in the element's result list is copied with its identifier flag, so the
		// configuration lists the same columns the search returns; only ids in selected are
		// ticked.
		for (ChampModel cm : em.getListeResultat().getListeChamps()) {
			ExportChampModel ecm = new ExportChampModel(ExportChampModel.QN);
			ecm.setId(cm.getId());
			ecm.setLibelle(cm.getLibelle());
			ecm.setIdentifiant(cm.isIdentifiant());
			ecm.setSelectionne(selected.contains(cm.getId()));
			ret.addChamp(ecm);
		}
		return ret;
	}

	/** la configuration telle qu'EditConfig l'enregistre : nom et net du bulletin, montant des lignes, clés cochées */
	private static ConfigModel config(boolean lignes) throws Exception {
		ExportModel em = new ExportModel(ExportModel.QN);
		em.setId("BULL");
		ExportElementModel b = eem(bulletin, Arrays.asList("nom", "mtnet"));
		// With lignes false the line element has no ticked field, so the loop below leaves its key
		// fields unticked as well.
		ExportElementModel l = eem(etat.getElementById("ligneRemuneration"), lignes ? Arrays.asList("montant") : Arrays.<String> asList());
		b.addEnfant(l);
		em.addEnfant(b);
		// Only an element with a ticked field gets its own keys and its parents' keys ticked; this
		// is what puts the year, month and matricule columns in front of the chosen fields in the
		// sheets checked below.
		for (ExportElementModel e : new ExportElementModel[] { b, l }) {
			if (e.hasChampSelected()) {
				e.selectChampsKey();
				e.selectParentChampsKey();
			}
		}
		// The writer is flushed before the bytes are taken, otherwise the OutputStreamWriter's
		// buffer could hold back the end of the XML.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStreamWriter os = new OutputStreamWriter(baos, "ISO-8859-1");
		em.marshall(new XmlOutputter(os, "ISO-8859-1"));
		os.flush();
		ConfigModel cm = new ConfigModel(ConfigModel.QN);
		cm.setCode("BULL");
		cm.setConfigLines(baos.toByteArray());
		return cm;
	}

	private static DataResultSet search() throws Exception {
		// The search works on a clone of the result list attached to the bulletin element, leaving
		// the loaded model as it was.
		ListeResultatModel lrm = bulletin.getListeResultat().clone();
		lrm.setParent(bulletin);
		return DataLayerManager.getImplementation().search(bulletin, new Pair(siret, ""), new Pair("00", ""), bulletin.getPath().getPath(), lrm, null, null);
	}

	/** l'export, sans fenêtre : l'ouverture du fichier (DlgSearchConfig.showXLS) échoue une fois le fichier écrit */
	private static void export(Exporter exporter) throws InterruptedException {
		// execute starts the background export and get blocks until it ends, so the file is
		// complete when the test reads it; only ExecutionException is caught, so an interruption
		// still fails the test.
		exporter.execute();
		try {
			exporter.get();
		} catch (ExecutionException expected) {
		}
	}

	private static String text(Sheet s, int col, int row) {
		return s.getCell(col, row).getContents();
	}

	private static double number(Sheet s, int col, int row) {
		// The cast throws ClassCastException when the cell was not written as a number, which is
		// how the tests check that a column is numeric.
		return ((NumberCell) s.getCell(col, row)).getValue();
	}

	@Test
	public void exportWritesOneSheetPerElementWithTheParentKeysRepeated() throws Exception {
		File f = File.createTempFile("export", ".xls");
		f.deleteOnExit();
		export(new Exporter(f, search(), paye, "etatPaye", bulletin, config(true)));

		Workbook w = Workbook.getWorkbook(f);
		assertEquals(Arrays.asList("Bulletin de paye", "Ligne de rémunération"), Arrays.asList(w.getSheetNames()));
		Sheet b = w.getSheet(0);
		// Row 0 holds the element title and row 1 the column headers, so the data starts at row 2.
		assertEquals("Bulletin de paye", text(b, 0, 0));
		String[] labels = { "Année", "Mois", "Matricule", "Nom", "Montant net" };
		for (int c = 0; c < labels.length; c++) {
			assertEquals(labels[c], text(b, c, 1));
		}
		// Four rows: the title, the headers and one row for each stored slip.
		assertEquals(4, b.getRows());
		// The year comes back as a number, while the month and the matricule stay text.
		assertEquals(2024, number(b, 0, 2), 0);
		assertEquals("01", text(b, 1, 2));
		assertEquals("A001", text(b, 2, 2));
		assertEquals("DURAND", text(b, 3, 2));
		assertEquals(1000.0, number(b, 4, 2), 0.001);
		assertEquals("MARTIN", text(b, 3, 3));
		assertEquals(1100.5, number(b, 4, 3), 0.001);

		Sheet l = w.getSheet(1);
		// On the line sheet the parent's title covers the three repeated key columns, and the line
		// element's own title starts at column 3.
		assertEquals("Bulletin de paye", text(l, 0, 0));
		assertEquals("Ligne de rémunération", text(l, 3, 0));
		String[] lLabels = { "Année", "Mois", "Matricule", "Code rubrique", "Montant" };
		for (int c = 0; c < lLabels.length; c++) {
			assertEquals(lLabels[c], text(l, c, 1));
		}
		// Six rows: the title, the headers and four lines, two per slip, each repeating the year,
		// month and matricule of its slip.
		assertEquals(6, l.getRows());
		String[][] rows = { { "01", "A001", "101" }, { "01", "A001", "202" }, { "02", "A002", "101" }, { "02", "A002", "202" } };
		double[] montants = { 1500, -100, 1600, -120 };
		for (int r = 0; r < rows.length; r++) {
			assertEquals(2024, number(l, 0, r + 2), 0);
			assertEquals(rows[r][0], text(l, 1, r + 2));
			assertEquals(rows[r][1], text(l, 2, r + 2));
			assertEquals(rows[r][2], text(l, 3, r + 2));
			assertEquals(montants[r], number(l, 4, r + 2), 0.001);
		}
		w.close();
	}

	@Test
	public void htmlUndertakersWriteOneTableFilePerSheetBesideTheModel() throws Exception {
		// The folder holding the model workbook is handed to the exporter through
		// obmevo.resources.location.
		File resources = new File(ExporterTest.class.getResource("/ressources/modeleExportObmevo.xls").toURI()).getParentFile();
		System.setProperty("obmevo.resources.location", resources.getPath());
		File dir = Files.createTempDirectory("export").toFile();
		try {
			// The writer is chosen by class name; the finally block clears this property so later
			// tests go back to the default writer.
			System.setProperty("obmevo.exporter.class", HtmlTableExporter.class.getName());
			File f = new File(dir, "bulletins.xls");
			export(new Exporter(f, search(), paye, "etatPaye", bulletin, config(false)));
			// The file at the requested path must be a byte-for-byte copy of the model; ISO-8859-1
			// maps each byte to one char, so comparing the strings compares the bytes.
			assertEquals(new String(Files.readAllBytes(new File(resources, "modeleExportObmevo.xls").toPath()), StandardCharsets.ISO_8859_1),
					new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
			// Each sheet goes to its own file, named after the requested file plus an underscore
			// and the sheet title.
			String sheet = new String(Files.readAllBytes(new File(dir, "bulletins_Bulletin de paye.xls").toPath()), StandardCharsets.ISO_8859_1);
			assertTrue(sheet, sheet.contains("<td class=\"n3 f3\">DURAND</td>"));
			// This writer prints the net amount as 1100.5, with a point and no trailing zero.
			assertTrue(sheet, sheet.contains("<td class=\"n3 f1\">1100.5</td>"));
			assertTrue(sheet, sheet.contains("<td class=\"n2 f3\">Montant net</td>"));

			System.setProperty("obmevo.exporter.class", HtmlTableExporterXls97SR1.class.getName());
			f = new File(dir, "bulletins97.xls");
			export(new Exporter(f, search(), paye, "etatPaye", bulletin, config(false)));
			// The second writer names its format in the main file and writes amounts with two
			// decimals and a comma, so 1100.5 becomes 1100,50.
			assertTrue(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains("Excel 97 SR1"));
			sheet = new String(Files.readAllBytes(new File(dir, "bulletins97_Bulletin de paye.xls").toPath()), StandardCharsets.ISO_8859_1);
			assertTrue(sheet, sheet.contains("<td class=\"n3 f1\">1100,50</td>"));
		} finally {
			System.clearProperty("obmevo.exporter.class");
		}
	}

	/** des bulletins en mémoire, sans document : seules les colonnes de la liste de résultats sont lues */
	private static class Bulletins implements DataResultSet {
		private final int count;
		private int i;
		private ListeResultatModel lrm;

		Bulletins(int count) {
			this.count = count;
			lrm = bulletin.getListeResultat().clone();
			lrm.setParent(bulletin);
		}

		public boolean hasNext() {
			return i < count;
		}

		public DataHandler next() {
			// The index is captured before the increment, so each handler keeps the number of the
			// call that created it.
			final int n = i++;
			return new DataHandler() {
				public Object getValueAtColumn(int column) {
					// The column index is turned into a field id through the current result list,
					// so setListeResultatModel changes what each column returns.
					String id = lrm.getListeChamps().get(column).getId();
					return "matricule".equals(id) ? "M" + n : "nom".equals(id) ? "NOM" + n : null;
				}

				public String getDocumentId() {
					return Integer.toString(n);
				}

				public Node getElement() {
					return null;
				}
			};
		}

		/**
		 * Everything sits on one page: the paging calls do nothing and hasNextPage is false, so
		 * rows are read only through hasNext and next.
		 */
		public void setPage(int page) {
		}

		public int getCurrentPage() {
			return 0;
		}

		public int getEstimatedPageCount() {
			return 1;
		}

		public int getEstimatedSize() {
			return count;
		}

		public void firstPage() {
		}

		public void nextPage() {
		}

		public boolean hasNextPage() {
			return false;
		}

		public ListeResultatModel getListeResultatModel() {
			return lrm;
		}

		public void setListeResultatModel(ListeResultatModel lrm) {
			this.lrm = lrm;
		}
	}

	/** les lignes de rémunération de bulletins sans document ne se lisent pas : l'export finit en erreur */
	@Test
	public void aFailingReadEndsTheExportInError() throws Exception {
		File f = File.createTempFile("export", ".xls");
		f.deleteOnExit();
		try {
			// doExport runs on the calling thread, so its RuntimeException reaches the test
			// directly; the line fields ticked by config(true) need each slip's document, and
			// Bulletins has none.
			new Exporter(f, new Bulletins(1), paye, "etatPaye", bulletin, config(true)).doExport();
			fail("an export that could not read its data must not end as done");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void aSheetGoesOnInANewSheetAfter65000Rows() throws Exception {
		File f = File.createTempFile("export", ".xls");
		f.deleteOnExit();
		// 65001 slips is one more than the 65000 data rows a single sheet takes.
		export(new Exporter(f, new Bulletins(65001), paye, "etatPaye", bulletin, config(false)));

		Workbook w = Workbook.getWorkbook(f);
		assertEquals(Arrays.asList("Bulletin de paye", "Bulletin de paye_1", "Ligne de rémunération"), Arrays.asList(w.getSheetNames()));
		Sheet first = w.getSheet(0);
		// 65002 rows are the title, the headers and 65000 slips; the last one sits at row 65001
		// and is slip 64999, because the data starts at row 2 and slips are numbered from 0.
		assertEquals(65002, first.getRows());
		assertEquals("NOM64999", text(first, 3, 65001));
		Sheet second = w.getSheet(1);
		// The overflow sheet, named with a _1 suffix, sits right after the first one and repeats
		// its titles, so with one slip left (65000) it has three rows.
		assertEquals("les titres sont recopiés", "Nom", text(second, 3, 1));
		assertEquals(3, second.getRows());
		assertEquals("NOM65000", text(second, 3, 2));
		w.close();
	}
}
