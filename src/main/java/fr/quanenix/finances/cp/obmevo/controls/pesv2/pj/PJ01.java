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
public class PJ01 extends ControlUtilsPes {

  // Identifiant du controle
  public static final String CTRL_ID = PJ01.class.getSimpleName();

  // Logger du controle
  private static final Logger logger = Logger.getLogger(PJ01.class);

  // Tableau d'anomalies
  private final ArrayList<ControlReturn> anos = new ArrayList<>();

  // Message d'anomalies
  private MessagesProvider messageAnomalie;

  // Liste des IdUnique deja rencontres
  private ArrayList<String> idUniques;

  // Compteur d'anomalies
  private int compteurAnos = 0;

  // Identifiant de noeud de l'element IdUnique
  private String idUniqueNodeId = "";

  // Valeur de l'element IdUnique
  private String idUnique = "";

  // XPath permettant d'attribuer un nouveau tableau d'anomalies
  private static final String ON_RETURN_ANOMALIE = "/PES_PJ/";

  /**
   * {@inheritDoc}
   * 
   * @see fr.quanenix.finances.dgfip.obmevo.controls.core.Control#startDocument()
   */
  public void startDocument() throws SAXException {
    // The list of seen IdUnique values is created per document.
    logger.info(CTRL_ID + " : Début du controle.");
    // Recuperation du fournisseur de message d'anomalie
    messageAnomalie = getMessagesProvider();
    // Statut initial du controle
    setStatusControle(2);
    // Initialisation de la liste des IdUnique
    idUniques = new ArrayList<>();
  }

  /**
   * {@inheritDoc}
   * 
   * @see fr.quanenix.finances.dgfip.obmevo.controls.core.Control#startElement(String,
   *      String, String, Attributes, String)
   */
  public void startElement(final String uri, final String localName, final String qName, final Attributes atts, final String xpath) throws SAXException {

    // Debut d'une PJ : on efface l'id et l'id du noeud
    if (xpath.endsWith("/PES_PJ/PJ/")) {
      // Both fields are reset for each PJ, so a PJ without IdUnique is recorded with the value "".
      idUniqueNodeId = "";
      idUnique = "";
    }
    // On vide le tableau d'anomalies a chaque rencontre d'un nouveau
    // noeud /PES_PJ/
    if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
      // The seen-id list is cleared at each /PES_PJ/ start, so duplicates are detected only within
      // one PES_PJ.
      idUniques.clear();
      anos.clear();
    }
    // Recuperation de la valeur de l'element IdUnique ainsi que son
    // id de noeud
    if (xpath.endsWith("/PES_PJ/PJ/IdUnique/")) {
      // The value and node id are kept together so that an anomaly points at the repeated IdUnique
      // element.
      idUnique = atts.getValue("V");
      idUniqueNodeId = atts.getValue("ano:node-id");
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see fr.quanenix.finances.dgfip.obmevo.controls.core.Control#endElement(String,
   *      String, String, String)
   */
  public ArrayList<ControlReturn> endElement(final String uri, final String localName, final String qName, final String xpath) throws SAXException {
    // A la fin d'un element PJ
    if (xpath.endsWith("/PES_PJ/PJ/")) {
      // Si l'IdUnique existe deja : on genere une nouvelle anomalie
      // et on pointe vers l'element IdUnique
      if (idUniques.contains(idUnique)) {
        // Only the second and later occurrences are reported. For example, the sequence A, B, A
        // gives one MPJ01, on the third PJ, and the first A stays unreported.
        Anomalie ano = addPesPjAnomalie(this, getDocumentModel(), messageAnomalie, "MPJ01", idUniqueNodeId, idUnique);
        anos.add(ano);
      } else {
        // Sinon c'est la premiere fois que l'IdUnique est rencontre
        // : on l'ajoute a la liste d'IdUnique
        idUniques.add(idUnique);
      }
      // On ajoute les anomalies au compteur et on renvoie le tableau
      // d'anomalies
      compteurAnos += anos.size();
      // Le controle n'a pas ete change : on passe a OK
      if (getStatusControle() == 2) {
        // Status 2 is the initial value and is set to 0 only if nothing else changed it.
        setStatusControle(0);
      }
      // The list is returned at the end of every PJ, not only at the end of PES_PJ.
      ArrayList<ControlReturn> retour = new ArrayList<>(anos);
      anos.clear();
      return retour;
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
    return PJ01.CTRL_ID;
  }
}
