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
 * si le bloc InfoDematerialisee est pr&eacute;sent alors le bloc Signature ne peut pas &ecirc;tre vide
 * 
 *
 */
public class COMP60 extends ControlUtilsPes {

  private static final Logger logger = Logger.getLogger(COMP60.class);
  
  public static final transient String CTRL_ID = COMP60.class.getSimpleName();
  
  /**
   * This flag is set when either header's InfoDematerialisee opens and is never cleared.
   */
  private boolean isInfoDemat = false;

  private static final String CHEMIN_ENTETE_RECETTE_INFODEMAT = "/PES_RecetteAller/EnTeteRecette/InfoDematerialisee/";
  private static final String CHEMIN_ENTETE_DEPENSE_INFODEMAT = "/PES_DepenseAller/EnTeteDepense/InfoDematerialisee/";
  
  /**
   * There is no leading slash, and the value is used with contains. It therefore matches any
   * element nested inside Signature, or inside any segment ending in Signature.
   */
  private final String CHEMIN_SIGN = "Signature/";
      
  /**
   * constructeur par defaut
   */
  public COMP60() {
    super();
  }

  @Override
  public void startDocument() throws SAXException {
    logger.info(CTRL_ID+" : D\u00e9but du controle.");
    // The status starts at 2 and only ever drops to 0.
    this.setStatusControle(2);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
      throws SAXException {
    if (xpath.endsWith(CHEMIN_ENTETE_RECETTE_INFODEMAT) || xpath.endsWith(CHEMIN_ENTETE_DEPENSE_INFODEMAT)) {
      this.isInfoDemat = true;
    }
  }

  @Override
  public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
      throws SAXException {

    // Order matters here. A Signature closing before InfoDematerialisee has opened is ignored,
    // while every element inside one closing after it sets the status to 0: an empty Signature
    // does not.
    if (xpath.contains(CHEMIN_SIGN) && !xpath.endsWith(CHEMIN_SIGN)) {
      if (this.isInfoDemat) {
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
    return CTRL_ID;
  }
}
