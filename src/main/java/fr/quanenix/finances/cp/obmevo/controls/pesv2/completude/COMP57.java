/*
 * Looks at which root blocks appear inside a PES_Aller document. startElement raises a flag for
 * any element whose path ends in PES_DepenseAller, PES_RecetteAller or PES_PJ. When an element
 * ending in PES_Aller closes, endElement sets the status from 2 to 0 if PES_PJ was seen and
 * neither of the other two was. Child start events all come before their parent closes, so by then
 * the flags cover its whole content.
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
 * Si PES_DepenseAller et PES_RecetteAller sont absents alors PES_PJ doit &ecirc;tre pr&eacute;sent.
 *
 */
public class COMP57 extends ControlUtilsPes {

  private static final Logger logger = Logger.getLogger(COMP57.class);

  public static final transient String CTRL_ID = COMP57.class.getSimpleName();
  
  /**
   * The flags are set at any depth and are never cleared, so they record presence anywhere in the
   * document so far.
   */
  private boolean isDepense = false;
  private boolean isRecette = false;
  private boolean isPJ = false;
  
  /**
   * constructeur par defaut
   */
  public COMP57() {
    super();
  }

  @Override
  public void startDocument() throws SAXException {
    logger.info(CTRL_ID+" : D\u00e9but du controle.");
    // The status starts at 2 and changes only in endElement.
    this.setStatusControle(2);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
      throws SAXException {
    if (xpath.endsWith("/PES_DepenseAller/")) {
      this.isDepense = true;
    }
    if (xpath.endsWith("/PES_RecetteAller/")) {
      this.isRecette = true;
    }
    if (xpath.endsWith("/PES_PJ/")) {
      this.isPJ = true;
    }
  }

  @Override
  public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
      throws SAXException {

    // The suffix has no leading slash, so any path segment ending in PES_Aller triggers the test.
    if (xpath.endsWith("PES_Aller/")) {
      // For example, PES_PJ alone gives 0, PES_PJ with PES_RecetteAller leaves 2, and a document
      // with none of the three also leaves 2.
      if (!isDepense && !isRecette && isPJ) {
        this.setStatusControle(0);
      }
    }
    // The verdict is carried only by the status.
    return null;
  }

  @Override
  public void setDocumentLocator(Locator locator) {
    // rien
  }

  @Override
  public void endDocument() throws SAXException {
    // The logged label is vStatuts indexed by the status, which is 2 or 0.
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
    // The identifier is the simple class name, COMP57.
    return CTRL_ID;
  }
}
