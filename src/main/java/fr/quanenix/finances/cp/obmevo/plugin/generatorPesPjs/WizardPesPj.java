/*
 * Builds a two-page wizard inside the dialog supplied by AbstractDlgPesPj and turns its data into
 * a PES_Aller XML file. On finish, terminer asks for the destination file and records its folder.
 * It then writes the file through ecrirePesPj, using the wizard map and the ActionsPesPj
 * singleton's PJ list, and saves the properties. Finish and cancel both close the dialog.
 * ecrirePesPj builds a DOM with ajouter, which keeps every element in the root's namespace, and
 * ajouterV, which puts each value in attribute V and drops empty optional elements.
 */
package fr.quanenix.finances.cp.obmevo.plugin.generatorPesPjs;

import java.awt.BorderLayout;
import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.WindowConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardDisplayer;
import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardResultReceiver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Assistant de génération d'un fichier PES PJ : étape "Généralités" (en-tête de l'interchange)
 * puis étape "Pièces justificatives". Terminer demande le fichier à générer, y écrit le PES_PJ et
 * enregistre les propriétés de l'utilisateur.
 */
public class WizardPesPj extends AbstractDlgPesPj {

  private static final Logger logger = Logger.getLogger(WizardPesPj.class);

  public WizardPesPj(JFrame parent, boolean modal) {
    super(parent, modal);
    dialog.setTitle("Générateur de PES PJ");
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    // Pages run in array order: header data first, then the PJs. The result producer delegates to
    // terminer, so its WizardException goes to the wizard instead of a result.
    Wizard wizard = WizardPage.createWizard(new WizardPage[] {
        new PanelPesPJAccueil(), new PanelPesPJPiecesJustificatives(parent) },
            new WizardPage.WizardResultProducer() {
              public Object finish(Map wizardData) throws WizardException {
                return terminer(wizardData);
              }
            });
    // The instructions panel is also handed to the ActionsPesPj singleton, which keeps it for
    // later use.
    InstructionsPesPJ instructions = new InstructionsPesPJ(wizard);
    ActionsPesPj.getInstance().setInstructionsPesPj(instructions);
    // The wizard fills the centre of the dialog's content pane; finishing and cancelling both end
    // in close().
    WizardDisplayer.installInContainer(dialog.getContentPane(), BorderLayout.CENTER, wizard, instructions,
            new WizardResultReceiver() {
              public void finished(Object result) {
                close();
              }

              public void cancelled(Map settings) {
                close();
              }
            });
    dialog.pack();
    dialog.setLocationRelativeTo(parent);
  }

  /**
   * Demande le fichier à générer (à partir du dernier dossier employé), écrit le PES_PJ et
   * enregistre les propriétés.
   */
  private File terminer(Map wizardData) throws WizardException {
    ActionsPesPj actions = ActionsPesPj.getInstance();
    // Opens in the last folder used. If that property is absent the path is null, and JFileChooser
    // then starts in the user's default directory.
    JFileChooser fc = new JFileChooser(actions.getProperties().getProperty(ActionsPesPj.PROPERTY_NAME_LAST_DIR));
    fc.setDialogTitle("Fichier PES PJ à générer");
    // Cancelling the chooser raises a WizardException, so nothing is written and no property is
    // saved.
    if (fc.showSaveDialog(dialog) != JFileChooser.APPROVE_OPTION) {
      throw new WizardException("Choisissez le fichier à générer");
    }
    File fichier = fc.getSelectedFile();
    // The chosen path is stored in the wizard data before writing.
    wizardData.put(Constants.PROPERTY_NAME_PATH_FILE_TO_GENERATE, fichier.getAbsolutePath());
    // The new last folder is set in memory here but persisted only by saveProperties() after a
    // successful write. On failure it stays in memory unsaved.
    actions.getProperties().setProperty(ActionsPesPj.PROPERTY_NAME_LAST_DIR, fichier.getAbsoluteFile().getParent());
    try {
      // Any failure, including an unreadable PJ file, is logged and rethrown as a WizardException
      // carrying the cause's message.
      ecrirePesPj(fichier, wizardData, actions.getvPjs());
    } catch (Exception e) {
      logger.error("Génération du fichier " + fichier + " impossible", e);
      throw new WizardException("Génération impossible : " + e.getMessage());
    }
    actions.saveProperties();
    logger.info("Fichier PES PJ généré : " + fichier.getAbsolutePath());
    return fichier;
  }

  /**
   * Ecrit le PES_Aller : en-tête (EnTetePES) tiré des données de l'assistant, puis un élément
   * PES_PJ/PJ par pièce, avec son fichier en base 64 et ses références comptables. Les valeurs
   * sont dans l'attribut V ; les éléments facultatifs vides sont omis.
   */
  static void ecrirePesPj(File fichier, Map data, List<PJ> pjs) throws Exception {
    Document doc = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument();
    // l'espace de noms du PES Aller, celui de sa définition (documents-def/pes-aller.xml)
    Element pesAller = doc.createElementNS("http://www.minefi.quanenix.fr/cp/helios/pes_v2/aller", "PES_Aller");
    doc.appendChild(pesAller);

    // The four identifiers are always written, with V="" when absent; the label and FinJur appear
    // only when non-empty.
    Element entete = ajouter(pesAller, "EnTetePES");
    ajouterV(entete, "IdPost", (String) data.get(Constants.PROPERTY_NAME_ID_POST), true);
    ajouterV(entete, "IdColl", (String) data.get(Constants.PROPERTY_NAME_ID_COLL), true);
    ajouterV(entete, "CodCol", (String) data.get(Constants.PROPERTY_NAME_CODE_COLL), true);
    ajouterV(entete, "CodBud", (String) data.get(Constants.PROPERTY_NAME_CODE_BUDG), true);
    ajouterV(entete, "LibelleColBud", (String) data.get(Constants.PROPERTY_NAME_LIBELLE), false);
    ajouterV(entete, "FinJur", (String) data.get(Constants.PROPERTY_NAME_FINESS), false);

    Element pesPj = ajouter(pesAller, "PES_PJ");
    for (PJ pj : pjs) {
      Element ePj = ajouter(pesPj, "PJ");
      // The base64 content sits two levels down, in PJ/Contenu/Fichier.
      Element eFichier = ajouter(ajouter(ePj, "Contenu"), "Fichier");
      // The MIME type is guessed from the file name's extension and falls back to
      // application/octet-stream when unknown.
      String mime = URLConnection.guessContentTypeFromName(pj.getPjFile().getName());
      eFichier.setAttribute("MIMEType", mime != null ? mime : "application/octet-stream");
      // The whole file is read into memory and encoded as one base64 string; a read error aborts
      // the entire generation.
      eFichier.setTextContent(Base64.getEncoder().encodeToString(Files.readAllBytes(pj.getPjFile().toPath())));
      ajouterV(ePj, "IdUnique", pj.getIdentifiant(), true);
      ajouterV(ePj, "NomPJ", pj.getNamePJ(), true);
      // "001 - Document Budgétaire" donne le code 001
      ajouterV(ePj, "TypePJ", pj.getTypePJ().split(" - ")[0].trim(), false);
      ajouterV(ePj, "Description", pj.getDescription(), false);
      // One RefCompta element per reference, after the PJ's own fields. Domaine, TypeObjet and
      // Identifiant are required, so a missing type of piece still gives TypeObjet V="".
      for (RefCompta rc : pj.getVRefsComptas()) {
        Element eRef = ajouter(ePj, "RefCompta");
        ajouterV(eRef, "Domaine", rc.getDomaine(), true);
        ajouterV(eRef, "Exercice", rc.getExercice() == null ? null : rc.getExercice().toString(), false);
        ajouterV(eRef, "TypeObjet", rc.getTypePiece() == null ? null : rc.getTypePiece().key, true);
        ajouterV(eRef, "Identifiant", rc.getNumPiece(), true);
        ajouterV(eRef, "ComplementIdentifiant", rc.getNumLignePiece(), false);
        ajouterV(eRef, "CodProduit", rc.getCodeProduit(), false);
        ajouterV(eRef, "IdTiers", rc.getIdTiers(), false);
      }
    }

    // UTF-8 output indented by two spaces; the indent-amount key is the one read by the JDK's
    // built-in transformer. Writing to the File replaces any existing content.
    Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    t.transform(new DOMSource(doc), new StreamResult(fichier));
  }

  /**
   * Creates the child in the parent's namespace, so every element inherits PES_Aller's namespace
   * through the unprefixed names.
   */
  private static Element ajouter(Element parent, String nom) {
    Element e = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), nom);
    parent.appendChild(e);
    return e;
  }

  /**
   * obligatoire true with null gives <Nom V=""/>; obligatoire false with null or "" adds nothing.
   */
  private static void ajouterV(Element parent, String nom, String valeur, boolean obligatoire) {
    if (obligatoire || (valeur != null && valeur.length() > 0)) {
      ajouter(parent, nom).setAttribute("V", valeur == null ? "" : valeur);
    }
  }
}
