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
	}

	/** le flux PES de test, avec l'exercice de l'année en cours (COMM05 la demande) */
	private static ControlsEngine pes(String fichier) throws Exception {
		String exer = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		String xml = new String(Files.readAllBytes(new File(DIR, "pes/" + fichier).toPath()), StandardCharsets.UTF_8)
				.replace("@EXER@", exer);
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("idPost", "075000");
		params.put("idColl", "21750001600019");
		params.put("codCol", "101");
		params.put("codBud", "01");
		params.put("codProd", new String[] { "P1" });
		ControlsEngine engine = new ControlsEngine(document("PES_Aller"), params);
		engine.run(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), fichier);
		return engine;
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

	@Test
	public void dpDirecte() throws Exception {
		famille("FEN0029A", "fen/FEN0029A_123456_20240115_120000.xml", "CTL-M002");
	}

	@Test
	public void facturesSansEngagementTiers() throws Exception {
		famille("FEN0052A", "fen/FEN0052A.xml", "CTL-M165");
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
