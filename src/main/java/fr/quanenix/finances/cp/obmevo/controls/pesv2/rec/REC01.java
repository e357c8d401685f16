/*
 * Checks each receipt piece of a PES_RecetteAller flow by comparing its DteAsp date with the
 * DteBordEm emission date of its bordereau, as a SAX-driven control. startElement reads the
 * bordereau identifiers, the piece id and both dates from the V attribute of their elements. It
 * resets the piece values at each Piece start and the emission date at each Bordereau start.
 * endElement runs the comparison when a Piece closes and returns that piece's anomaly list, and
 * returns null for any other element end. startDocument must run first to load the message
 * provider and the initial status; endDocument logs the running total.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.rec;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class REC01 extends ControlUtilsPes {

  public static final String CTRL_ID = REC01.class.getSimpleName();
  private static final Logger logger = Logger.getLogger(REC01.class);
  /**
   * Anomalies of the current piece. The same list instance is cleared at each Piece start and
   * returned from endElement, so a caller holding it sees it emptied when the next piece begins.
   */
  private final ArrayList<ControlReturn> anos;
  private MessagesProvider messageAnomalie;
  /**
   * Total anomalies over the whole document, logged by endDocument.
   */
  private int compteurAnos;
  /**
   * Dates are parsed as year-month-day; DateFormat is lenient by default, so out-of-range fields
   * roll over instead of failing.
   */
  private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
  /**
   * Node id of the DteAsp element, where the anomaly is located; empty when the piece has none.
   */
  private String dateAspNodeId = "";
  private String exercice, idBordereau, typeBordereau, dateAsp, dateEmission;
  private String idPce = null;
  /**
   * Suffix of the Piece element path, the unit at which anomalies are reset and returned.
   */
  private static final String ON_RETURN_ANOMALIE = "/PES_RecetteAller/Bordereau/Piece/";
  private static final String CHEMIN_PIECE_DATE_ASP = ON_RETURN_ANOMALIE + "BlocPiece/DteAsp/";
  private static final String CHEMIN_BORDEREAU_DATE_EMISSION = "/PES_RecetteAller/Bordereau/BlocBordereau/DteBordEm/";

  public REC01() {
    anos = new ArrayList<ControlReturn>();
    compteurAnos = 0;
  }

  public void startDocument() throws SAXException {
    logger.info(CTRL_ID + " : Début du controle.");
    messageAnomalie = getMessagesProvider();
    // Status 2 holds until the first piece is checked; endElement then moves it to 0.
    setStatusControle(2);
  }

  public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
      throws SAXException {
    
    // Each bordereau starts with no emission date, so a date read in one bordereau is not compared
    // with the pieces of the next.
    if(xpath.endsWith("/PES_RecetteAller/Bordereau/")) {
      dateEmission = "";
    }
    
    // Piece start: forget the previous piece's date, node and anomalies.
    if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
      dateAspNodeId = "";
      anos.clear();
      dateAsp = "";
    }

    // Each value comes from the V attribute; under the SAX Attributes contract, a missing
    // attribute yields null.
    if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/")) {
      exercice = atts.getValue("V");
    } else if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/")) {
      idBordereau = atts.getValue("V");
    } else if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
      typeBordereau = atts.getValue("V");
    } else if (xpath.endsWith("/Bordereau/Piece/BlocPiece/IdPce/")) {
      idPce = atts.getValue("V");
    }else if (xpath.endsWith(CHEMIN_PIECE_DATE_ASP)) {
      dateAsp = atts.getValue("V");
      dateAspNodeId = atts.getValue("ano:node-id");
    } else if (xpath.endsWith(CHEMIN_BORDEREAU_DATE_EMISSION)) {
      dateEmission = atts.getValue("V");
    }

  }

  public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
      throws SAXException {
    // Only a piece with a non-empty DteAsp whose text differs from the emission date is checked;
    // equal strings pass without parsing. Example: DteAsp 2021-03-01 against DteBordEm 2021-03-05
    // is not after it and raises MREC01, while 2021-03-10 passes.
    if (xpath.endsWith(ON_RETURN_ANOMALIE) && dateAsp != null && !dateAsp.equals("") && !dateAsp.equals(dateEmission)) {
      try {
        final Date date1 = df.parse(dateAsp);
        final Date date2 = df.parse(dateEmission);

        // anomaly when the date differs from the bordereau emission date and is not after it
        if (!date1.after(date2)) {
          // The anomaly carries the bordereau keys and the piece id, and is located on the DteAsp
          // node.
          final Anomalie anomalie = addPesAnomalie(this, getDocumentModel(), messageAnomalie, false, exercice,
              typeBordereau, idBordereau, "MREC01", dateAspNodeId, "Piece", idPce);

          anos.add(anomalie);
        }
      } catch (final ParseException e) {
        // An unparsable date is only printed, and the piece then yields an empty list.
        e.printStackTrace();
      }

      compteurAnos += anos.size();
      // Only the initial status 2 is replaced, so a status set elsewhere is kept.
      if (getStatusControle() == 2)
        setStatusControle(0);

      return anos;
    } else {
      return null;
    }
  }

  /**
   * The remaining SAX callbacks do nothing: the control reads only element starts and ends with
   * their attributes.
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
