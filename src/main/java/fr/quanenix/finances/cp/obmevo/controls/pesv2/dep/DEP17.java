package fr.quanenix.finances.cp.obmevo.controls.pesv2.dep;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.Hashtable;

import nu.xom.Document;
import nu.xom.Nodes;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Controleur pour le flux PES DEPA
 * 
 */
public class DEP17 extends ControlUtilsPes {

  // Logger du controle
  private static final Logger logger = Logger.getLogger(DEP17.class);

  // Identifiant du controle
  public static final transient String CTRL_ID = DEP17.class.getSimpleName();

  // Tableau d'anomalies
  private final ArrayList<ControlReturn> anos = new ArrayList<>();

  // Messages d'anomalies
  private MessagesProvider messageAnomalie;

  // HashMap de parametres
  private Hashtable<String, Object> hParams;

  // Compteur d'anomalies
  private int compteurAnos = 0;

  // Tables de reference sur le serveur
  private ArrayList<Document> tablesRef;

  // Liste des operations de la table de reference
  private ArrayList<String> listeOperation;

  // Liste des fonctions de la table de reference
  private ArrayList<String> listeFonction = null;

  // XPath permettant de retourner le tableau anos
  private static String ON_RETURN_ANOMALIE = null;

  private String operationNodeId;
  private String fonctionNodeId;
  private String ligneNodeId = null;

  private String exercice;
  private String idBordereau;
  private String typeBordereau;
  private String nature;
  private String fonction;
  private String operation;
  private String idPce;

  // Parametre 1 : Identifiant de la nomenclature
  private String PAR1;
  // Parametre 2 : paraemtre facultatif type de nomenclature
  private String PAR2;
  // Parametre 3 : parametre optionel vote par operation
  private String PAR3 = null;

  private boolean isFonctionOK = false;

  // Chemins vers les operations
  private static final String CHEMIN_LIGNEPIECE_OPERATION = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/Operation/";

  // Chemins vers les nature
  private static final String CHEMIN_LIGNEPIECE_NATURE = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/Nature/";

  // Chemins vers les fonction
  private static final String CHEMIN_LIGNEPIECE_FONCTION = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/Fonction/";

  /**
   * {@inheritDoc}
   * 
   * @see fr.quanenix.finances.dgfip.obmevo.controls.core.Control#startDocument()
   */
  public void startDocument() throws SAXException {
    // setParameters must run before this method, because hParams is read here without a null
    // check.
    logger.info(CTRL_ID + " : Début du controle.");
    // Recuperation du fournisseur de message d'anomalie
    messageAnomalie = getMessagesProvider();
    // Statut initial du controle
    setStatusControle(2);
    // Ajout du XPath permettant de retourner le tableau d'anomalies pour le
    // flux PES DEP
    DEP17.ON_RETURN_ANOMALIE = "/PES_DepenseAller/Bordereau/Piece/";
    // Initialisation de la liste des Operations
    listeOperation = new ArrayList<>();
    // Both lists are rebuilt on every startDocument, so entries from an earlier document are not
    // carried over.
    listeFonction = new ArrayList<>();
    // Default value if parameter not fill
    PAR3 = "";
    // Parameters default to "" so that the equals() tests in endElement never see null. A missing
    // parameter fails every branch, and no anomaly is raised.
    PAR2 = "";
    PAR1 = "";
    // Recuperation du 1 er paramatre et attribution a la variable associee
    if (hParams.get("nomencl") != null) {
      PAR1 = hParams.get("nomencl").toString();
      logger.debug("Nomenclature = " + PAR1);
    }
    // Recuperation du 2 eme paramatre et attribution a la variable associee
    if (hParams.get("typnomencl") != null) {
      PAR2 = hParams.get("typnomencl").toString();
      logger.debug("Type nomenclature = " + PAR2);
    }
    // Recuperation du 3 eme paramatre et attribution a la variable associee
    if (hParams.get("votop") != null) {
      PAR3 = hParams.get("votop").toString();
      logger.debug("Vote par opération = " + PAR3);
    }
    // Recuperation des tables de reference
    tablesRef = getTablesReference(CTRL_ID);
    // The order of the tables matters: the first document gives the operations and the second
    // gives the fonctions. Any further document is ignored. A null or empty list stops the parse.
    if (tablesRef != null && tablesRef.size() != 0) {
      // Position of the current document in tablesRef, used to tell the operation table from the
      // fonction table.
      int i = -1;
      for (Document doc : tablesRef) {
        i++;
        if (i == 0) {
          // Recuperation de la liste des operations
          Nodes nodesListeOperation = doc.query("/Operations/Operation/text()");
          for (int j = 0; j < nodesListeOperation.size(); j++) {
            listeOperation.add(nodesListeOperation.get(j).getValue());
          }
        } else if (i == 1) {
          // Recuperation de la liste des fonctions
          Nodes nodesListeFonction = doc.query("/Fonctions/Fonction/text()");
          for (int j = 0; j < nodesListeFonction.size(); j++) {
            listeFonction.add(nodesListeFonction.get(j).getValue());
          }
        }
      }
    } else {
      logger.error(new StringBuffer("La/Les table(s) de référence du controle").append(CTRL_ID).append("n'est pas définie").toString());
      // Without reference tables no line can be checked, so the whole document is rejected.
      throw new SAXException();
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see fr.quanenix.finances.dgfip.obmevo.controls.core.Control#startElement(String,
   *      String, String, Attributes, String)
   */
  public void startElement(final String uri, final String localName, final String qName, final Attributes atts, final String xpath) throws SAXException {
    // On vide anos a chaque nouvelle piece
    if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
      // anos is cleared when a piece starts and returned when it ends, so each returned list holds
      // only that piece's anomalies. The same list object is reused for every piece.
      anos.clear();
    }
    // Debut d'une ligne de piece : on efface les variables de valeur et d'id de noeud
    if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/")) {
      // These fields are reset to "" rather than null so that startsWith() and equals() in
      // endElement work when the line has no Fonction or Operation. Nature is not reset here and
      // keeps the last value read.
      fonctionNodeId = "";
      fonction = "";
      operationNodeId = "";
      operation = "";
      isFonctionOK = false;
    }
    // Recuperation de la valeur de l'exercice
    if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/")) {
      exercice = atts.getValue("V");
    }
    // Recuperation de la valeur de l'identifiant bordereau
    if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/")) {
      idBordereau = atts.getValue("V");
    }
    // Recuperation de la valeur du type de bordeau
    if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
      typeBordereau = atts.getValue("V");
    }
    // Recuperation de la valeur de l'identifiant x mandat, x titre ...
    if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/IdPce/")) {
      idPce = atts.getValue("V");
    }
    // Affectation d'un identifiant de noeud pour l'element
    // LigneDePiece
    if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/")) {
      // The line's node id is used to point the anomaly at the line when the Operation or Fonction
      // child is absent.
      ligneNodeId = atts.getValue("ano:node-id");
    }
    // Affectation d'un identifiant de noeud pour l'element
    // Operation
    if (xpath.endsWith(CHEMIN_LIGNEPIECE_OPERATION)) {
      operationNodeId = atts.getValue("ano:node-id");
      operation = atts.getValue("V");
    }
    // Recuperation de la valeur de l'element Nature
    if (xpath.endsWith(CHEMIN_LIGNEPIECE_NATURE)) {
      nature = atts.getValue("V");
    }
    // Affectation d'un identifiant de noeud pour l'element
    // Fonction
    if (xpath.endsWith(CHEMIN_LIGNEPIECE_FONCTION)) {
      fonctionNodeId = atts.getValue("ano:node-id");
      fonction = atts.getValue("V");
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see fr.quanenix.finances.dgfip.obmevo.controls.core.Control#endElement(String,
   *      String, String, String)
   */
  public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
    // Pour chaque LigneDePiece
    if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/")) {
      // This is a prefix match: a reference entry "01" accepts the fonctions "01" and "012".
      for (int i = 0; i < listeFonction.size(); i++) {
        if (fonction.startsWith(listeFonction.get(i))) {
          isFonctionOK = true;
          break;
        }
      }
      // Verification de l'operation : l'operation doit faire partie de la liste
      // de reference
      if ((nature.startsWith("651") || nature.equals("6564")) && PAR1.equals("M52")) {
        // With the Nature type and a vote by operation, a missing operation or one outside the
        // reference list gives MDEP47.
        if (PAR2.equals("Nature") && PAR3.equals("true") && !listeOperation.contains(operation)) {
          Anomalie ano = addPesAnomalie(this, getDocumentModel(), messageAnomalie, true, exercice, typeBordereau, idBordereau, "MDEP47", null, "Piece",
              idPce);
          // Si l'operation n'existe pas : on pointe l'element
          // LignePiece
          if (operation.equals("")) {
            // There is no Operation node to point at, so the line is targeted and the missing
            // child is named.
            ano.addNode(ligneNodeId, "Operation");
          } else {
            // Sinon elle ne fait pas partie de la liste de
            // reference
            // : on pointe vers l'element Operation
            ano.addNode(operationNodeId);
          }
          anos.add(ano);
        } else if (PAR2.equals("Nature-ref-fonct") && PAR3.equals("true")
            && (!listeOperation.contains(operation) || !isFonctionOK)) {
          // With Nature-ref-fonct, operation and fonction are both checked, and one anomaly can
          // point at up to two nodes.
          Anomalie ano = addPesAnomalie(this, getDocumentModel(), messageAnomalie, true, exercice, typeBordereau, idBordereau, "MDEP47", null, "Piece",
              idPce);
          // Si l'operation n'existe pas : on pointe l'element
          // LignePiece
          if (operation.equals("")) {
            ano.addNode(ligneNodeId, "Operation");
          } else if (!listeOperation.contains(operation)) {
            // Sinon elle ne fait pas partie de la liste de
            // reference
            // : on pointe vers l'element Operation
            ano.addNode(operationNodeId);
          }
          // Si la fonction n'existe pas : on pointe l'element
          // LignePiece
          if (fonction.equals("")) {
            // There is no Fonction node to point at, so the line is targeted and the missing child
            // is named.
            ano.addNode(ligneNodeId, "Fonction");
          } else {
            // Sinon elle ne fait pas partie de la liste de
            // reference
            // : on pointe vers l'element Fonction
            if (!isFonctionOK) {
              ano.addNode(fonctionNodeId);
            }
          }
          anos.add(ano);
        }
      }
      // With the Fonction type and no vote by operation, any operation present is itself an
      // anomaly (MDEP48), and so is a fonction outside the reference list.
      if ((nature.startsWith("651") || nature.equals("6564")) && PAR1.equals("M52") && PAR2.equals("Fonction") && PAR3.equals("false")) {
        if (!operation.equals("") || !isFonctionOK) {
          Anomalie ano = addPesAnomalie(this, getDocumentModel(), messageAnomalie, true, exercice, typeBordereau, idBordereau, "MDEP48", null, "Piece",
              idPce);
          if (!operation.equals("")) {
            ano.addNode(operationNodeId);
          }
          // Si la fonction n'existe pas : on pointe l'element
          // LignePiece
          if (fonction.equals("")) {
            ano.addNode(ligneNodeId, "Fonction");
          } else {
            // Sinon elle ne fait pas partie de la liste de
            // reference
            // : on pointe vers l'element Fonction
            if (!isFonctionOK) {
              ano.addNode(fonctionNodeId);
            }
          }
          anos.add(ano);
        }
      }
    }
    // Fin d'une piece
    if (xpath.endsWith(DEP17.ON_RETURN_ANOMALIE)) {
      // Si le statut du controle n'a pas ete change : on passe a OK
      if (getStatusControle() == 2) {
        // Status 2 is the initial value. It moves to 0 only if nothing else has changed it;
        // anomalies found here do not change the status.
        setStatusControle(0);
      }
      // On ajoute les anomalies au compteur et on renvoie le tableau
      // d'anomalies
      compteurAnos += anos.size();
      // The returned list is the shared field and is cleared at the next piece start.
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
    // Attention : cette methode doit etre appelee AVANT startDocument
    hParams = params;
  }

  /**
   * The identifier is the simple class name, also used to look up the reference tables.
   */
  @Override
  public String getControlId() {
    return CTRL_ID;
  }

}
