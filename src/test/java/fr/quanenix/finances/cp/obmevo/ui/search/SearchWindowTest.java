/*
 * Tests the search window on four bulletins (two monthly files, two agents each) imported under a
 * unique siret, plus 55 bulletins stored under that siret with "P" appended, for paging. Every
 * Swing action goes through edt(), which runs it with invokeAndWait and rethrows its checked
 * exception on the test thread. rechercher() launches a plain search and reads a column of the
 * displayed page at once. plugin() selects a variation plug-in, fills both periods and waits for
 * its result, which arrives later and shows in lblInfo. Expected nets: M001 goes from 1500 to 1800
 * and M002 from 2000 to 2020.
 */
package fr.quanenix.finances.cp.obmevo.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer;
import fr.quanenix.finances.cp.obmevo.importers.batch.ImportServiceBatchProvider;
import fr.quanenix.finances.cp.utils.PropertiesExpansion;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.common.config.PluginModel;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.importers.DefaultImporter;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * La recherche de bulletins de paye par la fenêtre de recherche, sur des bulletins importés
 * (src/test/resources/search, un fichier par mois, deux agents dans chacun) : critères,
 * résultat vide, tri, pages, et les plug-ins Variations et VariationsRib (ancien contrat, résultat
 * par ResultDisplayerThread).
 */
public class SearchWindowTest {

	/**
	 * Test user shared by the import and by every window.
	 */
	private static ObmevoUser user;
	/**
	 * The payeIndivMensuel element model that every search window is built on.
	 */
	private static ElementModel bulletin;
	/**
	 * Unique for each run ("RECH" plus the milliseconds), so results include only this run's
	 * bulletins.
	 */
	private static String siret;

	@BeforeClass
	public static void setUp() throws Exception {
		String shipped = new File(SearchWindowTest.class.getResource("/" + Loader.DEFAULT_DIRECTORY).toURI()).getPath();
		DocumentModel paye = Loader.getDocumentsInfos(shipped).getDocumentById("documentPaye");
		bulletin = paye.getEtatById("etatPaye").getElementById("payeIndivMensuel");
		Class.forName(MySqlDataLayer.class.getName());
		DataLayerManager.setDataImpl("mysql");
		user = new ObmevoUser.SimpleObmevoUserImpl("essai", "Essai", true, null, true, null, true, null);
		siret = "RECH" + System.currentTimeMillis();
		DefaultImporter importer = DefaultImporter.newInstance(paye, user, new PropertiesExpansion(),
				new ImportServiceBatchProvider(null, new Pair(siret, "COMMUNE"), null));
		// Two monthly files with two agents each, four bulletins in all.
		for (String f : new String[] { "paye-2024-01.xml", "paye-2024-02.xml" }) {
			assertTrue(f, importer.importDocument(new File(SearchWindowTest.class.getResource("/search/" + f).toURI())).isImported());
		}
		// 55 bulletins d'une autre collectivité, pour les pages (50 documents par page)
		MySqlDataLayer layer = (MySqlDataLayer) DataLayerManager.getImplementation();
		// With 50 documents to a page, 55 documents give a page of 50 and a page of 5. Agent i has
		// a net of i.
		for (int i = 0; i < 55; i++) {
			layer.storeDocument(bulletin.getParent(), new Pair(siret + "P", "PAGES"), new Pair("00", null), ("<DocumentPaye xmlns='http://www.minefi.quanenix.fr/cp/demat/paye'>"
					+ "<Annee V='2024'/><Mois V='01'/><DonneesIndiv><PayeIndivMensuel><Agent><Nom V='AGENT" + i + "'/><Matricule V='P" + i + "'/></Agent><MtNet V='" + i
					+ "'/></PayeIndivMensuel></DonneesIndiv></DocumentPaye>").getBytes(StandardCharsets.UTF_8), "UTF-8");
		}
	}

	/**
	 * Runs c on the event thread and waits. An Exception thrown by c is rethrown here as it is. An
	 * Error such as a failed assertion is not caught and comes out of invokeAndWait as an
	 * InvocationTargetException.
	 */
	private static <T> T edt(final Callable<T> c) throws Exception {
		final AtomicReference<T> ret = new AtomicReference<T>();
		final AtomicReference<Exception> ex = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				ret.set(c.call());
			} catch (Exception e) {
				ex.set(e);
			}
		});
		if (ex.get() != null) {
			throw ex.get();
		}
		return ret.get();
	}

	/** la fenêtre de recherche sur une collectivité, budget 00 */
	private static SearchWindow fenetre(String collectivite) throws Exception {
		// The collectivity is chosen by a Pair with no label. The budget must then default to
		// "00".
		return edt(() -> {
			SearchWindow sw = new SearchWindow(user, bulletin);
			sw.cbxCollectivite.setSelectedItem(new Pair(collectivite, null));
			assertEquals("00", sw.getBudget().key);
			return sw;
		});
	}

	/**
	 * Finds the input block for a criterion id, and fails with that id if there is none.
	 */
	private static SearchWindow.Saisie saisie(SearchWindow sw, String critere) {
		for (SearchWindow.Saisie s : sw.saisies) {
			if (s.critere.getId().equals(critere)) {
				return s;
			}
		}
		throw new AssertionError(critere);
	}

	/** lance la recherche et rend une colonne de la page affichée */
	private static List<Object> rechercher(final SearchWindow sw, final String colonne) throws Exception {
		// The plain search is expected to fill the page during lancer(), so the column is read in
		// the same event-thread call.
		return edt(() -> {
			sw.lancer();
			return colonne(sw.getResultWindow(), colonne);
		});
	}

	/**
	 * Matches columns by header label. If several columns share the label, their values are put
	 * one after another; if none matches, the list is empty.
	 */
	private static List<Object> colonne(ResultWindow rw, String libelle) {
		List<Object> ret = new ArrayList<Object>();
		for (int c = 0; c < rw.tableModel.getColumnCount(); c++) {
			if (rw.tableModel.getColumnName(c).equals(libelle)) {
				for (int r = 0; r < rw.tableModel.getRowCount(); r++) {
					ret.add(rw.tableModel.getValueAt(r, c));
				}
			}
		}
		return ret;
	}

	/**
	 * Les critères remplis font les prédicats : opérateur fonction (xem:StringEquals, starts-with)
	 * ou infixe (>), saisie en majuscules ; un résultat vide le dit ; le tri de la liste de
	 * résultats s'applique à la page.
	 */
	@Test
	public void criteresResultatVideEtTri() throws Exception {
		SearchWindow sw = fenetre(siret);
		SearchWindow.Saisie nom = saisie(sw, "nom");
		// Typed in lower case; it is expected to match "DURAND" because input is upper-cased.
		nom.textes.get("nom").setText("durand");
		assertEquals(Arrays.asList("01", "02"), rechercher(sw, "Mois"));
		assertEquals(Arrays.asList("DURAND", "DURAND"), rechercher(sw, "Nom"));

		nom.operateurs.get("nom").setSelectedItem(new Pair("starts-with", null));
		nom.textes.get("nom").setText("MAR");
		// The prefix "MAR" keeps only MARTIN, and nets show a comma as the decimal separator.
		assertEquals(Arrays.asList("2000,00", "2020,00"), rechercher(sw, "Montant net"));
		// une saisie qui porte un guillemet reste une valeur
		nom.textes.get("nom").setText("MAR\"");
		// The quote must stay part of the searched value, so nothing matches.
		assertEquals(0, rechercher(sw, "Nom").size());

		nom.textes.get("nom").setText("");
		SearchWindow.Saisie mtnet = saisie(sw, "mtnet");
		mtnet.operateurs.get("mtnet").setSelectedItem(new Pair(">", null));
		mtnet.textes.get("mtnet").setText("1900");
		// A net above 1900 keeps only M002's 2000 and 2020.
		assertEquals(Arrays.asList("M002", "M002"), rechercher(sw, "Matricule"));

		mtnet.textes.get("mtnet").setText("5000");
		assertEquals(0, rechercher(sw, "Matricule").size());
		// An empty result must also say so in the info label.
		assertEquals("Aucun résultat ne correspond à la recherche.", sw.getResultWindow().lblInfo.getText());

		mtnet.textes.get("mtnet").setText("");
		// Emptied criteria add no predicate, so all four bulletins come back.
		assertEquals(Arrays.asList("DURAND", "DURAND", "MARTIN", "MARTIN"), rechercher(sw, "Nom"));
		final ResultWindow rw = sw.getResultWindow();
		// The new sort only applies once the page is shown again: 2020, 2000, 1800, 1500.
		rw.getDataResultSet().getListeResultatModel().setTriDefaut("mtnet");
		rw.getDataResultSet().getListeResultatModel().setOrdre("DESC");
		assertEquals(Arrays.asList("2020,00", "2000,00", "1800,00", "1500,00"), edt(() -> {
			rw.afficherPage(0);
			return colonne(rw, "Montant net");
		}));
	}

	/** 55 documents : une page de 50 lignes, puis une de 5 */
	@Test
	public void pages() throws Exception {
		final SearchWindow sw = fenetre(siret + "P");
		assertEquals(50, rechercher(sw, "Nom").size());
		assertEquals("Page 1 / 2 (55 résultat(s), 50 lignes sur cette page)", sw.getResultWindow().lblInfo.getText());
		List<Object> page2 = edt(() -> {
			// Pages are numbered from 0, so 1 is the second page.
			sw.getResultWindow().afficherPage(1);
			return colonne(sw.getResultWindow(), "Nom");
		});
		assertEquals(5, page2.size());
		assertTrue(page2.contains("AGENT54"));
	}

	/** choisit le plug-in, remplit ses critères, le lance et attend son résultat */
	private static List<Object> plugin(final String id, final String... valeurs) throws Exception {
		// The combo may hold entries that are not plug-in models, so items are checked by type
		// before their id is compared.
		final SearchWindow sw = fenetre(siret);
		final ResultWindow rw = edt(() -> {
			for (int i = 0; i < sw.cbxRecherche.getItemCount(); i++) {
				Object o = sw.cbxRecherche.getItemAt(i);
				if (o instanceof PluginModel && ((PluginModel) o).getId().equals(id)) {
					sw.cbxRecherche.setSelectedIndex(i);
				}
			}
			saisie(sw, "periode1").textes.get("year1").setText("2024");
			saisie(sw, "periode1").listes.get("month1").setSelectedItem(new Pair("01", null));
			saisie(sw, "periode2").textes.get("year2").setText("2024");
			saisie(sw, "periode2").listes.get("month2").setSelectedItem(new Pair("02", null));
			// valeurs holds pairs of a text-field key in the "variation" block and its text.
			for (int i = 0; i < valeurs.length; i += 2) {
				saisie(sw, "variation").textes.get(valeurs[i]).setText(valeurs[i + 1]);
			}
			// The result window is taken before launching, because the plug-in result fills it
			// later.
			ResultWindow ret = sw.getResultWindow();
			sw.lancer();
			return ret;
		});
		// Polls lblInfo on the event thread every 100 ms, up to 200 times, so for about 20
		// seconds, until the result has been shown.
		for (int i = 0; i < 200 && edt(() -> rw.lblInfo.getText()).length() == 0; i++) {
			Thread.sleep(100);
		}
		return edt(() -> colonne(rw, "Matricule"));
	}

	/** Variations : le net de M001 passe de 1500 à 1800 (+20 %), celui de M002 de 1 % ; VariationsRib : le compte de M002 change */
	@Test
	public void pluginsVariationsEtVariationsRib() throws Exception {
		// A threshold of 10 keeps only M001 (+20 %). With 0.5, M002 (+1 %) is kept as well.
		assertEquals(Arrays.asList("M001", "M001"), plugin("variations", "delta", "10"));
		assertEquals(Arrays.asList("M001", "M001", "M002", "M002"), plugin("variations", "delta", "0.5"));
		assertEquals(Arrays.asList("M002", "M002"), plugin("variationsRib"));
	}
}
