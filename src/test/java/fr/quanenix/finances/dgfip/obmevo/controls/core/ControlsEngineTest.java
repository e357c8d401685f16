package fr.quanenix.finances.dgfip.obmevo.controls.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentsModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Règles du moteur de contrôles, sur les contrôles de test de src/test/resources/controls/regles.
 */
public class ControlsEngineTest {

	private static final File DIR = new File("src/test/resources/controls/regles");

	private static DocumentsModel documents;

	@BeforeClass
	public static void charger() throws Exception {
		documents = new Loader() {
			DocumentsModel charger(String dir) throws Exception {
				return __loadConfigFromFiles(dir);
			}
		}.charger(new File(DIR, "def").getAbsolutePath());
	}

	private static ControlsEngine lancer(String docId, Hashtable<String, Object> params) throws Exception {
		DocumentModel dm = documents.getDocumentById(docId);
		ControlsEngine engine = new ControlsEngine(dm, params);
		engine.run(new File(DIR, "exemple.xml"));
		return engine;
	}

	/**
	 * Chemins "Racine/Enfant/" en noms locaux, ordre des appels (paramètres avant le document),
	 * paramètres déclarés complétés par ceux de la collectivité, attributs ajoutés par les
	 * processeurs avant le contrôle.
	 */
	@Test
	public void cheminsEtOrdreDesAppels() throws Exception {
		ControleEnregistreur.APPELS.clear();
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("secteur", "Etat");
		params.put("nomencl", "M14");
		lancer("TEST_REGLES", params);
		assertEquals(Arrays.asList(
				"setParameters {nomencl=M14, secteur=Etat, votop=false}",
				"setDocumentLocator",
				"startDocument exemple.xml",
				"startPrefixMapping t []",
				"startElement [Racine/] node-id true",
				"startElement [Racine/Enfant/] node-id true",
				"characters texte [Racine/Enfant/]",
				"endElement [Racine/Enfant/]",
				"processingInstruction pi [Racine/]",
				"startPrefixMapping  [Racine/]",
				"startElement [Racine/Autre/] node-id true",
				"endElement [Racine/Autre/]",
				"endPrefixMapping  [Racine/]",
				"endElement [Racine/]",
				"endPrefixMapping t []",
				"endDocument"), ControleEnregistreur.APPELS);
	}

	/**
	 * Une liste rendue puis vidée par le contrôle est copiée aussitôt ; une liste rendue de nouveau
	 * avec les anomalies déjà rendues ne les donne qu'une fois. Seuls les contrôles à statut en ont
	 * un.
	 */
	@Test
	public void listesRenduesEtStatuts() throws Exception {
		ControlsEngine engine = lancer("TEST_REGLES", null);
		Map<String, List<String>> parControle = new LinkedHashMap<String, List<String>>();
		for (Anomalie ano : engine.getAnomalies()) {
			if (!parControle.containsKey(ano.getControlId())) {
				parControle.put(ano.getControlId(), new ArrayList<String>());
			}
			parControle.get(ano.getControlId()).add(ano.getMessage());
		}
		List<String> chemins = Arrays.asList("Racine/Enfant/", "Racine/Autre/", "Racine/");
		assertEquals(chemins, parControle.get("REPRISE"));
		assertEquals(chemins, parControle.get("CUMUL"));
		Map<String, Integer> statuts = new LinkedHashMap<String, Integer>();
		statuts.put("ENREG", 0);
		statuts.put("CUMUL", 1);
		assertEquals(statuts, engine.getStatuts());
	}

	/** la suite reçoit les attributs ajoutés par les processeurs, ceux que les contrôles ont vus */
	@Test
	public void suiteRecoitLesAttributsAjoutes() throws Exception {
		ControleEnregistreur.NODE_IDS.clear();
		final List<String> recus = new ArrayList<String>();
		ControlsEngine engine = new ControlsEngine(documents.getDocumentById("TEST_REGLES"), null);
		engine.setSuite(new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) {
				recus.add(atts.getValue("http://projets.admisource.quanenix.fr/obmevo/namespaces#anomally", "node-id"));
			}
		});
		engine.run(new File(DIR, "exemple.xml"));
		assertEquals(3, recus.size());
		assertEquals(ControleEnregistreur.NODE_IDS, recus);
	}

	/** un contrôle dont la table de référence manque arrête le contrôle du fichier, en le disant */
	@Test
	public void tableDeReferenceAbsente() throws Exception {
		try {
			lancer("TEST_SANS_TABLE", null);
			fail("le contrôle sans sa table ne doit pas démarrer");
		} catch (SAXException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("SANSTABLE")
					&& e.getMessage().contains("table de référence absente")
					&& e.getMessage().contains("tables/SANSTABLE.xml"));
		}
	}
}
