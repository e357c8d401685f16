/*
 * Runs UpdateUtil against a local update server that serves a directory of components, with the
 * list of installed components kept as an XML file in a temporary folder. Each test first starts
 * the server through demarre, then writes the installed list with installe, then builds UpdateUtil
 * from the properties that demarre returned. The method stop calls serveur.stop() after each test,
 * so every test must call demarre first. The first test checks what is offered, and what install
 * writes to disk and to the installed list. The second test checks that a file whose MD5 digest
 * does not match stops the install, leaving no file and no version recorded.
 */
package fr.quanenix.finances.cp.obmevo.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.quanenix.finances.cp.obmevo.updater.installed.InstalledModel;
import fr.quanenix.finances.cp.obmevo.updater.profils.ComponentModel;
import fr.quanenix.finances.cp.obmevo.updater.profils.ProfilModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.update.UpdateServerStandIn;

/**
 * Mises à jour des composants installés, contre le serveur des mises à jour (stand-in) : ce qui
 * est proposé, puis installé (fichiers, retraits, versions notées) ; un fichier altéré est refusé.
 */
public class UpdateUtilTest {

	/**
	 * A new folder for each test holds installed.xml, and the assertions find the installed
	 * components' files under this same root.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by demarre and stopped after each test.
	 */
	private UpdateServerStandIn serveur;

	@After
	public void stop() {
		serveur.stop();
	}

	/** le serveur sur ce dossier, et les propriétés de l'application */
	private Properties demarre(String dossier) throws Exception {
		// Port 0 lets the server pick a free port, and composant reads the actual address through
		// getBaseUrl.
		serveur = new UpdateServerStandIn(0, new File(dossier));
		Properties p = new Properties();
		// The installed list lives in the test's own temporary folder, so each test sees no list
		// except the one that installe writes.
		p.setProperty("obmevo.installed.filename", new File(tmp.getRoot(), "installed.xml").getPath());
		p.setProperty("obmevo.maj.config", "production");
		return p;
	}

	private static void installe(Properties p, ComponentModel... composants) throws Exception {
		// Only components are written, and the profile list stays empty.
		new InstalledModel(new ArrayList<ComponentModel>(Arrays.asList(composants)), new ArrayList<ProfilModel>())
				.saveInstalledModel(p.getProperty("obmevo.installed.filename"));
	}

	private ComponentModel composant(String nom, String version) {
		// Each component points to /composants/<name> on the running server, so composant can only
		// be called after demarre.
		return new ComponentModel(serveur.getBaseUrl() + "/composants/" + nom, version, nom, true);
	}

	/** noyau plus ancien : à mettre à jour ; paye choisi mais pas installé : à installer ; pes à jour : rien. */
	@Test
	public void proposeEtInstalle() throws Exception {
		Properties p = demarre("stubs/update-server");
		// On the server, noyau is newer than 03-03-01, and paye has no version because it is
		// chosen but not yet installed. The version of pes matches the server's version.
		installe(p, composant("noyau", "03-03-01"), composant("paye", null), composant("pes", "01-00-00"));
		// The server's noyau does not include this file, and the test expects install to delete
		// it.
		File ancien = new File(tmp.getRoot(), "noyau/ancien.txt");
		ancien.getParentFile().mkdirs();
		Files.write(ancien.toPath(), new byte[] { 1 });

		UpdateUtil uu = new UpdateUtil(p);
		// The list to add holds the update of noyau and the new paye, but not the up-to-date pes.
		// The comparison with null versions passes because this equality ignores the version: the
		// assertion after next reads 03-03-02 from the same noyau element.
		assertEquals(Arrays.asList(composant("noyau", null), composant("paye", null)), new ArrayList<ComponentModel>(uu.getComponentsToAdd()));
		assertEquals(Arrays.asList(composant("noyau", null)), new ArrayList<ComponentModel>(uu.getComponentsToBeUpdated()));
		// The offered version is the server's version, not the installed one.
		assertEquals("03-03-02", uu.getComponentsToBeUpdated().iterator().next().getVersion());

		uu.install();
		assertEquals("Noyau 03-03-02\n", new String(Files.readAllBytes(new File(tmp.getRoot(), "noyau/lisezmoi.txt").toPath()), "UTF-8"));
		assertTrue(new File(tmp.getRoot(), "config/lisezmoi-paye.txt").isFile());
		assertFalse(ancien.exists());
		InstalledModel im = InstalledModel.readFromFile(p.getProperty("obmevo.installed.filename"));
		// After install, the installed list records noyau at the server's version.
		assertEquals("03-03-02", im.getComponents().get(0).getVersion());
		assertEquals("01-00-00", im.getComponents().get(1).getVersion());
		// A new UpdateUtil reads the rewritten list and finds nothing left to add.
		assertTrue(new UpdateUtil(p).getComponentsToAdd().isEmpty());
	}

	/** un fichier dont l'empreinte MD5 ne correspond pas n'est pas installé */
	@Test
	public void fichierAltereRefuse() throws Exception {
		// Served from a resource folder that holds a file whose content does not match its MD5
		// digest.
		Properties p = demarre("src/test/resources/update-server-altere");
		installe(p, composant("altere", null));
		UpdateUtil uu = new UpdateUtil(p);
		try {
			uu.install();
			fail();
		} catch (IOException ioEx) {
			// The refusal comes as an IOException whose message starts with fichier altéré.
			assertTrue(ioEx.getMessage().startsWith("fichier altéré"));
		}
		assertFalse(new File(tmp.getRoot(), "lisezmoi.txt").exists());
		// The failed install leaves the component's version null in the installed list.
		assertEquals(null, InstalledModel.readFromFile(p.getProperty("obmevo.installed.filename")).getComponents().get(0).getVersion());
	}
}
