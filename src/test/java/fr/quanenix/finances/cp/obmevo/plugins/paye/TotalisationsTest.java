/*
 * Checks the Totalisations export against two 2024 bulletins stored for one employer, plus a
 * nomenclature row that gives labels only to rubrique 101 and caisse C1. setUp stores the
 * bulletins and the nomenclature once. Each test then builds a plugin with plugin(), which picks
 * the plugin model by id and sets the output, year, month and one filter before
 * computeParameters(). Output goes either to a temporary file through execute() or to an in-memory
 * stream through doExport(). It is compared as a set of lines decoded as ISO-8859-1. The last test
 * adds a 2023 document with three bulletins to check that no line is counted twice.
 */
package fr.quanenix.finances.cp.obmevo.plugins.paye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.EtatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.common.config.PluginModel;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.JdbcUtils;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.PStmtBinder;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Les totalisations de paye sur deux bulletins stockés (base des tests), libellés et natures lus
 * dans le référentiel de l'employeur.
 */
public class TotalisationsTest {

	/**
	 * The payeIndivMensuel element model, shared by every test: plugin() looks up plugin models in
	 * it, and the last test stores under its parent état.
	 */
	private static ElementModel bulletin;
	/**
	 * Unique for each run ("TOT" plus the current milliseconds), so totals never pick up rows
	 * stored by earlier runs in the same database.
	 */
	private static String siret;

	@BeforeClass
	public static void setUp() throws Exception {
		// Turns the configuration directory found on the test classpath into a file path, because
		// Loader reads from a directory.
		String shipped = new File(TotalisationsTest.class.getResource("/" + Loader.DEFAULT_DIRECTORY).toURI()).getPath();
		DocumentModel paye = Loader.getDocumentsInfos(shipped).getDocumentById("documentPaye");
		EtatModel etat = paye.getEtatById("etatPaye");
		bulletin = etat.getElementById("payeIndivMensuel");
		// Loads the data layer class, and runs its static initialisation, before "mysql" is
		// selected as the implementation.
		Class.forName(MySqlDataLayer.class.getName());
		DataLayerManager.setDataImpl("mysql");
		siret = "TOT" + System.currentTimeMillis();
		MySqlDataLayer layer = (MySqlDataLayer) DataLayerManager.getImplementation();
		// January puts its cotisation under caisse C2 and February under C1 (see bulletin()).
		// Expected totals: rubrique 101 = 1500 + 1600 = 3100, rubrique 202 = -100 - 120 = -220,
		// caisse C1 = 1500 + 1600 - 120 = 2980, caisse C2 = -100.
		layer.storeDocument(etat, null, null, bulletin("01", "1500.00", "C1", "-100.00"), "UTF-8");
		layer.storeDocument(etat, null, null, bulletin("02", "1600.00", "C1", "-120.00"), "UTF-8");
		// Labels and natures exist only for rubrique 101 and caisse C1, so 202 and C2 come out
		// with empty labels and natures.
		String repository = "<DocumentPaye xmlns='http://www.minefi.quanenix.fr/cp/demat/paye'><Nomenclatures>"
				+ "<NomenclatureRubriquePaye><Correspondance><Code V='101'/><Libelle V='Traitement indiciaire'/><CodeNatureEmp V='6411'/><CodeNatureSal V='4211'/></Correspondance></NomenclatureRubriquePaye>"
				+ "<NomenclatureCaisse><Correspondance><Code V='C1'/><Libelle V='Caisse de retraite'/></Correspondance></NomenclatureCaisse>"
				+ "</Nomenclatures></DocumentPaye>";
		Connection con = layer.getConnection();
		try {
			// The row is keyed by the employer siret and "2024", the year of the stored bulletins,
			// so the plugin can find the labels for this employer.
			JdbcUtils.executeUpdate(con, "INSERT INTO PAYE_REPOSITORY (COLLECTIVITE, REPOSITORY_ID, REPOSITORY, ENCODING) VALUES (?,?,?,?)",
					new PStmtBinder.SimplePStmtBinder(new Object[] { siret, "2024", repository.getBytes(StandardCharsets.UTF_8), "UTF-8" }));
		} finally {
			// The connection is handed back even when the insert fails.
			layer.releaseConnection(con);
		}
	}

	/** un bulletin de 2024 : un traitement (101, caisse C1) et une cotisation (202, caisse C2 en janvier, sinon celle donnée) */
	private static byte[] bulletin(String mois, String traitement, String caisse, String cotisation) {
		// The caisse argument only affects the cotisation, and only outside January. The
		// traitement always goes to C1.
		return ("<DocumentPaye xmlns='http://www.minefi.quanenix.fr/cp/demat/paye'><Annee V='2024'/><Mois V='" + mois + "'/><Employeur><Nom V='EMPLOYEUR'/><Siret V='" + siret
				+ "'/></Employeur><DonneesIndiv><PayeIndivMensuel><Agent><Nom V='DURAND'/><Matricule V='A001'/></Agent><Remuneration>"
				+ "<TraitBrut><Code V='101'/><CodeCaisse V='C1'/><Mt V='" + traitement + "'/></TraitBrut>"
				+ "<Cotisation><Code V='202'/><CodeCaisse V='" + (mois.equals("01") ? "C2" : caisse) + "'/><Mt V='" + cotisation + "'/></Cotisation>"
				+ "</Remuneration></PayeIndivMensuel></DonneesIndiv></DocumentPaye>").getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Only the last plugin model with a matching id is kept. If none matches, setPluginModel is
	 * never called. setParameters must come before computeParameters.
	 */
	private static Totalisations plugin(String pluginId, String output, String mois, String filtre, String valeur) throws Exception {
		Totalisations t = new Totalisations();
		for (PluginModel pm : bulletin.getPlugins()) {
			if (pm.getId().equals(pluginId)) {
				t.setPluginModel(pm);
			}
		}
		t.setElementModel(bulletin);
		t.setCollectivite(new Pair(siret, "EMPLOYEUR"));
		t.setBudget(new Pair("00", "Budget principal"));
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("VALEUR:output", output);
		params.put("VALEUR:annee", "2024");
		params.put("VALEUR:mois", mois);
		// The filter goes in last, so a filter key of "VALEUR:annee" replaces the year 2024 set
		// just above.
		params.put(filtre, valeur);
		t.setParameters(params);
		t.computeParameters();
		return t;
	}

	/**
	 * A set of lines makes the comparison ignore line order, CRLF or LF endings and a trailing
	 * newline, but it also merges duplicate lines.
	 */
	private static HashSet<String> lines(String s) {
		return new HashSet<String>(Arrays.asList(s.split("\r?\n")));
	}

	@Test
	public void totalsByRubriqueAreWrittenToTheChosenCsvFile() throws Exception {
		// No month or rubrique filter, so both bulletins are summed.
		Totalisations t = plugin("totalRubriques", "CSV", "TOUS", "VALEUR:Rub", "TOUS");
		assertEquals("CSV", t.getDefaultFileExtension());
		File f = File.createTempFile("totaux", ".csv");
		f.deleteOnExit();
		t.setFileName(f.getPath());
		t.execute();
		// After execute(), get() is expected to report 2.
		assertEquals(Long.valueOf(2), t.get());
		// 3100.00 is 1500 + 1600 and -220.00 is -100 - 120. The file is read as ISO-8859-1 so that
		// "Libellé" compares equal.
		assertEquals(lines("Code Rubrique;Libellé;Montant;Code Nature(part employeur);Code Nateur (part salariale)\n" + "\"101\";\"Traitement indiciaire\";3100.00;\"6411\";\"4211\"\n"
				+ "\"202\";\"\";-220.00;\"\";\"\""), lines(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1)));
	}

	@Test
	public void totalsByCaisseAndFiltersOnMonthRubriqueAndCaisse() throws Exception {
		Totalisations t = plugin("totalCaisses", "HTML", "TOUS", "VALEUR:caisse", "TOUS");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		t.setOutputStream(baos);
		assertEquals(Long.valueOf(2), t.doExport());
		// The writer buffers its output, so it must be flushed before the stream is read, or the
		// end of the page would be missing.
		t.getWriter().flush();
		String html = new String(baos.toByteArray(), StandardCharsets.ISO_8859_1);
		// C1 sums both traitements and the February cotisation: 1500 + 1600 - 120 = 2980.
		assertTrue(html, html.contains("<tr><td>C1</td><td>Caisse de retraite</td><td class=\"mt right\">2980.00</td></tr>"));
		// C2 only holds the January cotisation and has no nomenclature label.
		assertTrue(html, html.contains("<tr><td>C2</td><td></td><td class=\"mt right\">-100.00</td></tr>"));
		assertTrue(html, html.endsWith("</html>"));

		// January with caisse C1 leaves only the 1500 traitement, because January's cotisation
		// sits in C2.
		t = plugin("totalCaisses", "CSV", "01", "VALEUR:caisse", "C1");
		baos = new ByteArrayOutputStream();
		t.setOutputStream(baos);
		t.doExport();
		t.getWriter().flush();
		assertEquals(lines("Code Caisse;Libellé;Montant\nC1;\"Caisse de retraite\";1500.00"), lines(new String(baos.toByteArray(), StandardCharsets.ISO_8859_1)));

		// February with rubrique 202 leaves only that month's -120 cotisation.
		t = plugin("totalRubriques", "CSV", "02", "VALEUR:Rub", "202");
		baos = new ByteArrayOutputStream();
		t.setOutputStream(baos);
		t.doExport();
		t.getWriter().flush();
		assertEquals(lines("Code Rubrique;Libellé;Montant;Code Nature(part employeur);Code Nateur (part salariale)\n\"202\";\"\";-120.00;\"\";\"\""),
				lines(new String(baos.toByteArray(), StandardCharsets.ISO_8859_1)));
	}

	@Test
	public void eachLineIsCountedOnceInAFileOfThreeBulletins() throws Exception {
		// A fifth-month bulletin whose year is changed to 2023, so it stays out of the 2024 totals
		// checked by the other tests.
		String b = new String(bulletin("05", "1000.00", "C1", "-10.00"), StandardCharsets.UTF_8).replace("'2024'", "'2023'");
		// The single bulletin element, from its opening tag up to the end of DonneesIndiv.
		String un = b.substring(b.indexOf("<PayeIndivMensuel>"), b.indexOf("</DonneesIndiv>"));
		// Stores one document holding the same bulletin three times.
		DataLayerManager.getImplementation().storeDocument(bulletin.getParent(), null, null, b.replace(un, un + un + un).getBytes(StandardCharsets.UTF_8), "UTF-8");
		// Here the filter key is the year, so it replaces 2024 with 2023.
		Totalisations t = plugin("totalRubriques", "CSV", "05", "VALEUR:annee", "2023");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		t.setOutputStream(baos);
		t.doExport();
		// Three traitements of 1000 give 3000. A total of 9000 would mean every line had been
		// counted once for each bulletin in the document.
		assertTrue(new String(baos.toByteArray(), StandardCharsets.ISO_8859_1).contains("\"101\";\"Traitement indiciaire\";3000.00;"));
	}
}
