/*
 * Checks that the local product code (CodProdLoc) of each line of each piece belongs to a
 * configured list of allowed codes. setParameters must be called before startDocument, which reads
 * the codProd parameter as a String array into codesProduit. With no such parameter the list stays
 * empty, so every line is reported. startElement resets the per-piece anomalies and per-line
 * values and captures the identifiers and the line's code. endElement tests each line as it closes
 * and returns the piece's anomalies when the Piece closes.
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

public class REC03 extends ControlUtilsPes {

  public static final String CTRL_ID = REC03.class.getSimpleName();
  private static final Logger logger = Logger.getLogger(REC03.class);
  private final ArrayList<ControlReturn> anos;
  /**
   * Parameters stored by setParameters; startDocument dereferences this field, so it must be set
   * first.
   */
  private Hashtable<String, Object> hParams;
  private MessagesProvider messageAnomalie;
  private int compteurAnos;
  private String codProdLocNodeId, ligneNodeId = "";
  private String exercice, idBordereau, typeBordereau, codProdLoc;
  private String idPce = null;
  /**
   * Allowed codes, built in startDocument; contains() compares strings exactly, case included.
   */
  private ArrayList<String> codesProduit = null;
  private static final String ON_RETURN_ANOMALIE = "/PES_RecetteAller/Bordereau/Piece/";
  private static final String CHEMIN_LIGNE_PIECE_COD_PROD_LOC = ON_RETURN_ANOMALIE
      + "LigneDePiece/BlocLignePiece/InfoLignePiece/CodProdLoc/";

  public REC03() {
    anos = new ArrayList<ControlReturn>();
    compteurAnos = 0;
  }

  public void startDocument() throws SAXException {
    logger.info(CTRL_ID + " : Début du controle.");
    messageAnomalie = getMessagesProvider();
    setStatusControle(2);
    codesProduit = new ArrayList<String>();

    // If the parameter is absent, codesProduit stays empty.
    if (hParams.get("codProd") != null) {
      final String[] codes = (String[]) hParams.get("codProd");
      for (final String code : codes) {
        codesProduit.add(code);
      }
      // Space-separated list built only for the debug log.
      final StringBuilder sb = new StringBuilder("");
      for (final String code : codesProduit) {
        sb.append(code).append(" ");
      }
      logger.debug("Liste des codes produits = " + sb.toString());
    }

  }

  public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
      throws SAXException {
    if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
      anos.clear();
    } else if (xpath.endsWith(ON_RETURN_ANOMALIE + "LigneDePiece/")) {
      codProdLocNodeId = "";
      codProdLoc = "";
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
    } else if (xpath.endsWith(CHEMIN_LIGNE_PIECE_COD_PROD_LOC)) {
      codProdLoc = atts.getValue("V");
      codProdLocNodeId = atts.getValue("ano:node-id");
    }
  }

  public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
      throws SAXException {
    // Example: with codProd {"A1","B2"}, a line with CodProdLoc A1 passes, while one with C3 or
    // with no code raises MREC03.
    if (xpath.endsWith(ON_RETURN_ANOMALIE + "LigneDePiece/") && !codesProduit.contains(codProdLoc)) {
      // The anomaly is created without a node; its location is added just below.
      final Anomalie anomalie = addPesAnomalie(this, getDocumentModel(), messageAnomalie, false, exercice,
          typeBordereau, idBordereau, "MREC03", null, "Piece", idPce);

      // missing code: point at the line, otherwise at the code node itself
      if (codProdLoc.equals("")) {
        anomalie.addNode(ligneNodeId, "CodProdLoc");
      } else {
        anomalie.addNode(codProdLocNodeId);
      }

      anos.add(anomalie);
    }

    // Piece end: add the piece's count to the total and return its list, which is cleared again at
    // the next Piece start.
    if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
      compteurAnos += anos.size();
      if (getStatusControle() == 2)
        setStatusControle(0);

      return anos;
    } else {
      return null;
    }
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
    // The map is kept as given and read only in startDocument.
    hParams = params;
  }

}
