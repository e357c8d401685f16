package fr.quanenix.finances.dgfip.obmevo.importers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer;
import fr.quanenix.finances.cp.obmevo.importers.batch.ImportServiceBatchProvider;
import fr.quanenix.finances.dgfip.obmevo.common.FileInfo;
import fr.quanenix.finances.dgfip.obmevo.common.PJRef;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.EtatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.data.DataImpl;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.utils.Pair;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Un fichier de chaque type importé par le moteur dans la base MariaDB des tests : stocké, indexé,
 * retrouvé par la couche de données avec ses anomalies ; un fichier d'un autre type est refusé.
 */
public class DefaultImporterTest {

	static final String ANO = "http://projets.admisource.quanenix.fr/obmevo/namespaces#anomally";

	private static final File CONTROLS = new File("src/test/resources/controls");
	private static final File IMPORT = new File("src/test/resources/import");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Exception {
		Class.forName(MySqlDataLayer.class.getName());
		DataLayerManager.setDataImpl("mysql");
	}

	static DocumentModel document(String docId) throws Exception {
		return Loader.getDocumentsInfos(null).getDocumentById(docId);
	}

	static FileInfo importer(String docId, File file, ImportServiceProvider isp) throws Exception {
		DefaultImporter importer = DefaultImporter.newInstance(document(docId), null, null, isp);
		try {
			return importer.importDocument(file);
		} finally {
			importer.done();
		}
	}

	static FileInfo importer(String docId, File file) throws Exception {
		return importer(docId, file, new ImportServiceBatchProvider(null, null, null));
	}

	/** le document stocké dans l'état, relu par la couche ; il est aussi dans la liste de ses clés spéciales */
	static Document relire(FileInfo info, String etatId) throws Exception {
		EtatModel etat = info.getDocumentModel().getEtatById(etatId);
		String docId = info.getDocIds().get(etatId);
		assertNotNull(etatId + " : " + info.getDocIds(), docId);
		DataImpl data = DataLayerManager.getImplementation();
		assertTrue(data.getDocumentListFromSpecialKeys(etat.getImportableElement(), info.getCollectivite().key,
				info.getBudget().key, null, null, null, null).contains(docId));
		Document doc = data.getDocumentAsDom(etat, info.getCollectivite(), info.getBudget(), docId, null);
		assertNotNull(doc);
		return doc;
	}

	/** les contrôles des anomalies écrites dans le document stocké */
	static List<String> anomaliesStockees(Document doc) {
		List<String> ret = new ArrayList<String>();
		NodeList nl = doc.getElementsByTagNameNS(ANO, "Anomalie");
		for (int i = 0; i < nl.getLength(); i++) {
			ret.add(((Element) nl.item(i)).getAttribute("controle"));
		}
		return ret;
	}

	static List<String> controles(FileInfo info) {
		List<String> ret = new ArrayList<String>();
		for (Anomalie a : info.getAnomalies()) {
			ret.add(a.getControlId());
		}
		return ret;
	}

	private static String xpath(Document doc, DocumentModel dm, String path) throws Exception {
		XPath xp = FactoryProvider.getXPathFactory().newXPath();
		xp.setNamespaceContext(dm.getNamespaces());
		return xp.evaluate(path, doc);
	}

	/** paye : anomalie PAY07 gardée dans le document, noeuds marqués ano:node-id, table d'index T1 remplie */
	@Test
	public void paye() throws Exception {
		FileInfo info = importer("documentPaye", new File(CONTROLS, "paye/ko/21750001600019-2024-ETAT_PAYE-03.xhl"));
		assertTrue(info.getMessage(), info.isImported());
		assertEquals(new Pair("21750001600019", "COMMUNE TEST"), info.getCollectivite());
		assertEquals("00", info.getBudget().key);
		assertEquals(List.of("PAY07"), controles(info));

		Document doc = relire(info, "etatPaye");
		assertEquals(List.of("PAY07"), anomaliesStockees(doc));
		Element anomalie = (Element) doc.getElementsByTagNameNS(ANO, "Anomalie").item(0);
		String noeud = ((Element) anomalie.getElementsByTagNameNS(ANO, "Noeud").item(0)).getAttribute("id");
		assertEquals("1", xpath(doc, info.getDocumentModel(), "count(//*[@ano:node-id='" + noeud + "'])"));

		Connection con = ((MySqlDataLayer) DataLayerManager.getImplementation()).getConnection();
		try {
			PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM PAYE_ETATPAYE_T1 WHERE DOC_ID=? AND ANNEE=2024 AND MOIS='03'");
			ps.setString(1, info.getDocIds().get("etatPaye"));
			ResultSet rs = ps.executeQuery();
			rs.next();
			assertTrue(rs.getInt(1) > 0);
			ps.close();
		} finally {
			((MySqlDataLayer) DataLayerManager.getImplementation()).releaseConnection(con);
		}
	}

	private static final String PES_PJ = "<PES_PJ><PJ><Contenu><Fichier MIMEType=\"application/pdf\">JVBERi0xLjQ=</Fichier></Contenu>"
			+ "<IdUnique V=\"PJ0001\"/><NomPJ V=\"facture.pdf\"/><TypePJ V=\"001\"/><Description V=\"Facture\"/>"
			+ "<RefCompta><Domaine V=\"01\"/><Exercice V=\"@EXER@\"/><TypeObjet V=\"01\"/><Identifiant V=\"345\"/></RefCompta>"
			+ "</PJ></PES_PJ></PES_Aller>";

	/**
	 * PES Aller : le flux (dépense, recette et pièce justificative) est stocké dans les trois états.
	 * Les contrôles reçoivent les paramètres de la collectivité lus dans l'en-tête (COMM03B ne
	 * relève rien) et ceux de l'hôte (codProd : REC03 ne relève rien) ; COMM08 relève le nombre de
	 * pièces. Quand l'import impose la collectivité, l'en-tête n'est pas lu : COMM03B le compare aux
	 * paramètres de l'hôte.
	 */
	@Test
	public void pesAller() throws Exception {
		String exer = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		String xml = new String(Files.readAllBytes(new File(CONTROLS, "pes/pes-aller-ko.xml").toPath()), StandardCharsets.UTF_8)
				.replace("</PES_Aller>", PES_PJ).replace("@EXER@", exer);
		File f = tmp.newFile("PES_Aller.xml");
		Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		FileInfo info = importer("PES_Aller", f, new ImportServiceBatchProvider(null, null, null) {
			@Override
			public Hashtable<String, Object> getControlParameters(DocumentModel dm, Pair collectivite, Pair budget) {
				Hashtable<String, Object> ret = new Hashtable<String, Object>();
				ret.put("codProd", new String[] { "P1" });
				return ret;
			}
		});
		assertTrue(info.getMessage(), info.isImported());
		assertEquals(new Pair("101", "COMMUNE TEST"), info.getCollectivite());
		assertEquals(new Pair("01", "COMMUNE TEST"), info.getBudget());
		assertEquals(List.of("COMM08"), controles(info));
		assertEquals(Integer.valueOf(1), info.getStatuts().get("COMM08"));

		DocumentModel dm = info.getDocumentModel();
		for (String etat : List.of("PES_DepenseAller", "PES_RecetteAller", "PES_PJ")) {
			Document doc = relire(info, etat);
			assertEquals(controles(info), anomaliesStockees(doc));
		}
		assertEquals("PJ0001", xpath(relire(info, "PES_PJ"), dm, "/n:PES_Aller/n:PES_PJ/n:PJ/n:IdUnique/@V"));

		info = importer("PES_Aller", f, new ImportServiceBatchProvider(null, new Pair("102", null), null));
		assertTrue(info.getMessage(), info.isImported());
		assertTrue(controles(info).toString(), controles(info).contains("COMM03B"));
	}

	/**
	 * Le référentiel d'un état de paye (Nomenclatures, sans les bulletins) devient celui de
	 * l'employeur ; les deux pièces jointes d'un PES Aller (PES_PJ/PJ) vont dans la table PJ. Une
	 * marque propre à l'essai les distingue de celles des essais précédents.
	 */
	@Test
	public void referentielEtPiecesJointes() throws Exception {
		String marque = "M" + System.currentTimeMillis();
		File paye = tmp.newFile("paye.xhl");
		Files.write(paye.toPath(), new String(Files.readAllBytes(new File(CONTROLS, "paye/21750001600019-2024-ETAT_PAYE-03.xhl").toPath()),
				StandardCharsets.UTF_8).replace("Rubrique 11", marque).getBytes(StandardCharsets.UTF_8));
		FileInfo info = importer("documentPaye", paye);
		assertTrue(info.getMessage(), info.isImported());
		DataImpl data = DataLayerManager.getImplementation();
		Document rep = data.getRepositoryAsDom(info.getDocumentModel(), info.getCollectivite(), null, null);
		assertEquals(marque, xpath(rep, info.getDocumentModel(), "/n:DocumentPaye/n:Nomenclatures/n:NomenclatureRubriquePaye/n:Correspondance[n:Code/@V='R11']/n:Libelle/@V"));
		assertEquals("0", xpath(rep, info.getDocumentModel(), "count(//n:DonneesIndiv)"));

		byte[] pdf = "%PDF-1.4 facture".getBytes(StandardCharsets.US_ASCII);
		String pj = "<PJ><Contenu><Fichier MIMEType=\"%s\">%s</Fichier></Contenu><IdUnique V=\"%s\"/><NomPJ V=\"%s\"/></PJ>";
		String xml = new String(Files.readAllBytes(new File(CONTROLS, "pes/pes-aller.xml").toPath()), StandardCharsets.UTF_8)
				.replace("@EXER@", String.valueOf(Calendar.getInstance().get(Calendar.YEAR))).replace("</PES_Aller>", "<PES_PJ>"
						+ String.format(pj, "application/pdf", Base64.getEncoder().encodeToString(pdf), "PJ-1" + marque, "facture.pdf")
						+ String.format(pj, "text/xml", Base64.getEncoder().encodeToString("<b/>".getBytes(StandardCharsets.US_ASCII)), "PJ-2" + marque, marque + ".xml")
						+ "</PES_PJ></PES_Aller>");
		File f = tmp.newFile("PES_PJ.xml");
		Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		info = importer("PES_Aller", f);
		assertTrue(info.getMessage(), info.isImported());
		PJRef facture = data.getPjByUniqueId(info.getCollectivite(), "PJ-1" + marque, null);
		assertEquals("facture.pdf", facture.getFileName());
		assertArrayEquals(pdf, facture.getData());
		assertEquals(marque + ".xml", data.getPjByUniqueId(info.getCollectivite(), "PJ-2" + marque, null).getFileName());
		assertTrue(data.isPjAvailable(info.getCollectivite(), marque + ".xml", null));
	}

	/**
	 * PES Facture : l'écrivain du type (QuittancementWriter) enveloppe le flux dans DOC_PES_Facture
	 * et recopie la nomenclature, sans son texte, après PESFacture.
	 */
	@Test
	public void pesFacture() throws Exception {
		FileInfo info = importer("PES_Facture", new File(IMPORT, "pes-facture.xml"));
		assertTrue(info.getMessage(), info.isImported());
		assertEquals(new Pair("101", "COMMUNE TEST"), info.getCollectivite());
		assertEquals("01", info.getBudget().key);

		DocumentModel dm = info.getDocumentModel();
		Document doc = relire(info, "PESFacture");
		assertEquals("T001", xpath(doc, dm, "/n:DOC_PES_Facture/n:PESFacture/n:FactureIndiv/n:IdTiers/@V"));
		assertEquals("DUPONT & FILS", xpath(doc, dm, "/n:DOC_PES_Facture/n:PESFacture/n:FactureIndiv/n:NomTiers/@V"));
		assertEquals("EAU", xpath(doc, dm, "/n:DOC_PES_Facture/n:PESFacture/following-sibling::n:Nomenclatures/n:Produit/@Code"));
		assertEquals("0", xpath(doc, dm, "count(/n:DOC_PES_Facture/n:PESFacture/n:Nomenclatures)"));
		assertEquals("", xpath(doc, dm, "string(//n:Produit)"));
	}

	/**
	 * états de frais : sans service acheteur dans le fichier, il est refusé, sauf si l'import impose
	 * la collectivité ; l'anomalie CTL-M032 est gardée et retrouve sa facture.
	 */
	@Test
	public void etatsFrais() throws Exception {
		File f = new File(CONTROLS, "chorus/ko/etat-frais.xml");
		FileInfo refus = importer("EtatsFrais", f);
		assertEquals("etat-frais.xml : la collectivité du document est absente", refus.getMessage());

		FileInfo info = importer("EtatsFrais", f, new ImportServiceBatchProvider(null, new Pair("SRV01", "Service test"), null));
		assertTrue(info.getMessage(), info.isImported());
		assertEquals("00", info.getBudget().key);
		assertEquals(List.of("CTL-M032"), controles(info));
		Document doc = relire(info, "EtatFrais");
		assertEquals(List.of("CTL-M032"), anomaliesStockees(doc));
		String chemin = ((Element) doc.getElementsByTagNameNS(ANO, "Anomalie").item(0)).getAttribute("chemin");
		assertEquals("1", xpath(doc, info.getDocumentModel(), "count(//inv:Invoice[" + chemin + "])"));
	}

	/** FEN0052A : le fichier texte est converti en XML (txt2xml:LineTxt) avant les contrôles ; M165 relève le type de tiers */
	@Test
	public void facturesSansEngagementTiers() throws Exception {
		FileInfo info = importer("FEN0052A", new File(IMPORT, "FEN0052A.txt"));
		assertTrue(info.getMessage(), info.isImported());
		assertEquals("1000", info.getCollectivite().key);
		assertEquals(List.of("CTL-M165"), controles(info));

		DocumentModel dm = info.getDocumentModel();
		Document doc = relire(info, "FEN0052A");
		assertEquals("F0001", xpath(doc, dm, "/n:FEN0052A/n:FACTURE/n:ENTETE/n:NUM_FACT"));
		assertEquals("2", xpath(doc, dm, "/n:FEN0052A/n:FACTURE/n:LIGNE_POSTE/@txt2xml:LineTxt"));
		assertEquals(List.of("CTL-M165"), anomaliesStockees(doc));
	}

	/**
	 * manifeste : l'importeur du type (ManifesteImporter) l'enveloppe dans manifeste-info sans ses
	 * éléments conformite (même avec du texte) ; la collectivité est celle du manifeste.
	 */
	@Test
	public void manifeste() throws Exception {
		FileInfo info = importer("manifeste", new File(IMPORT, "manifeste.xml"));
		assertTrue(info.getMessage(), info.isImported());
		assertEquals(new Pair("21750001600019", "COMMUNE TEST"), info.getCollectivite());
		Document doc = relire(info, "manifeste");
		DocumentModel dm = info.getDocumentModel();
		assertEquals("manifeste.xml", xpath(doc, dm, "/manifeste-info/manifeste-file/@name"));
		assertEquals("2", xpath(doc, dm, "count(/manifeste-info/manifeste-file/manifeste/fichier)"));
		assertEquals("0", xpath(doc, dm, "count(//conformite | //detail)"));
		assertFalse(info.getFile().exists());
	}

	/** un état de paye donné comme PES Aller est refusé avec un message ; rien n'est stocké */
	@Test
	public void mauvaisType() throws Exception {
		FileInfo info = importer("PES_Aller", new File(CONTROLS, "paye/21750001600019-2024-ETAT_PAYE-03.xhl"));
		assertFalse(info.isImported());
		assertEquals("21750001600019-2024-ETAT_PAYE-03.xhl : ce n'est pas un document PES Aller : aucun élément importable",
				info.getMessage());

		info = importer("documentPaye", new File(IMPORT, "FEN0052A.txt"));
		assertFalse(info.isImported());
		assertTrue(info.getMessage(), info.getMessage().startsWith("FEN0052A.txt : ce n'est pas un fichier XML lisible"));
	}
}
