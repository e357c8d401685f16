/*
 * Checks that the tool service factory, once the system property named after
 * ToolServiceProviderFactory holds ImportToolServiceProviderFactory's class name, returns a
 * provider that imports files through the import engine into the MySQL data layer. The class setup
 * selects the data layer and sets the property before any test, and the teardown clears it
 * afterwards. importFile covers the single-file path and which after-import callback each outcome
 * triggers. importFiles covers a batch in which the refusals come back joined in one
 * ServiceException.
 */
package fr.quanenix.finances.dgfip.obmevo.importers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.tools.AfterImportActions;
import fr.quanenix.finances.dgfip.obmevo.tools.ObmevoToolServiceProvider;
import fr.quanenix.finances.dgfip.obmevo.tools.ObmevoToolServiceProvider.ImportContent;
import fr.quanenix.finances.dgfip.obmevo.tools.ServiceException;
import fr.quanenix.finances.dgfip.obmevo.tools.ToolServiceProviderFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Le service des outils (003) importe par le moteur quand l'application nomme sa fabrique par la
 * propriété système ; les actions d'après l'import disent le résultat.
 */
public class ImportToolServiceProviderFactoryTest {

	/**
	 * This key is the factory's fully qualified class name; setUp stores the importing factory's
	 * class name under it.
	 */
	private static final String PROP = ToolServiceProviderFactory.class.getName();

	private static final File PAYE = new File("src/test/resources/controls/paye/21750001600019-2024-ETAT_PAYE-03.xhl");

	@BeforeClass
	public static void setUp() throws Exception {
		// Loads and initialises MySqlDataLayer before the data layer is chosen by the name
		// "mysql".
		Class.forName(MySqlDataLayer.class.getName());
		DataLayerManager.setDataImpl("mysql");
		System.setProperty(PROP, ImportToolServiceProviderFactory.class.getName());
	}

	@AfterClass
	public static void tearDown() {
		// Removing the property keeps later test classes from getting the importing factory.
		System.clearProperty(PROP);
	}

	/** note l'action appelée */
	private static class Actions implements AfterImportActions {
		/**
		 * Holds the calls in the order they happen, so the final assertion checks the sequence as
		 * well as the set.
		 */
		final List<String> appels = new ArrayList<String>();

		public void doAfterImportOK() {
			appels.add("OK");
		}

		public void doAfterImportCanceled() {
			appels.add("annulé");
		}

		public void doAfterImportKO() {
			appels.add("KO");
		}
	}

	/**
	 * The archive name is fixed, which is why every refusal in a batch message ends with "(archive
	 * archive.xar)".
	 */
	private static ImportContent contenu(final File f, final String docId) {
		return new ImportContent() {
			public File getFile() {
				return f;
			}

			public String getDocumentId() {
				return docId;
			}

			public String getArchiveName() {
				return "archive.xar";
			}
		};
	}

	@Test
	public void importFile() throws Exception {
		ObmevoToolServiceProvider sp = ToolServiceProviderFactory.newInstance().getServiceProvider();
		assertTrue(sp.getImportableDocumentsConfigurations().contains("PES_Aller"));
		Actions actions = new Actions();
		// The pay file matches its type, so this import succeeds and must record "OK".
		sp.importFile(PAYE, "documentPaye", actions);
		try {
			sp.importFile(PAYE, "PES_Aller", actions);
			fail();
		} catch (ServiceException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("ce n'est pas un document PES Aller"));
		}
		try {
			sp.importFile(PAYE, "inconnu", actions);
			fail();
		} catch (ServiceException e) {
			assertEquals("type de document inconnu ou non importable : inconnu", e.getMessage());
		}
		// A refused file (wrong type) triggers doAfterImportKO, but an unknown type triggers
		// doAfterImportCanceled, after the exception in both cases.
		assertEquals(List.of("OK", "KO", "annulé"), actions.appels);
	}

	/** les fichiers sont tous importés ; les refus sont rapportés ensemble */
	@Test
	public void importFiles() throws Exception {
		ObmevoToolServiceProvider sp = ToolServiceProviderFactory.newInstance().getServiceProvider();
		try {
			// The three contents are refused (pay file given as PES_Facture), imported, and of
			// unknown type; only the two failures appear in the message, one per line and joined
			// by a newline.
			sp.importFiles(List.of(contenu(PAYE, "PES_Facture"), contenu(PAYE, "documentPaye"), contenu(PAYE, "inconnu")));
			fail();
		} catch (ServiceException e) {
			assertEquals("21750001600019-2024-ETAT_PAYE-03.xhl : ce n'est pas un document Quittancement (PES Facture) : aucun élément importable (archive archive.xar)\n"
					+ "type de document inconnu ou non importable : inconnu (archive archive.xar)", e.getMessage());
		}
	}
}
