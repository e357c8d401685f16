/*
 * Flags any document that contains a PJRef element at any depth. endElement sets the status to 0
 * when a path ending in /PJRef/ closes. startDocument sets the starting status of 2, and
 * endDocument logs the final one.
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
 * Signale la pr&eacute;sence d'une balise PJRef.
 *
 */
public class COMP58 extends ControlUtilsPes {

  private static final Logger logger = Logger.getLogger(COMP58.class);

  public static final transient String CTRL_ID = COMP58.class.getSimpleName();
  
  /**
   * The leading slash makes this match only a segment named exactly PJRef, not one merely ending
   * in it.
   */
  private final String CHEMIN_PJREF = "/PJRef/";
  
  /**
   * constructeur par defaut
   */
  public COMP58() {
    super();
  }

  @Override
  public void startDocument() throws SAXException {
    logger.info(CTRL_ID+" : D\u00e9but du controle.");
    // Without any PJRef the status remains 2 through endDocument.
    this.setStatusControle(2);
  }

  /**
   * Nothing needs tracking on open, because endElement receives the full path itself.
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
      throws SAXException {
  }

  @Override
  public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
      throws SAXException {

    // Each PJRef close sets 0 again, and no count is kept, so one or many occurrences give the
    // same result.
    if (xpath.endsWith(CHEMIN_PJREF)) {
      this.setStatusControle(0);
    }
    // No ControlReturn list is produced; the status is the only output.
    return null;
  }

  @Override
  public void setDocumentLocator(Locator locator) {
    // rien
  }

  @Override
  public void endDocument() throws SAXException {
    // The logged label is vStatuts at the status, which is 2 or 0.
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
    // The identifier is the simple class name, COMP58.
    return CTRL_ID;
  }
}
