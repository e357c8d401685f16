/*
 * Checks, while the document is streamed through SAX-style callbacks that also pass the current
 * xpath, that a STGE_LOC element is neither empty nor starting with a space when the last CODE_MVT
 * value read was "101". startElement saves the line number and node id of STGE_LOC and the unique
 * id of the FEN0071A element. endElement captures the CODE_MVT and ENTETE/ID_AE text and, when
 * STGE_LOC closes, builds one Anomalie from those saved fields. Because the values live in shared
 * fields, CODE_MVT must close before the STGE_LOC it governs.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.sortiesdirectesstock;

import fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl;
import fr.quanenix.finances.cp.obmevo.controls.Anomalie;
import fr.quanenix.finances.cp.obmevo.controls.IdGenerator;
import fr.quanenix.finances.cp.obmevo.controls.Node;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class F001 extends AbstractUnitControl {
  private static final Logger logger = Logger.getLogger(F001.class);
  
  public static final transient String CTRL_ID = "CTL-F001";

  private Hashtable<String, Object> hParams;
  
  private static final String PATH_FEN0071A = "FEN0071A/";
  private static final String PATH_ENTETE_IDAE = "/ENTETE/ID_AE/";
  private static final String PATH_CODE_MVT = "/CODE_MVT/";
  private static final String PATH_STGE_LOC = "/STGE_LOC/";

  private String codeMvt;              // code du mouvement de l'enreg.
  private String numLigneTexte;        // N° de ligne du .txt origine.
  private String ID_SERVICE_FAIT_Unique = null;
  private String entete_IdAE;
  private String nodeId;
  /**
   * One buffer per open element: characters appends to the top one, so at endElement the top holds
   * only the text of the element being closed, not the text of its children.
   */
  private Stack<StringBuilder> chars = new Stack<StringBuilder>();

  public F001() {
    super();
  }

  public void setDocumentLocator (Locator locator) {
    // Nothing to do.    
  }

  public void startDocument() throws SAXException {
    logger.debug("In CTL-F001");
  }

  public void endDocument() throws SAXException {
    // Nothing to do.    
  }

  public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {
    // Nothing to do.    
  }

  public void endPrefixMapping(String prefix, String xpath) throws SAXException {
    // Nothing to do.    
  }

  /**
   * Runs before any character data of the element, so the attribute values saved here are ready
   * when endElement closes the same STGE_LOC.
   */
  public void startElement(String uri, String localName, String qName,
          Attributes atts, String xpath) 
          throws SAXException {
    
    if (xpath.endsWith(PATH_STGE_LOC)) {
      // Memo N° de ligne du .txt origine.
      if (atts.getValue("txt2xml:LineTxt") != null) {
          numLigneTexte = atts.getValue("txt2xml:LineTxt");
      } else numLigneTexte = "";
      // Memo nodeId de <STGE_LOC> pour automatic-locator.
      nodeId = atts.getValue("ano:node-id");
    }
    // Memo ID_SERVICE_FAIT_Unique pour xpath.
    else if (xpath.endsWith(PATH_FEN0071A)) ID_SERVICE_FAIT_Unique = atts.getValue("ano:unique-id");

    // Pushed for every element and matched by the pop at the end of endElement, so the stack size
    // always equals the nesting depth.
    chars.push(new StringBuilder());
  }  
  
  /**
   * Returns an empty vector for every element except a failing STGE_LOC, which yields exactly one
   * anomaly; the closing element's buffer is popped before returning in every case.
   */
  public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
    Vector<Anomalie> ret = new Vector<Anomalie>();
    String msg, path, anoId, libelleLien;
    Hashtable<String, Object> xslParams;
    Anomalie ano;

    // Mémo CODE_MVT
    if (xpath.endsWith(PATH_CODE_MVT)){
      // Kept until the next CODE_MVT closes, so a later STGE_LOC is judged by the most recent
      // value read.
      codeMvt = chars.peek().toString(); 
    }
    // Mémo ID_AE courant 
    else if (xpath.endsWith(PATH_ENTETE_IDAE)) {
      entete_IdAE = chars.peek().toString();
    }
    // Anomalies si location vide pour mvt=101.
    else if (xpath.endsWith(PATH_STGE_LOC)) {
      String stgeLoc = chars.peek().toString();
      // Example: with codeMvt "101", text "" or " A1" raises an anomaly while "A1" does not; any
      // other code, or no CODE_MVT read yet, raises none.
      if ("101".equals(codeMvt)
          && (stgeLoc.length() == 0 || stgeLoc.substring(0, 1).equals(" "))) {
        // Si N° de ligne du .txt origine + ": ".
        msg = (numLigneTexte.length() > 0) ? "Ligne n°"+numLigneTexte+" : " : "";
        // The configured HTML message of the control, prefixed by the line number when one was
        // recorded, e.g. "Ligne n°12 : " followed by that message.
        msg += this.getDocumentModel().getControlById("CTL-F001").getMessage().getHtmlContent();
        // Message anomalie.
        path = "@ano:unique-id='" + ID_SERVICE_FAIT_Unique + "'";
        anoId = IdGenerator.nextId();
        libelleLien = "Entete " + entete_IdAE; 
        
        xslParams = new Hashtable<String, Object>();
        xslParams.put("anoId", anoId);
        xslParams.put("presentation", "src");

        ano = new Anomalie(
            anoId,
            this.getDocumentModel().getControlById("CTL-F001").getId(), 
            this.getDocumentModel().getControlById("CTL-F001").getLibelle(), 
            this.getDocumentModel().getDocumentId(),
            "FEN0071A", "SDS", entete_IdAE, localName, libelleLien, 
            msg, 
            this.getDocumentModel().getControlById("CTL-F001").getRegle().getHtmlContent(), 
            this.getDocumentModel().getControlById("CTL-F001").getSeverity(), 
            path,
            xslParams
        );
        // Attaches the node id saved from the STGE_LOC attributes so the anomaly points at that
        // element.
        ano.addNode(new Node(nodeId));
        ret.add(ano);
      }
    }

    chars.pop();
    return ret;
  }

  public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
    chars.peek().append(ch, start, length);
  }

  public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {
    // Nothing to do.    
  }

  public void processingInstruction(String target, String data, String xpath) throws SAXException {
    // Nothing to do.    
  }

  public void skippedEntity(String name, String xpath) throws SAXException {
    // Nothing to do.    
  }

  public void setParameters(Hashtable<String, Object> params) {
    // Nothing to do.    
  }
}
