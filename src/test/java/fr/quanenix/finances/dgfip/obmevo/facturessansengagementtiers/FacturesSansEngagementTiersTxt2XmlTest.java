package fr.quanenix.finances.dgfip.obmevo.facturessansengagementtiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;
import fr.quanenix.finances.dgfip.utils.xml.NamespaceContextImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.xml.xpath.XPath;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Conversion d'un fichier plat FEN0052A en XML : une FACTURE par ligne E, les lignes suivantes
 * dedans ; le XML reste bien formé quand le fichier ne commence pas par une ligne E ou n'en a pas.
 */
public class FacturesSansEngagementTiersTxt2XmlTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File sortie;

	@After
	public void effacer() {
		if (sortie != null) {
			sortie.delete();
		}
	}

	/** les lignes E et P du fichier de test de l'import */
	private static List<String> lignes() throws Exception {
		return Files.readAllLines(new File("src/test/resources/import/FEN0052A.txt").toPath(), StandardCharsets.UTF_8);
	}

	private File convertir(File dir, String... lignes) throws Exception {
		File f = new File(dir, "FEN0052A-" + lignes.length + ".txt");
		Files.write(f.toPath(), String.join("\n", lignes).getBytes(StandardCharsets.UTF_8));
		sortie = new FacturesSansEngagementTiersTxt2Xml().transform(f);
		return sortie;
	}

	private static String xpath(File f, String path) throws Exception {
		Document doc = FactoryProvider.getDocumentBuilderFactory().newDocumentBuilder().parse(f);
		NamespaceContextImpl nc = new NamespaceContextImpl();
		nc.addMapping("n", "FEN0052A");
		nc.addMapping("txt2xml", "http://www.obmevo.org/namespaces#txt2xml");
		XPath xp = FactoryProvider.getXPathFactory().newXPath();
		xp.setNamespaceContext(nc);
		return xp.evaluate(path, doc);
	}

	/** une ligne L puis une ligne vide avant la première ligne E ; deux lignes E font deux FACTURE */
	@Test
	public void facturesParLigneE() throws Exception {
		String e = lignes().get(0);
		String p = lignes().get(1);
		File xml = convertir(tmp.getRoot(), "L ignorée", "", e, p, e.replace("F0001", "F0002"), p);
		assertEquals("2", xpath(xml, "count(/n:FEN0052A/n:FACTURE)"));
		assertEquals("3", xpath(xml, "/n:FEN0052A/n:FACTURE[1]/n:ENTETE/@txt2xml:LineTxt"));
		assertEquals("1000", xpath(xml, "/n:FEN0052A/n:FACTURE[1]/n:ENTETE/n:COMP_CODE"));
		assertEquals("F0002", xpath(xml, "/n:FEN0052A/n:FACTURE[2]/n:ENTETE/n:NUM_FACT"));
		assertEquals("6", xpath(xml, "/n:FEN0052A/n:FACTURE[2]/n:LIGNE_POSTE/@txt2xml:LineTxt"));
		assertEquals("X", xpath(xml, "/n:FEN0052A/n:FACTURE[2]/n:LIGNE_POSTE/n:TYPE_TIERS"));
	}

	/** sans ligne E, les lignes sont sous la racine, sans FACTURE */
	@Test
	public void sansLigneE() throws Exception {
		File xml = convertir(tmp.getRoot(), lignes().get(1));
		assertEquals("0", xpath(xml, "count(//n:FACTURE)"));
		assertEquals("001", xpath(xml, "/n:FEN0052A/n:LIGNE_POSTE/n:POSTE"));
	}

	/** un fichier du répertoire temporaire n'est pas écrasé par sa conversion */
	@Test
	public void fichierDuRepertoireTemporaire() throws Exception {
		File dir = new File(System.getProperty("java.io.tmpdir"));
		File xml = convertir(dir, lignes().toArray(new String[0]));
		File txt = new File(dir, "FEN0052A-2.txt");
		try {
			assertNotEquals(txt, xml);
			assertEquals(lignes(), Files.readAllLines(txt.toPath(), StandardCharsets.UTF_8));
			assertEquals("F0001", xpath(xml, "/n:FEN0052A/n:FACTURE/n:ENTETE/n:NUM_FACT"));
		} finally {
			txt.delete();
		}
	}

	/** deux fichiers de même nom (deux archives importées à la fois) ont chacun leur XML */
	@Test
	public void deuxFichiersDeMemeNom() throws Exception {
		File a = convertir(tmp.newFolder("a"), lignes().toArray(new String[0]));
		try {
			File b = convertir(tmp.newFolder("b"), lignes().get(0).replace("1000", "2000"), lignes().get(1));
			assertEquals("1000", xpath(a, "/n:FEN0052A/n:FACTURE/n:ENTETE/n:COMP_CODE"));
			assertEquals("2000", xpath(b, "/n:FEN0052A/n:FACTURE/n:ENTETE/n:COMP_CODE"));
		} finally {
			a.delete();
		}
	}

	/** un fichier déjà en XML est rendu tel quel */
	@Test
	public void dejaXml() throws Exception {
		File f = new File("src/test/resources/controls/fen/FEN0052A.xml");
		assertSame(f, new FacturesSansEngagementTiersTxt2Xml().transform(f));
	}
}
