/*
 * Flags each piece of a PES_RecetteAller bordereau whose ObjPce object is missing or empty,
 * collecting anomalies per bordereau instead of per piece. startElement clears the list at each
 * Bordereau start, resets the object at each Piece start, and records the bordereau identifiers
 * and the piece's ObjPce value. endElement adds an anomaly when a Piece closes with an empty
 * object and returns the whole list when the Bordereau closes. startDocument must run before any
 * element to load the message provider and the initial status.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.rec;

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

public class REC02 extends ControlUtilsPes {

  public static final String CTRL_ID = REC02.class.getSimpleName();
  private static final Logger logger = Logger.getLogger(REC02.class);
  private final ArrayList<ControlReturn> anos;
  private MessagesProvider messageAnomalie;
  private int compteurAnos;
  /**
   * Node id of the current Piece element; the anomaly points there because ObjPce may be absent.
   */
  private String pieceNodeId = "";
  private String exercice, idBordereau, typeBordereau;
  /**
   * Set to an empty string at each piece start and stays empty if no ObjPce is read; it becomes
   * null if ObjPce has no V attribute.
   */
  private String objet = null;
  /**
   * Bordereau path suffix: anomalies accumulate across all its pieces until this element ends.
   */
  private static final String ON_RETURN_ANOMALIE = "/PES_RecetteAller/Bordereau/";
  private static final String CHEMIN_PIECE_OBJET = "/PES_RecetteAller/Bordereau/Piece/BlocPiece/ObjPce/";

  public REC02() {
    anos = new ArrayList<ControlReturn>();
    compteurAnos = 0;
  }

  public void startDocument() throws SAXException {
    logger.info(CTRL_ID + " : Début du controle.");
    messageAnomalie = getMessagesProvider();
    setStatusControle(2);
  }

  public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
      throws SAXException {
    // anomalies are collected for the whole bordereau
    if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
      anos.clear();
    }

    // Piece start: assume no object until ObjPce is read.
    if (xpath.endsWith(ON_RETURN_ANOMALIE + "Piece/")) {
      objet = "";
      pieceNodeId = atts.getValue("ano:node-id");
    }

    if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/")) {
      exercice = atts.getValue("V");
    } else if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/")) {
      idBordereau = atts.getValue("V");
    } else if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
      typeBordereau = atts.getValue("V");
    } else if (xpath.endsWith(CHEMIN_PIECE_OBJET)) {
      objet = atts.getValue("V");
    }

  }

  public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
      throws SAXException {

    // A null value is excluded, so an ObjPce element without V raises nothing; only an absent
    // element or V="" gives length 0. Example: a bordereau of three pieces, one of them without
    // ObjPce, returns one MREC02 anomaly when it ends.
    if (xpath.endsWith(ON_RETURN_ANOMALIE + "Piece/") && objet != null && objet.length() <= 0) {
      // The anomaly is tagged ObjPce and anchored on the Piece node, with Bordereau as context and
      // no piece id.
      final Anomalie anomalie = addPesAnomalieWithTag(this, getDocumentModel(), messageAnomalie, false, exercice,
          typeBordereau, idBordereau, "MREC02", pieceNodeId, "ObjPce", "Bordereau", null);

      anos.add(anomalie);
    }

    if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
      compteurAnos += anos.size();
      if (getStatusControle() == 2)
        setStatusControle(0);

      // The same list instance is returned each time and is cleared when the next Bordereau
      // starts.
      return anos;
    }

    // Any other element end returns null, meaning there is nothing to report yet.
    return null;
  }

  /**
   * The remaining SAX callbacks do nothing; only element starts and ends are used.
   */
  public void setDocumentLocator(Locator locator) {

  }

  public void endDocument() throws SAXException {
    logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. ").append(compteurAnos)
        .append(" anomalie(s). Statut : ").append(vStatuts[getStatusControle()]));
  }

  public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {

  }

  public void endPrefixMapping(String prefix, String xpath) throws SAXException {

  }

  public void characters(char[] ch, int start, int length, String xpath) throws SAXException {

  }

  public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {

  }

  public void processingInstruction(String target, String data, String xpath) throws SAXException {

  }

  public void skippedEntity(String name, String xpath) throws SAXException {

  }

  @Override
  public String getControlId() {
    return CTRL_ID;
  }

  @Override
  public void setParameters(Hashtable<String, Object> params) {
    
  }

}
