/*
 * Checks the export model in two ways. It builds a tree of elements and fields, ticks one field,
 * and sees which key fields the selection rule then ticks. It also writes an export model to
 * ISO-8859-1 XML and reads it back through a ConfigModel, comparing fields, flags, parent links,
 * caching and the failure raised on unreadable lines.
 */
package fr.quanenix.finances.dgfip.obmevo.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Les règles du modèle d'export : champs identifiants cochés d'office, lignes de la configuration
 * écrites puis relues.
 */
public class ExportModelTest {

	/**
	 * Adds a field to the element and returns it; key fields are made non-editable and other
	 * fields editable, so the round trip can check both flag pairs.
	 */
	private static ExportChampModel champ(ExportElementModel eem, String id, boolean identifiant) {
		ExportChampModel ecm = new ExportChampModel(ExportChampModel.QN);
		ecm.setId(id);
		ecm.setLibelle("Libellé " + id);
		ecm.setIdentifiant(identifiant);
		ecm.setEditable(!identifiant);
		eem.addChamp(ecm);
		return ecm;
	}

	private static ExportElementModel element(String id) {
		ExportElementModel eem = new ExportElementModel(ExportElementModel.QN);
		eem.setId(id);
		eem.setLibelle("Elément " + id);
		return eem;
	}

	/** ce que fait l'enregistrement d'une configuration : les clés des éléments cochés et de leurs parents */
	private static void ensureKeysSelected(ExportElementModel eem) {
		// Only an element with at least one ticked field has its own keys and its ancestors' keys
		// ticked.
		if (eem.hasChampSelected()) {
			eem.selectChampsKey();
			eem.selectParentChampsKey();
		}
		// Recursion runs into every child, even under an element with nothing ticked, because a
		// ticked field can sit several levels down.
		for (ExportElementModel e : eem.getEnfants()) {
			ensureKeysSelected(e);
		}
	}

	@Test
	public void keysOfSelectedElementsAndOfTheirParentsAreTicked() {
		ExportElementModel bulletin = element("bulletin");
		ExportChampModel matricule = champ(bulletin, "matricule", true);
		ExportChampModel nom = champ(bulletin, "nom", false);
		ExportElementModel ligne = element("ligne");
		bulletin.addEnfant(ligne);
		ExportChampModel code = champ(ligne, "code", true);
		ExportChampModel libelle = champ(ligne, "libelle", false);
		ExportElementModel detail = element("detail");
		ligne.addEnfant(detail);
		ExportChampModel rang = champ(detail, "rang", true);
		ExportChampModel montant = champ(detail, "montant", false);
		ExportElementModel autre = element("autre");
		bulletin.addEnfant(autre);
		ExportChampModel cleAutre = champ(autre, "cle", true);

		// Nothing is ticked yet, so before the rule runs no element reports a selection.
		assertFalse(ligne.hasChampSelected());
		montant.setSelectionne(true);
		assertTrue(detail.hasChampSelected());
		// Trace: montant ticked in detail gives rang in detail, then code in ligne and matricule
		// in bulletin; autre has nothing ticked, so cle stays unticked.
		ensureKeysSelected(bulletin);

		assertTrue(rang.isSelectionne());
		assertTrue(code.isSelectionne());
		assertTrue(matricule.isSelectionne());
		assertFalse("seules les clés des parents sont cochées", libelle.isSelectionne());
		assertFalse(nom.isSelectionne());
		assertFalse("un élément sans champ coché n'exporte pas ses clés", cleAutre.isSelectionne());
	}

	@Test
	public void configLinesAreReadBackAsTheModelWritten() throws Exception {
		ExportModel em = new ExportModel(ExportModel.QN);
		em.setId("BULL");
		em.setCode("BULL");
		// The ampersand and the accented letter check both XML escaping and the ISO-8859-1
		// encoding through the round trip.
		em.setLibelle("Bulletins & lignes (été)");
		ExportElementModel bulletin = element("bulletin");
		champ(bulletin, "matricule", true).setSelectionne(true);
		champ(bulletin, "nom", false);
		ExportElementModel ligne = element("ligne");
		champ(ligne, "montant", false).setSelectionne(true);
		bulletin.addEnfant(ligne);
		em.addEnfant(bulletin);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The writer and the outputter are given the same charset, so the bytes match the encoding
		// the XML declares.
		OutputStreamWriter os = new OutputStreamWriter(baos, "ISO-8859-1");
		em.marshall(new XmlOutputter(os, "ISO-8859-1"));
		// Without a flush, characters would stay in the writer's buffer and the byte array would
		// be empty or cut short.
		os.flush();
		ConfigModel cm = new ConfigModel(ConfigModel.QN);
		cm.setConfigLines(baos.toByteArray());

		ExportModel read = cm.getExportModel();
		assertEquals("BULL", read.getCode());
		assertEquals("Bulletins & lignes (été)", read.getLibelle());
		assertEquals(1, read.getEnfants().size());
		ExportElementModel b = read.getEnfants().get(0);
		assertEquals("bulletin", b.getId());
		// The fields are read back in the order they were written: matricule, then nom.
		assertEquals(2, b.getChamps().size());
		ExportChampModel m = b.getChamps().get(0);
		assertEquals("matricule", m.getId());
		assertEquals("Libellé matricule", m.getLibelle());
		assertTrue(m.isSelectionne());
		assertTrue(m.isIdentifiant());
		assertFalse(m.isEditable());
		ExportChampModel n = b.getChamps().get(1);
		assertFalse(n.isSelectionne());
		assertFalse(n.isIdentifiant());
		assertTrue(n.isEditable());
		ExportElementModel l = b.getEnfants().get(0);
		assertEquals("ligne", l.getId());
		// A child element that is read back must be linked to its parent, which the key-selection
		// rule needs.
		assertSame("le sous-élément relu connaît son parent", b, l.getParent());
		assertTrue(l.getChamps().get(0).isSelectionne());

		// Reading twice without new lines returns the cached model.
		assertSame("le modèle lu est gardé", read, cm.getExportModel());
		// Setting lines again drops the cache, even when the bytes are identical.
		cm.setConfigLines(baos.toByteArray());
		assertNotSame("de nouvelles lignes sont relues", read, cm.getExportModel());

		// The element is never closed, so the lines are accepted when set and fail only when they
		// are parsed in getExportModel.
		cm.setConfigLines("<export><element-export id='x'>".getBytes(StandardCharsets.ISO_8859_1));
		try {
			cm.getExportModel();
			fail("lignes illisibles");
		} catch (IllegalStateException expected) {
		}
	}
}
