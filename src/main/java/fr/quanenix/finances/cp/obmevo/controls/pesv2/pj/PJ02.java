package fr.quanenix.finances.cp.obmevo.controls.pesv2.pj;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

import nu.xom.Document;
import nu.xom.Nodes;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Controleur pour le flux PES PJ
 * 
 */
public class PJ02 extends ControlUtilsPes {

  // Identifiant du controle
  public static final String CTRL_ID = PJ02.class.getSimpleName();

  // Logger du controle
  private static final Logger logger = Logger.getLogger(PJ02.class);

  // Tableau d'anomalies
  private final ArrayList<ControlReturn> anos = new ArrayList<>();

  // Message d'anomalies
  private MessagesProvider messageAnomalie;

  // Table de refernce sur le serveur
  private Document tableRef;

  // Compteur d'anomalies
  private int compteurAnos = 0;

  // Identifiant de noeud de l'element TypeObjet
  private String typeObjetNodeId = "";

  // Valeur de la balise TypeObjet
  private String typeObjet;

  // Valeur de la balise IdUnique
  private String idUnique = null;

  // Liste des valeurs de la table de reference
  private final HashSet<String> listeTypObjet = new HashSet<>();

  // XPath permettant d'attribuer un nouveau tableau d'anomalies
  private static final String ON_RETURN_ANOMALIE = "/PES_PJ/PJ/";

  // Chemin vers l'element TypeObjet

  private static final String CHEMIN_REF_COMPTA_TYPE_OBJET = "/PES_PJ/PJ/RefCompta/TypeObjet/";

  // Chemin vers l'element RefCompta
  private static final String CHEMIN_REF_COMPTA = "/PES_PJ/PJ/RefCompta/";

  /**
   * {@inheritDoc}
   * 
   * @see fr.quanenix.finances.dgfip.obmevo.controls.core.Control#startDocument()
   */
  public void startDocument() throws SAXException {
    // Loads the accepted TypeObjet codes once per document.
    logger.info(CTRL_ID + " : Début du controle.");
    // Recuperation du fournisseur de message d'anomalie
    messageAnomalie = getMessagesProvider();
    // Statut initial du controle
    setStatusControle(2);
    // Recuperation de la table de reference
    tableRef = getTableReference(CTRL_ID);
    // Without the reference table no RefCompta can be checked, so the document is rejected.
    if (tableRef == null) {
      logger.error(new StringBuffer("La/Les table(s) de référence du controle").append(CTRL_ID).append("n'est pas définie").toString());
      throw new SAXException();
    }
    // Recuperation de la liste des valeurs
    Nodes nodesTypeObjet = tableRef.query("/refcompta/typobjet/code/text()");
    // Codes go into a set: duplicates in the table collapse, and lookup needs an exact,
    // case-sensitive match.
    for (int i = 0; i < nodesTypeObjet.size(); i++) {
      listeTypObjet.add(nodesTypeObjet.get(i).getValue());
    }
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
      // closes; if IdUnique comes later in the PJ, the anomaly gets "".
      idUnique = "";
    }
    // Debut d'un RefCompta : on efface le type d'objet et l'id du noeud
    if (xpath.endsWith("/PES_PJ/PJ/RefCompta/")) {
      // Reset for each RefCompta so that a RefCompta without TypeObjet is checked with "" and not
      // with the previous value.
      typeObjetNodeId = "";
      typeObjet = "";
    }
    // On vide anos a chaque nouvelle piece
    if (xpath.endsWith("/PES_PJ/PJ/")) {
      // Each PJ starts with an empty list, so the list returned at its end holds only that PJ's
      // anomalies.
      anos.clear();
    }
    // Recuperation de la valeur de l'element TypeObjet ainsi que son
    // id de noeud
    if (xpath.endsWith(CHEMIN_REF_COMPTA_TYPE_OBJET)) {
      // The node id lets the anomaly point at the TypeObjet element itself.
      typeObjet = atts.getValue("V");
      typeObjetNodeId = atts.getValue("ano:node-id");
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
      // Si la valeur de TypeObjet est inconnue : on genere une
      // nouvelle anomalie
      // pointee sur l'element TypeObjet
      if (!listeTypObjet.contains(typeObjet)) {
        // One anomaly is raised per RefCompta, so a PJ with two unknown TypeObjet values gets two
        // anomalies.
        Anomalie ano = addPesPjAnomalie(this, getDocumentModel(), messageAnomalie, "MPJ02", typeObjetNodeId, idUnique);
        anos.add(ano);
      }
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

  @Override
  public String getControlId() {
    return PJ02.CTRL_ID;
  }
}
