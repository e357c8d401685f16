/*
 * Builds a tools directory by compiling four small tool sources into a jar, then checks two
 * things. findTools must keep only the concrete tools carrying a MenuTitle annotation, from either
 * package. A full start of the main window must load that jar, run the chosen tool inside the
 * application, write a help index whose links resolve to shipped resources, and save a checked
 * profile to installed.xml. The window is started with MoteurSansLogin as the authentication
 * engine. The engine setting, the update server and the system properties are all restored in
 * finally.
 */
package fr.quanenix.finances.cp.obmevo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fr.quanenix.finances.cp.obmevo.common.listeners.StartListener;
import fr.quanenix.finances.cp.obmevo.ui.admin.PnlProfils;
import fr.quanenix.finances.cp.obmevo.updater.installed.InstalledModel;
import fr.quanenix.finances.cp.utils.PropertiesExpansion;
import fr.quanenix.finances.dgfip.obmevo.auth.AuthEngine;
import fr.quanenix.finances.dgfip.obmevo.auth.AuthEngineFactory;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.data.DataImpl;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.tools.AbstractTool;
import fr.quanenix.finances.dgfip.obmevo.tools.ToolServiceProviderFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.Assume;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.update.UpdateServerStandIn;

/**
 * Poste de travail : les outils trouvés dans les jars des répertoires d'outils ; le démarrage
 * jusqu'à la fenêtre et ses menus (outil lancé, index de l'aide, abonnements enregistrés), sous un
 * écran (Xvfb) et avec MariaDB.
 */
public class MainWindowTest {

	/**
	 * Shared temporary folder, removed after the class; every call to repertoireOutils() creates
	 * fresh folders in it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** moteur d'essai : pas de login, tous les droits */
	public static class MoteurSansLogin implements AuthEngine {
		/**
		 * With no login or password required, startup needs no dialog.
		 */
		public boolean isLoginRequired() {
			return false;
		}

		public boolean isPasswordRequired() {
			return false;
		}

		/**
		 * Ignores both arguments and always returns user "essai"; HtmlViewerTest uses this engine
		 * too.
		 */
		public ObmevoUser createUser(String login, String password) {
			return new ObmevoUser.SimpleObmevoUserImpl("essai", "Utilisateur d'essai", true, null, true, null, true, null);
		}
	}

	/**
	 * Pairs of a simple class name and a source body. OutilEssai reports through system properties
	 * whether it got a parent frame and whether it runs inside the application. AncienOutil uses
	 * the annotation and base class of the other package. SansTitre has no annotation, and
	 * Abstrait is abstract.
	 */
	private static final String[][] SOURCES = {
			{ "OutilEssai", "@fr.quanenix.finances.dgfip.obmevo.tools.MenuTitle(\"Outil d'essai\") public class OutilEssai extends fr.quanenix.finances.dgfip.obmevo.tools.AbstractTool {"
					+ " public void setParentWindow(javax.swing.JFrame f) { System.setProperty(\"essai.parent\", String.valueOf(f != null)); }"
					+ " public void run() { System.setProperty(\"essai.dansObmevo\", String.valueOf(isInObmevo())); } }" },
			{ "AncienOutil", "@fr.quanenix.finances.cp.obmevo.tools.MenuTitle(\"Ancien outil\") public class AncienOutil extends fr.quanenix.finances.cp.obmevo.tools.AbstractTool {"
					+ " public void setParentWindow(javax.swing.JFrame f) { } public void run() { } }" },
			{ "SansTitre", "public class SansTitre extends fr.quanenix.finances.dgfip.obmevo.tools.AbstractTool {"
					+ " public void setParentWindow(javax.swing.JFrame f) { } public void run() { } }" },
			{ "Abstrait", "@fr.quanenix.finances.dgfip.obmevo.tools.MenuTitle(\"Abstrait\") public abstract class Abstrait extends fr.quanenix.finances.dgfip.obmevo.tools.AbstractTool { }" } };

	/** un répertoire d'outils : outils/essai/outils-essai.jar, compilé ici */
	private static File repertoireOutils() throws Exception {
		// Compiles against the location of the jar or folder holding AbstractTool, so both
		// annotations and both base classes can be found.
		File src = tmp.newFolder();
		List<String> args = new ArrayList<String>(Arrays.asList("-d", src.getPath(), "-cp",
				new File(AbstractTool.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()));
		for (String[] s : SOURCES) {
			File f = new File(src, s[0] + ".java");
			// Adds "package essai; " so each class is compiled to essai/<name>.class.
			Files.write(f.toPath(), ("package essai; " + s[1]).getBytes(StandardCharsets.UTF_8));
			args.add(f.getPath());
		}
		// The system compiler returns 0 on success. It is only available when the tests run on a
		// JDK.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		File dir = tmp.newFolder();
		// The jar goes one level down, in essai/, so finding it depends on the tools directory
		// being searched below its top level.
		new File(dir, "essai").mkdir();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "essai/outils-essai.jar")))) {
			for (String[] s : SOURCES) {
				// Entry names follow the package path, which is how the classes are found by name
				// in the jar.
				jar.putNextEntry(new ZipEntry("essai/" + s[0] + ".class"));
				jar.write(Files.readAllBytes(new File(src, "essai/" + s[0] + ".class").toPath()));
			}
		}
		return dir;
	}

	/** Les outils concrets marqués MenuTitle (des deux noms), par libellé ; les autres classes sont ignorées. */
	@Test
	public void outilsDesJars() throws Exception {
		File dir = repertoireOutils();
		PropertiesExpansion pe = new PropertiesExpansion();
		pe.setProperty("outils", dir.getPath());
		// A comma-separated list: "${outils}" is expanded through pe, and the second entry does
		// not exist and must not stop the search.
		Map<String, Class<?>> tools = MainWindow.findTools("${outils}, " + new File(tmp.getRoot(), "absent"), pe);
		// Only the two concrete annotated tools remain, keyed by menu label in alphabetical order.
		assertEquals(Arrays.asList("Ancien outil", "Outil d'essai"), new ArrayList<String>(tools.keySet()));
		assertEquals("essai.OutilEssai", tools.get("Outil d'essai").getName());
	}

	/**
	 * Démarrage jusqu'à la fenêtre prête ; l'outil du menu Outils se lance dans l'application ;
	 * l'index de l'aide liste les documents ; un abonnement coché est enregistré.
	 */
	@Test
	public void demarrageJusquALaFenetre() throws Exception {
		Assume.assumeFalse("pas d'écran", GraphicsEnvironment.isHeadless());
		Class.forName("fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer");
		DataLayerManager.setDataImpl("mysql");
		DataImpl data = DataLayerManager.getImplementation();
		String moteur = data.getParameterValue(AuthEngineFactory.PARAM_ENGINE_CLASS_NAME);
		data.setParameterValue(AuthEngineFactory.PARAM_ENGINE_CLASS_NAME, MoteurSansLogin.class.getName());
		UpdateServerStandIn serveur = new UpdateServerStandIn(0, new File("stubs/update-server"));
		try {
			File installed = new File(tmp.getRoot(), "installed.xml");
			File props = tmp.newFile("obmevo.properties");
			// Written as ISO-8859-1, the encoding used by java.util.Properties files. The profile
			// source points to the update server started above.
			Files.write(props.toPath(), ("obmevo.installed.filename=" + installed.getPath() + "\nobmevo.maj.config=production\n"
					+ "obmevo.profils.source=" + serveur.getBaseUrl() + "/profils/profils.xml\n" + "obmevo.tools.directory="
					+ repertoireOutils().getPath() + "\n").getBytes(StandardCharsets.ISO_8859_1));
			System.setProperty("obmevo.resources.location", tmp.newFolder().getPath());
			// pas counts pushProgress calls and fin counts completeProgress calls, so the test can
			// check the progress reported during startup.
			final AtomicInteger pas = new AtomicInteger();
			final AtomicInteger fin = new AtomicInteger();
			final StartListener sl = new StartListener() {
				public void notifyMessage(String msg) {
				}

				public void notifyProgress(int progress) {
				}

				public void pushProgress() {
					pas.incrementAndGet();
				}

				public void completeProgress() {
					fin.incrementAndGet();
				}
			};
			// invokeLater rather than invokeAndWait: startup runs on the event thread while this
			// thread polls up to 600 times every 100 ms, so for about 60 seconds, until the window
			// is visible.
			SwingUtilities.invokeLater(() -> new MainWindow("OBMEVO", sl, new String[] { props.getPath() }));
			for (int i = 0; i < 600 && (MainWindow.getInstance() == null || !MainWindow.getInstance().isVisible()); i++) {
				Thread.sleep(100);
			}
			final MainWindow mw = MainWindow.getInstance();
			assertTrue(mw.isVisible());
			// Startup must report at least four steps and finish exactly once.
			assertTrue(pas.get() >= 4);
			assertEquals(1, fin.get());
			assertEquals("essai", mw.getConnectedUser().getId());
			assertNotNull(mw.getDocModels().getDocumentById("documentPaye"));

			JMenuBar bar = mw.getJMenuBar();
			// Aide must be the last menu and Administration the one before it.
			assertEquals("Aide", bar.getMenu(bar.getMenuCount() - 1).getText());
			assertEquals("Administration", bar.getMenu(bar.getMenuCount() - 2).getText());
			JMenu outils = menu(bar, "Outils");
			for (int i = 0; i < outils.getItemCount(); i++) {
				final JMenuItem item = outils.getItem(i);
				if ("Outil d'essai".equals(item.getText())) {
					// The click runs on the event thread. The properties read next show that the
					// tool got a non-null parent frame and saw itself running inside the
					// application.
					SwingUtilities.invokeAndWait(item::doClick);
				}
			}
			assertEquals("true", System.getProperty("essai.parent"));
			assertEquals("true", System.getProperty("essai.dansObmevo"));

			String index = new String(Files.readAllBytes(mw.writeHelpIndex().toPath()), StandardCharsets.UTF_8);
			assertTrue(index.contains("<a href=\"documentPaye.html\">"));
			// les pages et le logo que l'index désigne sont livrés (ressources/help, ressources/images)
			Matcher lien = Pattern.compile("(?:href|src)=\"([^\"]+)\"").matcher(index);
			while (lien.find()) {
				// Links are resolved against /ressources/help/, so "../images/x" is checked as
				// /ressources/images/x on the classpath.
				String chemin = URI.create("/ressources/help/").resolve(lien.group(1)).getPath();
				assertNotNull(chemin, getClass().getResource(chemin));
			}

			final PnlProfils[] pnl = new PnlProfils[1];
			// The panel is built and edited on the event thread. The row labelled "Documents de
			// paye" in column 1 gets its column 0 box checked before the save.
			SwingUtilities.invokeAndWait(() -> {
				pnl[0] = new PnlProfils(mw.getEnvProperties());
				JTable table = table(pnl[0]);
				for (int row = 0; row < table.getRowCount(); row++) {
					if ("Documents de paye".equals(table.getValueAt(row, 1))) {
						table.setValueAt(Boolean.TRUE, row, 0);
					}
				}
				pnl[0].saveConfiguration();
			});
			InstalledModel im = InstalledModel.readFromFile(installed.getPath());
			// The saved file must list profile "paye" first, with its component served from the
			// update server.
			assertEquals("paye", im.getProfils().get(0).getId());
			assertEquals(serveur.getBaseUrl() + "/composants/paye", im.getComponents().get(0).getUri());
			SwingUtilities.invokeAndWait(mw::dispose);
		} finally {
			// Runs even when an assertion fails, so the server is stopped and the shared engine
			// setting is put back.
			serveur.stop();
			data.setParameterValue(AuthEngineFactory.PARAM_ENGINE_CLASS_NAME, moteur);
			System.clearProperty(ToolServiceProviderFactory.class.getName());
			System.clearProperty("obmevo.resources.location");
		}
	}

	/**
	 * Returns the first menu with that exact text, and fails the test if there is none.
	 */
	private static JMenu menu(JMenuBar bar, String text) {
		for (int i = 0; i < bar.getMenuCount(); i++) {
			if (text.equals(bar.getMenu(i).getText())) {
				return bar.getMenu(i);
			}
		}
		throw new AssertionError("menu absent : " + text);
	}

	/**
	 * Depth-first search that returns the first JTable found, or null. A JTable is tested before
	 * being treated as a container, so its own children are never searched.
	 */
	private static JTable table(Container c) {
		for (Component child : c.getComponents()) {
			JTable t = child instanceof JTable ? (JTable) child : child instanceof Container ? table((Container) child) : null;
			if (t != null) {
				return t;
			}
		}
		return null;
	}
}
