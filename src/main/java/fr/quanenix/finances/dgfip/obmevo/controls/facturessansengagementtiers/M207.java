/*
 * Checks each invoice header of a FEN0052A document and records an anomaly when its ID_AMG starts
 * with "CRG" but no CODE_PAYS_OSD text was read. The SAX callbacks share a stack of text buffers
 * and a set of per-invoice fields. startElement resets the fields when a FACTURE opens and pushes
 * a buffer, and characters fills the top buffer. endElement captures NUM_FACT, ID_AMG and
 * CODE_PAYS_OSD text, tests the rule when ENTETE closes, and hands back the invoice's anomalies
 * when FACTURE closes. Paths are compared exactly, so only elements under FEN0052A/FACTURE/ENTETE/
 * feed the rule.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.facturessansengagementtiers;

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

/**
 * Controle CTL-M207 : signale une entete de facture dont l'ID_AMG commence
 * par "CRG" sans CODE_PAYS_OSD renseigne.
 */
public class M207
    extends AbstractUnitControl {
  /** le code du controle */
  public static final String CTRL_ID = "CTL-M207";
/** debut d'une facture */
public static final transient String RESET_COUNTER_PATH = "FEN0052A/FACTURE/";
  /** le xpath du noeud entete */
  public static final transient String ENTETE_PATH = "FEN0052A/FACTURE/ENTETE/";
  /** le xpath du noeud num fact */
  public static final transient String NUM_FACT_PATH="FEN0052A/FACTURE/ENTETE/NUM_FACT/";
  /** le xpath du noeud id_amg */
  public static final transient String ENTETE_ID_AMG = "FEN0052A/FACTURE/ENTETE/ID_AMG/";
  /** le xpath du noeud Code PAYS OSD */
  public static final transient String ENTETE_CODE_PAYS_OSD = "FEN0052A/FACTURE/ENTETE/CODE_PAYS_OSD/";
  /** for return of anomalies */
  public static final transient String RETURN_ANOMALIES_PATH = "FEN0052A/FACTURE/";
  /** le logger */
  private static final Logger logger = Logger.getLogger(M207.class);
  /** les parametres de validation */
  private Hashtable<String, Object> hParams;
  /**
   * Invoice fields start empty and are emptied again at each FACTURE start, so a header lacking an
   * element is tested against "" rather than a previous invoice's value.
   */
  private String numfact="";
  private String ID_Facture_Unique="";
  private String id_amg="";
  private String code_pays_osd="";
  /**
   * LineTxt attribute of the most recently started element other than FACTURE, or "" when that
   * element has none; at ENTETE end it reflects the last child opened inside the header.
   */
  private String numLigneTexte="";

  /**
   * Node id of the current ENTETE element, attached to the anomaly so it points at that header
   * node.
   */
  private String entete_Nod="";
  // Message a remplacer
  private static final String MSG_ENTETE_IDFACTURE = "#ENTETE_IDFACTURE#";
  private static final String MSG_POSTE_ID = "#POSTE_ID#";

  /* pour le libelle des noeuds */

  private Stack<StringBuffer> chars = new Stack<StringBuffer> ();
  /**
   * Anomalies of the current invoice; a new vector is created at each FACTURE start and returned
   * at its end.
   */
  Vector<Anomalie> anomalies = null;

  public M207() {
	  super();
  }

  public void endDocument() throws SAXException {

}

  public void startElement(String uri, String localName, String qName,
                           Attributes atts, String xpath) throws SAXException {
	  if (xpath.equals(ENTETE_PATH))
	  {
		  // The node id is an attribute, so it must be read here on the start tag; endElement
		  // receives no attributes.
		  entete_Nod=atts.getValue("ano:node-id");
	  }
    if (xpath.equals(RESET_COUNTER_PATH)) {
      // debut d'une facture : on reinitialise les valeurs lues
  		anomalies = new Vector<Anomalie>();
        id_amg="";
        code_pays_osd="";
        numfact="";
        ID_Facture_Unique = atts.getValue("ano:unique-id");
    }
    else {
   	  if (atts.getValue("txt2xml:LineTxt")!=null)
   	  {
   		numLigneTexte=atts.getValue("txt2xml:LineTxt");
   	  }
   	  else
   	  {
   		numLigneTexte="";
   	  }
    }
    // One buffer per open element keeps a parent's text apart from its children's; endElement pops
    // exactly one per call, keeping the stack balanced.
    chars.push(new StringBuffer());

}

  public Vector<Anomalie> endElement(String uri, String localName,
                                     String qName, String xpath) throws
      SAXException {
	  // Each branch reads the top buffer before any pop, because after popping, the top belongs to
	  // the parent element.
	  if (xpath.equals(NUM_FACT_PATH)) {
	      this.numfact = chars.peek().toString();
	    }
	  else if (xpath.equals(ENTETE_ID_AMG)) {
		    this.id_amg = chars.peek().toString();
	  }
	  else if (xpath.equals(ENTETE_CODE_PAYS_OSD)) {
		    this.code_pays_osd = chars.peek().toString();
	  }
	  else if (xpath.equals(ENTETE_PATH)) {
	  // No trimming is done, so a CODE_PAYS_OSD of " " counts as filled. Example: ID_AMG "CRG12"
	  // with no CODE_PAYS_OSD gives an anomaly, while ID_AMG "AB12" never does.
	  if (id_amg.startsWith("CRG") && code_pays_osd.length()==0) {
			   String msg="";

			    // Example: LineTxt "37" puts "Ligne n°37 : " before the control's HTML message.
			    if (numLigneTexte.length()>0)
			    	// Visualisation dans Xemeliostxt
			    	msg="Ligne n°"+numLigneTexte+" : "; 
			      msg += this.getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
			      // replace is literal and substitutes every occurrence of the placeholder with
			      // the invoice number.
			      msg = msg.replace(MSG_ENTETE_IDFACTURE, this.numfact);

			      //controle
			      String path ="@ano:unique-id='" + ID_Facture_Unique + "'";
			      // The path selects the invoice by the ano:unique-id captured at FACTURE start;
			      // the generated id names the anomaly and is also passed as a stylesheet
			      // parameter.
			      String anoId = IdGenerator.nextId();
			      String libelleLien = "Entete "+ numfact;
			      Hashtable<String,Object> xslParams=new Hashtable<String,Object>();
			      xslParams.put("anoId", anoId);
			      xslParams.put("presentation","src");
			      Anomalie ano = new Anomalie(anoId, this.getDocumentModel().getControlById(
			          CTRL_ID).getId(), this.getDocumentModel().getControlById(
			              CTRL_ID).getLibelle(), this.getDocumentModel().getDocumentId(),
			              "FEN0052A", "FACTURE", this.numfact, localName, libelleLien, msg,
			              this.getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(), this.getDocumentModel().getControlById(CTRL_ID).getSeverity(),
			              path,xslParams);
			      ano.addNode(new Node(entete_Nod));
			      anomalies.add(ano);
			    }
		       chars.pop();
		       // Returns null so that only the FACTURE end hands anomalies back.
		       return null;
	  }
	  else if (xpath.equals(RETURN_ANOMALIES_PATH)) {
		    chars.pop();
		    // Returns the invoice's vector, which is empty when its header passed.
		    return anomalies;
		  }

    chars.pop();
    return null;
  }

  public void characters(char[] ch, int start, int length, String xpath) throws
      SAXException {
    // Appends rather than sets because SAX may split one text node over several calls.
    chars.peek().append(ch, start, length);
  }

  public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws
      SAXException {
  }

  public void processingInstruction(String target, String data, String xpath) throws
      SAXException {

  }

  public void skippedEntity(String name, String xpath) throws SAXException {
  }

public void setParameters(Hashtable<String, Object> params) {
    this.hParams = params;
  }

  public void setDocumentLocator(Locator locator) {
  }

  public void startDocument() throws SAXException {
	
}

  public void startPrefixMapping(String prefix, String uri, String xpath) throws
	SAXException {
}

	public void endPrefixMapping(String prefix, String xpath)
	throws SAXException {
}


}
