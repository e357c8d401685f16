/*
 * Applies the revenue line check of 762, 764 or 768 prefixes to bordereau type 01 with piece type
 * 14 and nature 01. startElement keeps the latest bordereau, piece and line nature codes, with
 * TypPce and NatPce read directly under BlocPiece. endElement tests the codes as each LigneDePiece
 * under PES_RecetteAller closes. The status goes from 2 to 0 on the first failing line and stays
 * there for endDocument to log.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.completude;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Signale les lignes de pi&egrave;ce d'un bordereau de type 01 (pi&egrave;ce de type 14, nature 01)
 * dont la nature ne commence ni par 762, ni par 764, ni par 768.
 *
 */
public class COMP56 extends ControlUtilsPes {

  private static final Logger logger = Logger.getLogger(COMP56.class);

  public static final transient String CTRL_ID = COMP56.class.getSimpleName();

  /**
   * Each field keeps its last value across pieces until the next element on its path. An empty
   * start means no line is checked before TypBord, TypPce and NatPce have all been read.
   */
  private String typeBordereau = "";
  private String typPce = "";
  private String natPce = "";
  private String nature = "";
  
  /**
   * The tested code comes from the V attribute of Nature under InfoLignePiece.
   */
  private static final String CHEMIN_LIGNEPIECE_NATURE = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePiece/Nature/";
  
  /**
   * constructeur par defaut
   */
  public COMP56() {
    super();
  }

  @Override
  public void startDocument() throws SAXException {
    logger.info(CTRL_ID+" : D\u00e9but du controle.");
    // The status starts at 2, and only endElement lowers it, to 0.
    this.setStatusControle(2);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
      throws SAXException {
    if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
      this.typeBordereau = atts.getValue("V");
    }
    // Only a TypPce that is a direct child of BlocPiece matches this suffix.
    if (xpath.endsWith("/Bordereau/Piece/BlocPiece/TypPce/")) {
      this.typPce = atts.getValue("V");
    }
    if (xpath.endsWith("/Bordereau/Piece/BlocPiece/NatPce/")) {
      this.natPce = atts.getValue("V");
    }
    if (xpath.endsWith(CHEMIN_LIGNEPIECE_NATURE)) {
      this.nature = atts.getValue("V");
    }
  }

  @Override
  public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
      throws SAXException {

    // Because the line's Nature has already started, nature refers to this line at its close.
    if (xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/LigneDePiece/")) {

      // This uses the same codes as the expense check in bordereau terms, 01 with nature 01, but
      // with piece type 14 on the revenue side.
      if (this.typeBordereau.equals("01") && this.typPce.equals("14") && this.natPce.equals("01")) {
        
        // The three negated prefix tests are combined with AND: 768500 passes, while 7700 fails
        // all three and is flagged.
        if (!this.nature.startsWith("762") && !this.nature.startsWith("764") && !this.nature.startsWith("768")) {
          this.setStatusControle(0);
        }
      }
    }
    // The result is reported only through the status.
    return null;
  }

  @Override
  public void setDocumentLocator(Locator locator) {
    // rien
  }

  @Override
  public void endDocument() throws SAXException {
    // The logged label is vStatuts at the current status, which is 2 or 0.
    logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. Statut : ").append(vStatuts[this.getStatusControle()]));
  }

  @Override
  public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {
    // rien
  }

  @Override
  public void endPrefixMapping(String prefix, String xpath) throws SAXException {
    // rien
  }

  @Override
  public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
    // rien
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {
    // rien
  }

  @Override
  public void processingInstruction(String target, String data, String xpath) throws SAXException {
    // rien
  }

  @Override
  public void skippedEntity(String name, String xpath) throws SAXException {
    // rien

  }

  @Override
  public void setParameters(Hashtable<String, Object> params) {
    // rien
  }

  @Override
  public String getControlId() {
    // The identifier is the simple class name, COMP56.
    return CTRL_ID;
  }
}
