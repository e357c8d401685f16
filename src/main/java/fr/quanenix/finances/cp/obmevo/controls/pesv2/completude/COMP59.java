/*
 * Detects a repeated IdUnique value among PJRef elements. startElement stores each V attribute of
 * an IdUnique directly under PJRef and raises doublon at the first value already stored.
 * endElement turns that flag into status 0 when a PJRef closes. The status starts at 2 in
 * startDocument, and endDocument logs it.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.completude;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Les IdUnique des balises PJRef sont en doublon
 * Si l'IdUnique est rempli plusieurs fois alors doublon
 * Alors les IdUnique ne doivent pas &ecirc;tre en doublon.
 *
 */
public class COMP59 extends ControlUtilsPes {

  private static final Logger logger = Logger.getLogger(COMP59.class);

  public static final transient String CTRL_ID = COMP59.class.getSimpleName();
  
  private String idUnique = "";
  /**
   * This list holds the values seen so far. contains scans linearly, so n distinct ids cost about
   * n squared over 2 comparisons.
   */
  private final Vector<String> lIdUnique = new Vector<>();
  /**
   * Once set, the flag is never cleared, and it also stops further collection.
   */
  private boolean doublon = false;
  
  private final String CHEMIN_PJREF = "/PJRef/";
  /**
   * This resolves to /PJRef/IdUnique/, which only matches an IdUnique that is a direct child of
   * PJRef.
   */
  private final String CHEMIN_PJREF_ID = CHEMIN_PJREF + "IdUnique/";
  
  /**
   * constructeur par defaut
   */
  public COMP59() {
    super();
  }

  @Override
  public void startDocument() throws SAXException {
    logger.info(CTRL_ID+" : D\u00e9but du controle.");
    this.setStatusControle(2);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
      throws SAXException {

    // After the first repeat, values are no longer compared or stored, because the outcome is
    // already fixed.
    if (!doublon) {
      if (xpath.endsWith(CHEMIN_PJREF_ID)) {
        this.idUnique = atts.getValue("V");
        // For example, ids A, B, A: the third is found in the list, so doublon becomes true. An
        // IdUnique without V stores null, so two such elements also count as a repeat.
        if (this.lIdUnique.contains(this.idUnique)) {
          this.doublon = true;
        } else {
          this.lIdUnique.add(this.idUnique);
        }
      }
    }
  }

  @Override
  public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
      throws SAXException {

    // The status drops at the close of the PJRef holding the repeat, or at any later PJRef close.
    if (xpath.endsWith(CHEMIN_PJREF)) {
      if (this.doublon) {
        this.setStatusControle(0);
      }
    }
    return null;
  }

  @Override
  public void setDocumentLocator(Locator locator) {
    // rien
  }

  @Override
  public void endDocument() throws SAXException {
    // The logged label is vStatuts at the status, either 2 or 0.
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
    // The identifier is the simple class name, COMP59.
    return CTRL_ID;
  }
}
