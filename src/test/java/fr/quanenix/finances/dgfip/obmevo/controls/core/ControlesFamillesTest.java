package fr.quanenix.finances.dgfip.obmevo.controls.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fr.quanenix.finances.dgfip.obmevo.common.config.ControlModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

/**
 * Chaque famille de contrôles, menée par le moteur avec les définitions livrées : un fichier sain
 * ne donne aucune anomalie, un fichier qui porte une faute connue donne cette anomalie.
 */
public class ControlesFamillesTest {

	private static final File DIR = new File("src/test/resources/controls");

	private static ControlsEngine lancer(String docId, File file, Hashtable<String, Object> params) throws Exception {
		ControlsEngine engine = new ControlsEngine(document(docId), params);
		engine.run(file);
		return engine;
	}

	private static DocumentModel document(String docId) throws Exception {
		DocumentModel dm = Loader.getDocumentsInfos(null).getDocumentById(docId);
		assertNotNull(docId, dm);
		return dm;
	}

	/** "CONTROLE MESSAGE" de chaque anomalie */
	private static List<String> anomalies(ControlsEngine engine) {
		List<String> ret = new ArrayList<String>();
		for (Anomalie ano : engine.getAnomalies()) {
			ret.add(ano.getControlId() + (ano.getIdMessage() == null ? "" : " " + ano.getIdMessage()));
		}
		return ret;
	}

	@Test
	public void paye() throws Exception {
		String nom = "21750001600019-2024-ETAT_PAYE-03.xhl";
		assertEquals(new ArrayList<String>(), anomalies(lancer("documentPaye", new File(DIR, "paye/" + nom), null)));

		ControlsEngine ko = lancer("documentPaye", new File(DIR, "paye/ko/" + nom), null);
		assertEquals(List.of("PAY07"), anomalies(ko));
		Anomalie ano = ko.getAnomalies().get(0);
		assertTrue(ano.getMessage(), ano.getMessage().contains("30004 / 00822 / 00010001234 / 91"));
		assertEquals("@added:primary-key='2024-03-M001'", ano.getxPath());
		assertEquals(4, ano.getNodes().size());
		assertNotNull(ano.getNodes().get(0).getNodeId());

		// sous un autre nom, PAY17 désigne le DocumentPaye
		ControlsEngine renomme = new ControlsEngine(document("documentPaye"), null);
		renomme.run(new ByteArrayInputStream(Files.readAllBytes(new File(DIR, "paye/" + nom).toPath())), "paye.xhl");
		assertEquals(List.of("PAY17"), anomalies(renomme));
		String node = renomme.getAnomalies().get(0).getNodes().get(0).getNodeId();
		assertTrue(node, node != null && node.length() > 0);
	}

	/**
	 * le fichier de test, avec l'exercice de l'année en cours (COMM05 la demande) et chaque couple de
	 * remplacer (texte cherché, texte mis à la place)
	 */
	private static ControlsEngine modifie(String docId, String fichier, Hashtable<String, Object> params, String... remplacer) throws Exception {
		String exer = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		String xml = new String(Files.readAllBytes(new File(DIR, fichier).toPath()), StandardCharsets.UTF_8)
				.replace("@EXER@", exer);
		for (int i = 0; i < remplacer.length; i += 2) {
			xml = xml.replace(remplacer[i], remplacer[i + 1]);
		}
		ControlsEngine engine = new ControlsEngine(document(docId), params);
		engine.run(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new File(fichier).getName());
		return engine;
	}

	/** un échelon sans V manque (PAY08) ; un code budget sans V n'arrête pas la lecture (PAY02) */
	@Test
	public void payeValeursAbsentes() throws Exception {
		ControlsEngine engine = modifie("documentPaye", "paye/21750001600019-2024-ETAT_PAYE-03.xhl", null,
				"<Echelon V=\"03\"/>", "<Echelon/>", "<CodeBudget V=\"00\"/><Nature V=\"6410\"/>", "<CodeBudget/><Nature V=\"6410\"/>");
		assertEquals(List.of("PAY08"), anomalies(engine));
	}

	/** le flux PES de test */
	private static ControlsEngine pes(String fichier, String... remplacer) throws Exception {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("idPost", "075000");
		params.put("idColl", "21750001600019");
		params.put("codCol", "101");
		params.put("codBud", "01");
		params.put("codProd", new String[] { "P1" });
		return modifie("PES_Aller", "pes/" + fichier, params, remplacer);
	}

	@Test
	public void pesAller() throws Exception {
		ControlsEngine ok = pes("pes-aller.xml");
		assertEquals(new ArrayList<String>(), anomalies(ok));
		// un statut par contrôle PES ; ceux de complétude disent si leur cas a été rencontré
		for (ControlModel cm : document("PES_Aller").getControls()) {
			assertNotNull(cm.getId(), ok.getStatuts().get(cm.getId()));
		}
		assertEquals(Integer.valueOf(0), ok.getStatuts().get("COMP16"));
		assertEquals(Integer.valueOf(2), ok.getStatuts().get("COMP13"));
		assertEquals(Integer.valueOf(0), ok.getStatuts().get("COMM08"));

		ControlsEngine ko = pes("pes-aller-ko.xml");
		assertEquals(List.of("COMM08 MCOM25"), anomalies(ko));
		Anomalie ano = ko.getAnomalies().get(0);
		assertEquals("Nombre de pièces incohérent.", ano.getMessage());
		assertEquals("PES_DepenseAller", ano.getEtatID());
		assertEquals(Integer.valueOf(1), ko.getStatuts().get("COMM08"));
	}

	/** COMM12 : la pièce de dépense porte une opération inconnue, la pièce de recette qui suit est saine */
	@Test
	public void statutComm12ResteEnAnomalie() throws Exception {
		ControlsEngine ko = pes("pes-aller.xml", "<Nature V=\"6068\"/>", "<Nature V=\"6068\"/><Operation V=\"999\"/>");
		assertTrue(anomalies(ko).toString(), anomalies(ko).contains("COMM12 MCOM42"));
		assertEquals(Integer.valueOf(1), ko.getStatuts().get("COMM12"));
	}

	/** COMM02 : dans un flux de pièces jointes seules, le caractère interdit de l'en-tête est relevé */
	@Test
	public void comm02EnTeteSansBordereau() throws Exception {
		ControlsEngine ko = pes("pes-aller.xml", "COMMUNE TEST", "COMMUNE $TEST", "<PES_DepenseAller>",
				"<PES_PJ><PJ><IdUnique V=\"PJ1\"/></PJ></PES_PJ><!--", "</PES_RecetteAller>", "-->");
		assertTrue(anomalies(ko).toString(), anomalies(ko).contains("COMM02 MCOM03"));
	}

	/** COMP15 demande IdRoile à "O" sur la pièce ; COMP60 une Signature non vide */
	@Test
	public void completudeLitLaRubriqueExigee() throws Exception {
		String[] piece = { "<TypBord V=\"01\"/>\n        <NbrPce V=\"1\"/>\n        <MtCumulAnnuel V=\"500.00\"/>",
				"<TypBord V=\"03\"/><NbrPce V=\"1\"/><MtCumulAnnuel V=\"500.00\"/>", "<TypPce V=\"01\"/>\n          <NatPce V=\"01\"/>",
				"<TypPce V=\"12\"/><NatPce V=\"01\"/><IdRoile V=\"N\"/>" };
		assertEquals(Integer.valueOf(2), pes("pes-aller.xml", piece).getStatuts().get("COMP15"));
		piece[3] = piece[3].replace("\"N\"", "\"O\"");
		assertEquals(Integer.valueOf(0), pes("pes-aller.xml", piece).getStatuts().get("COMP15"));

		assertEquals(Integer.valueOf(2), pes("pes-aller.xml", "</PES_Aller>", "<Signature/></PES_Aller>").getStatuts().get("COMP60"));
		assertEquals(Integer.valueOf(0), pes("pes-aller.xml", "</PES_Aller>", "<Signature><SignedInfo/></Signature></PES_Aller>").getStatuts().get("COMP60"));
	}

	/** le fichier sain ne donne rien ; le fichier fautif (même nom, sous ko/) donne les anomalies attendues */
	private static List<Anomalie> famille(String docId, String fichier, String... attendues) throws Exception {
		assertEquals(new ArrayList<String>(), anomalies(lancer(docId, new File(DIR, fichier), null)));
		File ko = new File(new File(DIR, fichier).getParentFile(), "ko/" + new File(fichier).getName());
		ControlsEngine engine = lancer(docId, ko, null);
		assertEquals(List.of(attendues), anomalies(engine));
		return engine.getAnomalies();
	}

	/** les chemins de M063, M064, M066, M069 et M070 se terminent par '/' : une facture complète passe */
	@Test
	public void etatsFraisChorus() throws Exception {
		Anomalie ano = famille("EtatsFrais", "chorus/etat-frais.xml", "CTL-M032").get(0);
		assertTrue(ano.getMessage(), ano.getMessage().contains("K9") && ano.getMessage().contains("InvoiceTypeCode doit valoir K1, K2 ou K3"));
		assertTrue(ano.getxPath(), ano.getxPath().startsWith("@ano:unique-id='") && !ano.getxPath().contains("null"));
	}

	/** un identifiant de facture qui porte '$' passe tel quel dans le message de CTL-M032 */
	@Test
	public void etatsFraisIdentifiantDollar() throws Exception {
		ControlsEngine engine = modifie("EtatsFrais", "chorus/ko/etat-frais.xml", null, "<cbc:ID>EF0001</cbc:ID>", "<cbc:ID>EF$1</cbc:ID>");
		assertEquals(List.of("CTL-M032"), anomalies(engine));
		String msg = engine.getAnomalies().get(0).getMessage();
		assertTrue(msg, msg.contains("Facture EF$1 :"));
	}

	/**
	 * une seconde facture, sans TypeTiers ni Person, suit la facture ZCPD : M072 et M073 ne lui
	 * reprochent rien ; sa ligne sans devise est relevée par M101
	 */
	@Test
	public void etatsFraisSecondeFacture() throws Exception {
		String xml = new String(Files.readAllBytes(new File(DIR, "chorus/etat-frais.xml").toPath()), StandardCharsets.UTF_8);
		String seconde = xml.substring(xml.indexOf("<Invoice "), xml.indexOf("</EtatsFrais>")).replace("EF0001", "EF0002")
				.replace("<TypeTiers>ZCPD</TypeTiers>", "").replaceAll("(?s)<cac:Person>.*</cac:Person>", "")
				.replace("<cbc:ID>1</cbc:ID>\n\t\t\t<cbc:LineExtensionAmount currencyID=\"EUR\">", "<cbc:ID>1</cbc:ID><cbc:LineExtensionAmount>");
		assertEquals(List.of("CTL-M101"), anomalies(modifie("EtatsFrais", "chorus/etat-frais.xml", null, "</EtatsFrais>", seconde + "</EtatsFrais>")));
		// sans AddressLine, la seconde facture n'hérite pas de la Line de la première
		String sansAdresse = seconde.replaceAll("<cac:AddressLine>.*</cac:AddressLine>", "");
		assertTrue(anomalies(modifie("EtatsFrais", "chorus/etat-frais.xml", null, "</EtatsFrais>", sansAdresse + "</EtatsFrais>")).contains("CTL-M069"));
	}

	@Test
	public void dpDirecte() throws Exception {
		famille("FEN0029A", "fen/FEN0029A_123456_20240115_120000.xml", "CTL-M002");
		// RS est l'une des valeurs que le message de M002 admet
		assertEquals(new ArrayList<String>(), anomalies(modifie("FEN0029A", "fen/FEN0029A_123456_20240115_120000.xml", null, "<TYPE_DP>KR<", "<TYPE_DP>RS<")));
	}

	/** M203 donne le numéro de ligne texte de la LIGNE_CHARGE, pas celui de son dernier enfant */
	@Test
	public void dpDirecteLigneDeCharge() throws Exception {
		ControlsEngine engine = modifie("FEN0029A", "fen/FEN0029A_123456_20240115_120000.xml", null, "<FUNC_AREA>FA01</FUNC_AREA>", "");
		assertEquals(List.of("CTL-M203"), anomalies(engine));
		String msg = engine.getAnomalies().get(0).getMessage();
		assertTrue(msg, msg.startsWith("Ligne n°2 : ") && msg.contains("DP0001, ligne 1 :"));
	}

	@Test
	public void facturesSansEngagementTiers() throws Exception {
		famille("FEN0052A", "fen/FEN0052A.xml", "CTL-M165");
	}

	/** une ligne inconnue sans texte donne l'anomalie M001 au lieu d'arrêter la lecture */
	@Test
	public void ligneInconnueVide() throws Exception {
		ControlsEngine engine = modifie("FEN0052A", "fen/FEN0052A.xml", null,
				"</FACTURE>", "<LIGNE_INCONNUE txt2xml:LineTxt=\"3\"><LIGNE_INCONNUE/></LIGNE_INCONNUE></FACTURE>");
		assertEquals(List.of("CTL-M001"), anomalies(engine));
	}

	@Test
	public void demandeAchat() throws Exception {
		famille("FEN0067A", "fen/FEN0067A.xml", "CTL-M168");
	}

	/** F001 lit l'identifiant unique à la racine FEN0071A */
	@Test
	public void sortiesDirectesStock() throws Exception {
		Anomalie ano = famille("FEN0071A", "fen/FEN0071A.xml", "CTL-F001", "CTL-M108").get(0);
		assertTrue(ano.getxPath(), ano.getxPath().startsWith("@ano:unique-id='") && !ano.getxPath().contains("null"));
	}
}
