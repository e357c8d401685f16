package fr.quanenix.finances.cp.obmevo.controls.pesv2.pj;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Controleur pour le flux PES PJ
 * 
 */
public class PJ03 extends ControlUtilsPes {

  // Identifiant du controle
  public static final String CTRL_ID = PJ03.class.getSimpleName();

  // Logger du controle
  private static final Logger logger = Logger.getLogger(PJ03.class);

  // Tableau d'anomalies
  private final ArrayList<ControlReturn> anos = new ArrayList<>();

  // Message d'anomalies
  private MessagesProvider messageAnomalie;

  // Compteur d'anomalies
  private int compteurAnos = 0;

  // Identifiant de noeud de l'element Domaine
  private String domaineNodeId = "";

  // Valeur de la balise Domaine
  private String domaine;

  // Valeur de la balise IdUnique
  private String idUnique = null;

  // Verifie la presence de l'element RefCompta
  private boolean refComptaPresent = false;

  // XPath permettant d'attribuer un nouveau tableau d'anomalies
  private static final String ON_RETURN_ANOMALIE = "/PES_PJ/PJ/";

  // Chemin vers l'element Domaine

  private static final String CHEMIN_REF_COMPTA_DOMAINE = "/PES_PJ/PJ/RefCompta/Domaine/";

  // Chemin vers l'element RefCompta
  private static final String CHEMIN_REF_COMPTA = "/PES_PJ/PJ/RefCompta/";

  /**
   * {@inheritDoc}
   * 
   * @see fr.quanenix.finances.dgfip.obmevo.controls.core.Control#startDocument()
   */
  public void startDocument() throws SAXException {
    // This control needs no reference table; only the domain values "01" and "02" are accepted.
    logger.info(CTRL_ID + " : Début du controle.");
    // Recuperation du fournisseur de message d'anomalie
    messageAnomalie = getMessagesProvider();
    // Statut initial du controle
    setStatusControle(2);
  }

  /**
   * {@inheritDoc}
   * 
   * @see fr.quanenix.finances.dgfip.obmevo.controls.core.Control#startElement(String,
   *      String, String, Attributes, String)
   */
  public void startElement(final String uri, final String localName, final String qName, final Attributes atts, final String xpath) throws SAXException {

    // Debut d'une PJ : on efface l'id
    if (xpath.endsWith("/PES_PJ/PJ/")) {
      // idUnique is reset per PJ. An anomaly carries the IdUnique read before its RefCompta
      // closes.
      idUnique = "";
    }
    // Debut d'un RefCompta : on efface le domaine et l'id du noeud
    if (xpath.endsWith("/PES_PJ/PJ/RefCompta/")) {
      // The flag is set at RefCompta start and cleared at its end, so the check in endElement runs
      // once per RefCompta. Domain fields reset to "" so a missing Domaine is checked as "".
      domaineNodeId = "";
      domaine = "";
      refComptaPresent = true;
    }
    // On vide anos a chaque nouvelle piece
    if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
      // Each PJ starts with an empty list, so the list returned at its end holds only that PJ's
      // anomalies.
      anos.clear();
    }
    // Recuperation de la valeur de l'element Domaine ainsi que son
    // id de noeud
    if (xpath.endsWith(CHEMIN_REF_COMPTA_DOMAINE)) {
      // The node id lets the anomaly point at the Domaine element itself.
      domaine = atts.getValue("V");
      domaineNodeId = atts.getValue("ano:node-id");
    }
    // Recuperation de la valeur de l'element IdUnique
    if (xpath.endsWith("/PES_PJ/PJ/IdUnique/")) {
      idUnique = atts.getValue("V");
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see fr.quanenix.finances.dgfip.obmevo.controls.core.Control#endElement(String,
   *      String, String, String)
   */
  public ArrayList<ControlReturn> endElement(final String uri, final String localName, final String qName, final String xpath) throws SAXException {
    // A la fin d'un element RefCompta
    if (xpath.endsWith(CHEMIN_REF_COMPTA)) {
      // Si la valeur de domaine est inconnue : on genere une nouvelle
      // anomalie
      // pointee sur l'element Domaine
      if (refComptaPresent && !"01".equals(domaine) && !"02".equals(domaine)) {
        // Any value other than "01" or "02" is reported, including a missing Domaine, which is
        // left as "".
        Anomalie ano = addPesPjAnomalie(this, getDocumentModel(), messageAnomalie, "MPJ03", domaineNodeId, idUnique);
        anos.add(ano);
      }
      // The flag is cleared so that the next RefCompta in the same PJ is checked on its own
      // values.
      refComptaPresent = false;
    }
    // A la fin d'un element PJ
    if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
      // On ajoute les anomalies au compteur et on renvoie le tableau
      // d'anomalies
      compteurAnos += anos.size();
      // Le controle n'a pas ete change : on passe a OK
      if (getStatusControle() == 2) {
        // Status 2 is the initial value and is set to 0 only if nothing else changed it.
        setStatusControle(0);
      }
      // The shared list is returned and is cleared at the next PJ start.
      return anos;
    }
    // null means this element has nothing to report.
    return null;
  }

  /**
   * {@inheritDoc}
   * 
   * @see fr.quanenix.finances.dgfip.obmevo.controls.core.Control#setDocumentLocator(org.xml.sax.Locator)
   */
  public void setDocumentLocator(final Locator locator) {
  }

  /**
   * {@inheritDoc}
   * 
   * @see fr.quanenix.finances.dgfip.obmevo.controls.core.Control#endDocument()
   */
  public void endDocument() throws SAXException {
    // The status value is used as an index into vStatuts.
    logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. ").append(compteurAnos).append(" anomalie(s). Statut : ")
        .append(vStatuts[getStatusControle()]));
  }

  /**
   * {@inheritDoc}
   * 
   * @see fr.quanenix.finances.dgfip.obmevo.controls.core.Control#startPrefixMapping(String,
   *      String, String)
   */
  public void startPrefixMapping(final String prefix, final String uri, final String xpath) throws SAXException {
  }

  /**
   * {@inheritDoc}
   * 
   * @see fr.quanenix.finances.dgfip.obmevo.controls.core.Control#endPrefixMapping(String,
   *      String)
   */
  public void endPrefixMapping(final String prefix, final String xpath) throws SAXException {
  }

  /**
   * {@inheritDoc}
   * 
   * @see fr.quanenix.finances.dgfip.obmevo.controls.core.Control#characters(char[],
   *      int, int, String)
   */
  public void characters(final char[] ch, final int start, final int length, final String xpath) throws SAXException {
  }

  /**
   * {@inheritDoc}
   * 
   * @see fr.quanenix.finances.dgfip.obmevo.controls.core.Control#ignorableWhitespace(char[],
   *      int, int, String)
   */
  public void ignorableWhitespace(final char[] ch, final int start, final int length, final String xpath) throws SAXException {
  }

  /**
   * {@inheritDoc}
   * 
   * @see fr.quanenix.finances.dgfip.obmevo.controls.core.Control#processingInstruction(String,
   *      String, String)
   */
  public void processingInstruction(final String target, final String data, final String xpath) throws SAXException {
  }

  /**
   * {@inheritDoc}
   * 
   * @see fr.quanenix.finances.dgfip.obmevo.controls.core.Control#skippedEntity(String,
   *      String)
   */
  public void skippedEntity(final String name, final String xpath) throws SAXException {
  }

  /**
   * {@inheritDoc}
   * 
   * @see fr.quanenix.finances.dgfip.obmevo.controls.core.Control#setParameters(Hashtable)
   */
  public void setParameters(final Hashtable<String, Object> params) {

  }

  /**
   * The identifier is the simple class name.
   */
  @Override
  public String getControlId() {
    return PJ03.CTRL_ID;
  }
}
