/*
 * Checks the PES PJ generator in two ways: the file ecrirePesPj writes from header data and two
 * attachments, and the required-field rules of the wizard pages. The written file is read back
 * with XPath and then run through the PES_Aller controls engine. The page checks go through the
 * ActionsPesPj singleton, whose properties and attachment vector carry over between calls, so
 * user.home is pointed at a temporary folder before any test.
 */
package fr.quanenix.finances.cp.obmevo.plugin.generatorPesPjs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentsModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlsEngine;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Générateur PES PJ : le fichier écrit à la fin de l'assistant, et les champs obligatoires de ses
 * étapes.
 */
public class PesPjGeneratorTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void home() {
    // ActionsPesPj garde ses propriétés dans le dossier de l'utilisateur
    System.setProperty("user.home", tmp.getRoot().getPath());
  }

  private static PJ pj(String nom, byte[] contenu, String id, String type, String desc, RefCompta... refs) throws Exception {
    // TemporaryFolder.newFile fails when the name already exists, so each attachment file name can
    // be used only once per test class.
    File f = tmp.newFile(nom);
    Files.write(f.toPath(), contenu);
    return new PJ(f, id, nom, type, desc, new Vector<RefCompta>(Arrays.asList(refs)));
  }

  /** Deux PJ : la structure lue par les contrôles PJ (valeurs en V, fichier en base 64). */
  @Test
  public void ecritLePesPj() throws Exception {
    byte[] pdf = "%PDF-1.4 facture".getBytes(StandardCharsets.US_ASCII);
    // The first reference leaves both optional fields empty; the second fills the complement with
    // 3 and the product with P01.
    PJ facture = pj("facture.pdf", pdf, "PJ1", "003 - Facture de Dépense", "Facture",
        new RefCompta("01", 2024, new Pair("01", "Mandat"), "1542", "", "", ""));
    PJ budget = pj("budget.xml", "<b/>".getBytes(StandardCharsets.US_ASCII), "PJ2", "001 - Document Budgétaire", "",
        new RefCompta("02", 2024, new Pair("02", "Titre"), "77", "3", "P01", null));
    Map<String, Object> data = new HashMap<String, Object>();
    data.put(Constants.PROPERTY_NAME_ID_POST, "012345");
    data.put(Constants.PROPERTY_NAME_ID_COLL, "21130055300016");
    data.put(Constants.PROPERTY_NAME_CODE_COLL, "123");
    data.put(Constants.PROPERTY_NAME_CODE_BUDG, "01");
    // An empty FINESS must produce no FinJur element in the header, as checked below.
    data.put(Constants.PROPERTY_NAME_FINESS, "");
    File out = new File(tmp.getRoot(), "PES_PJ.xml");

    WizardPesPj.ecrirePesPj(out, data, Arrays.asList(facture, budget));

    Document doc = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(out);
    XPath xp = XPathFactory.newDefaultInstance().newXPath();
    assertEquals("012345|21130055300016|123|01", xp.evaluate("concat(/PES_Aller/EnTetePES/IdPost/@V,'|',"
        + "/PES_Aller/EnTetePES/IdColl/@V,'|',/PES_Aller/EnTetePES/CodCol/@V,'|',/PES_Aller/EnTetePES/CodBud/@V)", doc));
    assertEquals(0.0, xp.evaluate("count(/PES_Aller/EnTetePES/FinJur)", doc, XPathConstants.NUMBER));
    assertEquals(2.0, xp.evaluate("count(/PES_Aller/PES_PJ/PJ)", doc, XPathConstants.NUMBER));

    String pj1 = "/PES_Aller/PES_PJ/PJ[1]/";
    // The file content is embedded in base 64, and decoding it must give back exactly the original
    // bytes; the PDF file is declared as application/pdf.
    assertArrayEquals(pdf, Base64.getDecoder().decode(xp.evaluate(pj1 + "Contenu/Fichier", doc)));
    assertEquals("application/pdf", xp.evaluate(pj1 + "Contenu/Fichier/@MIMEType", doc));
    // TypePJ keeps only the code in front of the label: "003 - Facture de Dépense" is written as
    // 003.
    assertEquals("PJ1|facture.pdf|003|Facture", xp.evaluate("concat(" + pj1 + "IdUnique/@V,'|'," + pj1 + "NomPJ/@V,'|',"
        + pj1 + "TypePJ/@V,'|'," + pj1 + "Description/@V)", doc));
    // IdUnique précède RefCompta : les contrôles le lisent avant de juger la référence
    assertEquals(1.0, xp.evaluate("count(" + pj1 + "RefCompta/preceding-sibling::IdUnique)", doc, XPathConstants.NUMBER));
    assertEquals("01|2024|01|1542", xp.evaluate("concat(" + pj1 + "RefCompta/Domaine/@V,'|'," + pj1 + "RefCompta/Exercice/@V,'|',"
        + pj1 + "RefCompta/TypeObjet/@V,'|'," + pj1 + "RefCompta/Identifiant/@V)", doc));
    // facultatifs vides omis
    assertEquals(0.0, xp.evaluate("count(" + pj1 + "RefCompta/ComplementIdentifiant)", doc, XPathConstants.NUMBER));

    String pj2 = "/PES_Aller/PES_PJ/PJ[2]/";
    // The second attachment's empty description is omitted as well.
    assertEquals(0.0, xp.evaluate("count(" + pj2 + "Description)", doc, XPathConstants.NUMBER));
    // TypeObjet takes the first member of the Pair, 02, not its label.
    assertEquals("001|02|02|3|P01", xp.evaluate("concat(" + pj2 + "TypePJ/@V,'|'," + pj2 + "RefCompta/Domaine/@V,'|',"
        + pj2 + "RefCompta/TypeObjet/@V,'|'," + pj2 + "RefCompta/ComplementIdentifiant/@V,'|'," + pj2 + "RefCompta/CodProduit/@V)", doc));

    // les contrôles PES PJ lisent ce fichier : seul le complément d'identifiant de la 2e PJ est relevé (PJ05)
    DocumentsModel docs = Loader.getDocumentsInfos(
        new File(getClass().getClassLoader().getResource(Loader.DEFAULT_DIRECTORY).toURI()).getAbsolutePath());
    ControlsEngine engine = new ControlsEngine(docs.getDocumentById("PES_Aller"), null);
    engine.run(out);
    for (String id : new String[] { "PJ01", "PJ02", "PJ03", "PJ04", "PJ06", "PJ07", "PJ08", "COMP57" }) {
      assertEquals(id, Integer.valueOf(0), engine.getStatuts().get(id));
    }
    List<String> anomaliesPj = new ArrayList<String>();
    for (Anomalie a : engine.getAnomalies()) {
      // Anomalies from other control families are ignored, and the PJ ones must come down to
      // exactly PJ05.
      if (a.getControlId().startsWith("PJ")) {
        anomaliesPj.add(a.getControlId());
      }
    }
    assertEquals(Arrays.asList("PJ05"), anomaliesPj);
  }

  /**
   * Stores the four header values on the shared singleton and asks a new welcome page to validate
   * them; null means the page accepts, and a message means it refuses.
   */
  private static String problemeAccueil(String idPost, String idColl, String codColl, String codBudg) {
    ActionsPesPj.getInstance().getProperties().setProperty(Constants.PROPERTY_NAME_ID_POST, idPost);
    ActionsPesPj.getInstance().getProperties().setProperty(Constants.PROPERTY_NAME_ID_COLL, idColl);
    ActionsPesPj.getInstance().getProperties().setProperty(Constants.PROPERTY_NAME_CODE_COLL, codColl);
    ActionsPesPj.getInstance().getProperties().setProperty(Constants.PROPERTY_NAME_CODE_BUDG, codBudg);
    return new PanelPesPJAccueil().validateContents(null, null);
  }

  /**
   * Généralités : poste, collectivité et code collectivité requis, code budget sur 2 caractères
   * au moins ; Pièces justificatives : au moins une PJ.
   */
  @Test
  public void champsObligatoires() throws Exception {
    assertNull(problemeAccueil("012345", "21130055300016", "123", "01"));
    assertNotNull(problemeAccueil("", "21130055300016", "123", "01"));
    assertNotNull(problemeAccueil("012345", "21130055300016", "", "01"));
    // A one-character budget code is refused even though every other field is valid.
    assertNotNull(problemeAccueil("012345", "21130055300016", "123", "1"));

    // The shared vector is emptied so the page sees no attachment, whatever earlier calls left in
    // it.
    ActionsPesPj.getInstance().getvPjs().clear();
    PanelPesPJPiecesJustificatives page = new PanelPesPJPiecesJustificatives(null);
    assertNotNull(page.validateContents(null, null));
    // One attachment is enough, even with an empty type and no accounting reference.
    ActionsPesPj.getInstance().getvPjs().add(pj("a.pdf", new byte[] { 1 }, "A", "", "", new RefCompta[0]));
    assertNull(page.validateContents(null, null));
  }
}
