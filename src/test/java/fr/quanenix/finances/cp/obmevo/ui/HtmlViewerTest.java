/*
 * Starts the main window with a login-free authentication engine and a temporary resources folder,
 * then imports a pay bulletin and a PES Aller file with an attachment under one unique siret. An
 * ObmevoUserAgent, built on the visible HtmlViewer, resolves obmevo:/query, obmevo:/resource and
 * obmevo:/attachment URLs to files, and the test reads those files. It then prints the viewer to
 * PDF and reads back the text of its first page. Swing objects are created and used through
 * invokeAndWait. The engine parameter and the system properties are restored in finally, even when
 * an assertion fails.
 */
package fr.quanenix.finances.cp.obmevo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.quanenix.finances.cp.obmevo.common.listeners.StartListener;
import fr.quanenix.finances.cp.obmevo.importers.batch.ImportServiceBatchProvider;
import fr.quanenix.finances.cp.obmevo.ui.xhtmlviewer.ObmevoUserAgent;
import fr.quanenix.finances.dgfip.obmevo.auth.AuthEngineFactory;
import fr.quanenix.finances.dgfip.obmevo.data.DataImpl;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.importers.DefaultImporter;
import fr.quanenix.finances.dgfip.obmevo.tools.ToolServiceProviderFactory;
import fr.quanenix.finances.dgfip.utils.Dest;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * Le visualiseur dans la fenêtre principale (sous un écran, Xvfb, et avec MariaDB) : les adresses
 * obmevo:/query (un bulletin importé mis en page par la XSL de son élément) et obmevo:/resource, le lien
 * obmevo:/attachment d'un PJRef de PES Aller vers sa pièce (PES_PJ), et l'impression en PDF de la page affichée.
 */
public class HtmlViewerTest {

	/**
	 * Temporary folder for the whole class; it holds the resources folder, the properties file and
	 * the PES file.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void requeteRessourceEtImpressionPdf() throws Exception {
		// Skips the test when no display is available, since a window has to be shown.
		Assume.assumeFalse("pas d'écran", GraphicsEnvironment.isHeadless());
		Class.forName("fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer");
		DataLayerManager.setDataImpl("mysql");
		DataImpl data = DataLayerManager.getImplementation();
		// Keeps the engine class setting so it can be put back in finally, because the setting
		// lives in the shared database.
		String moteur = data.getParameterValue(AuthEngineFactory.PARAM_ENGINE_CLASS_NAME);
		data.setParameterValue(AuthEngineFactory.PARAM_ENGINE_CLASS_NAME, MainWindowTest.MoteurSansLogin.class.getName());
		File ressources = tmp.newFolder();
		Files.write(new File(ressources, "accueil.html").toPath(), "<html><body><p>Accueil</p></body></html>".getBytes(StandardCharsets.UTF_8));
		// accueil.html, written into this folder, is what obmevo:/resource resolves to below.
		System.setProperty("obmevo.resources.location", ressources.getPath());
		try {
			// An empty properties file, passed as the only startup argument.
			File props = tmp.newFile("obmevo.properties");
			final StartListener sl = new StartListener() {
				public void notifyMessage(String msg) {
				}

				public void notifyProgress(int progress) {
				}

				public void pushProgress() {
				}

				public void completeProgress() {
				}
			};
			// invokeAndWait means the constructor has finished before getInstance() is read.
			SwingUtilities.invokeAndWait(() -> new MainWindow("OBMEVO", sl, new String[] { props.getPath() }));
			final MainWindow mw = MainWindow.getInstance();
			String siret = "VISU" + System.currentTimeMillis();
			DefaultImporter importer = DefaultImporter.newInstance(mw.getDocModels().getDocumentById("documentPaye"), mw.getConnectedUser(), mw.getEnvProperties(),
					new ImportServiceBatchProvider(null, new Pair(siret, "COMMUNE"), null));
			assertTrue(importer.importDocument(new File(getClass().getResource("/search/paye-2024-01.xml").toURI())).isImported());
			// The path predicate contains brackets, quotes and "=", so it is URL-encoded inside
			// the query.
			final String query = "obmevo:/query?docId=documentPaye&etatId=etatPaye&elementId=payeIndivMensuel&collectivite=" + siret + "&budget=00&path="
					+ URLEncoder.encode("[n:Agent/n:Matricule/@V='M001']", "UTF-8");

			// A one-element array, because the lambda cannot assign a local variable.
			final HtmlViewer[] viewer = new HtmlViewer[1];
			SwingUtilities.invokeAndWait(() -> {
				viewer[0] = new HtmlViewer(query, "Bulletin", mw);
				mw.getDesktop().add(viewer[0]);
				viewer[0].setVisible(true);
			});
			// Resolves obmevo: URLs directly, the same way the viewer would when following them.
			ObmevoUserAgent uac = new ObmevoUserAgent(mw, viewer[0], viewer[0], mw.getConnectedUser());
			Dest dest = uac.calculateQuery(query);
			// A query result is a local file shown in the viewer, not something opened outside the
			// application.
			assertFalse(dest.toExternal);
			String html = new String(Files.readAllBytes(new File(dest.url.toURI()).toPath()), StandardCharsets.UTF_8);
			assertTrue(html, html.contains("DURAND") && html.contains("1500.00") && html.contains("Collectivité : " + siret));

			assertEquals(new File(ressources, "accueil.html").toURI().toURL(), uac.calculateQuery("obmevo:/resource?accueil.html").url);
			// The target is a sibling whose name begins with the resources folder's name, so a
			// check that only compared path prefixes would accept it. A null result is expected.
			assertNull(uac.calculateQuery("obmevo:/resource?../" + ressources.getName() + "-ailleurs.html"));

			File pes = tmp.newFile("pes-aller.xml");
			// Fills the exercise placeholder, adds a PJRef after the object and appends a PES_PJ
			// block whose IdUnique "PJ-V" matches that PJRef.
			Files.write(pes.toPath(), new String(Files.readAllBytes(new File(getClass().getResource("/controls/pes/pes-aller.xml").toURI()).toPath()), StandardCharsets.UTF_8)
					.replace("@EXER@", "2024").replace("<Obj V=\"FOURNITURES\"/>", "<Obj V=\"FOURNITURES\"/><PJRef><Support V=\"01\"/><IdUnique V=\"PJ-V\"/><NomPJ V=\"pj.txt\"/></PJRef>")
					.replace("</PES_Aller>", "<PES_PJ><PJ><Contenu><Fichier MIMEType=\"text/plain\">UEo=</Fichier></Contenu><IdUnique V=\"PJ-V\"/><NomPJ V=\"pj.txt\"/></PJ></PES_PJ></PES_Aller>")
					.getBytes(StandardCharsets.UTF_8));
			assertTrue(DefaultImporter.newInstance(mw.getDocModels().getDocumentById("PES_Aller"), mw.getConnectedUser(), mw.getEnvProperties(),
					new ImportServiceBatchProvider(null, new Pair(siret, "COMMUNE"), null)).importDocument(pes).isImported());
			// Bordereau number 12 on budget 01, taken from the imported PES file.
			Dest bordereau = uac.calculateQuery("obmevo:/query?docId=PES_Aller&etatId=PES_DepenseAller&elementId=BordereauDepense&collectivite=" + siret + "&budget=01&path="
					+ URLEncoder.encode("[n:BlocBordereau/n:IdBord/@V='12']", "UTF-8"));
			html = new String(Files.readAllBytes(new File(bordereau.url.toURI()).toPath()), StandardCharsets.UTF_8);
			// Takes the first obmevo:/attachment link on the page.
			Matcher lien = Pattern.compile("href=\"(obmevo:/attachment[^\"]*)\"").matcher(html);
			assertTrue(html, lien.find());
			// The href is HTML-escaped, so "&amp;" must become "&" before the URL can be resolved.
			Dest pj = uac.calculateQuery(lien.group(1).replace("&amp;", "&"));
			// The attachment is opened externally, and its file must contain exactly "PJ".
			assertTrue(pj.toExternal);
			assertEquals("PJ", new String(Files.readAllBytes(new File(pj.url.toURI()).toPath()), StandardCharsets.UTF_8));

			final long avant = System.currentTimeMillis();
			SwingUtilities.invokeAndWait(() -> viewer[0].printToPDF());
			File pdf = null;
			for (File f : new File(System.getProperty("java.io.tmpdir"), "OBMEVO").listFiles()) {
				// Accepts PDFs written up to one second before the print started, to allow for
				// coarse file timestamps. If several match, the last one listed wins.
				if (f.getName().endsWith(".pdf") && f.lastModified() >= avant - 1000) {
					pdf = f;
				}
			}
			assertNotNull(pdf);
			String texte = new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
			assertTrue(texte, texte.contains("DURAND") && texte.contains("1500.00"));
			SwingUtilities.invokeAndWait(mw::dispose);
		} finally {
			data.setParameterValue(AuthEngineFactory.PARAM_ENGINE_CLASS_NAME, moteur);
			// Clears the system property named after ToolServiceProviderFactory, so later tests in
			// the same JVM do not see it.
			System.clearProperty(ToolServiceProviderFactory.class.getName());
			System.clearProperty("obmevo.resources.location");
		}
	}
}
