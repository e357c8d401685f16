/*
 * Requires an IdConv identifier on every line of a piece whose TypPce is 10, reporting one anomaly
 * per line that lacks it. startElement resets the piece type and anomalies at each Piece start,
 * and resets idConv and records the line node at each LigneDePiece start. It also captures the
 * bordereau keys, piece id, piece type and the line's IdConv. endElement tests each line as it
 * closes and returns the piece's anomalies when the Piece closes. startDocument must run first to
 * load messages and set the status.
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

public class REC04 extends ControlUtilsPes {

  public static final String CTRL_ID = REC04.class.getSimpleName();
  private static final Logger logger = Logger.getLogger(REC04.class);
  private final ArrayList<ControlReturn> anos;
  private MessagesProvider messageAnomalie;
  private int compteurAnos;
  /**
   * Node id of the current line, where the anomaly is anchored because IdConv may be absent.
   */
  private String ligneNodeId = "";
  private String exercice, idBordereau, typeBordereau, idConv, idPce;
  /**
   * Reset at piece start. A piece without TypPce leaves it null.
   */
  private String typPce = null;
  private static final String ON_RETURN_ANOMALIE = "/PES_RecetteAller/Bordereau/Piece/";
  private static final String CHEMIN_LIGNE_PIECE_ID_CONV = ON_RETURN_ANOMALIE
      + "LigneDePiece/BlocLignePiece/LiensIdent/IdConv/";

  public REC04() {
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
    if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
      anos.clear();
      // Clearing the type here keeps one piece's type from applying to the next.
      typPce = null;
    } else if (xpath.endsWith(ON_RETURN_ANOMALIE + "LigneDePiece/")) {
      // Empty until an IdConv element is read on this line.
      idConv = "";
      ligneNodeId = atts.getValue("ano:node-id");
    }

    if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/")) {
      exercice = atts.getValue("V");
    } else if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/")) {
      idBordereau = atts.getValue("V");
    } else if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
      typeBordereau = atts.getValue("V");
    } else if (xpath.endsWith("/Bordereau/Piece/BlocPiece/IdPce/")) {
      idPce = atts.getValue("V");
    } else if (xpath.endsWith("/Bordereau/Piece/BlocPiece/TypPce/")) {
      // The type is captured on element start, so only lines that close after TypPce has been read
      // are checked against it.
      typPce = atts.getValue("V");
    } else if (xpath.endsWith(CHEMIN_LIGNE_PIECE_ID_CONV)) {
      idConv = atts.getValue("V");
    }
  }

  public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
      throws SAXException {
    // piece type 10 requires an IdConv on each line
    if (xpath.endsWith(ON_RETURN_ANOMALIE + "LigneDePiece/") && "10".equals(typPce)
        && idConv.length() <= 0) {
      // The anomaly is tagged IdConv on the line node, with the piece id as context.
      final Anomalie anomalie = addPesAnomalieWithTag(this, getDocumentModel(), messageAnomalie, false, exercice,
          typeBordereau, idBordereau, "MREC04", ligneNodeId, "IdConv", "Piece", idPce);

      anos.add(anomalie);
    }

    // Piece end: add to the total, move status 2 to 0 once, and return the shared list.
    if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
      compteurAnos += anos.size();
      if (getStatusControle() == 2)
        setStatusControle(0);

      return anos;
    } else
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
