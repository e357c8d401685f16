/*
 * Checks each invoice header's TYPE_FLUX and records an anomaly when its text is anything other
 * than "R", empty, or a single space. Paths are matched by suffix with endsWith, so the rule
 * applies whatever precedes /FACTURE/. startElement clears the shared anomaly vector at each
 * FACTURE start, resets header fields at each ENTETE start and pushes a text buffer, and
 * characters fills the top buffer. endElement captures NUM_FACT, TYPE_FLUX and ID_AMG text,
 * applies the rule when ENTETE closes and returns the vector when FACTURE closes; startDocument
 * only logs entry.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.facturessansengagementtiers;

import fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl;
import fr.quanenix.finances.cp.obmevo.controls.Anomalie;
import fr.quanenix.finances.cp.obmevo.controls.IdGenerator;
import fr.quanenix.finances.cp.obmevo.controls.Node;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Controle CTL-M212 : signale une entete de facture dont le TYPE_FLUX
 * n'est ni "R" ni vide.
 */
public class M212
    extends AbstractUnitControl {
  /** le logger */
  private static final Logger logger = Logger.getLogger(M212.class);
  /** le code du controle */
  public static final transient String CTRL_ID = "CTL-M212";
  /** les parametres de validation */
  private Hashtable<String, Object> hParams;
  /** vecteur des anomalies */
  Vector<Anomalie> anomalies = new Vector<Anomalie>();

  /** Les parametres pour les messages **/
  private static final String MSG_COMPTEUR = "#NOMBRE_FACTURE#";
  /**
   * Placeholders in the control's message; they contain no regex metacharacters, so replaceAll
   * matches them literally.
   */
  private static final String MSG_ENTETE_IDFACTURE = "#ENTETE_IDFACTURE#";
  private static final String MSG_ENTETE_TYPE_FLUX = "#ENTETE_TYPE_FLUX#";
  private static final String MSG_ERREUR = "#ERREUR#";


  /** les libelles pour les anomalies */
  private String type_flux = "";
  /**
   * Node id of the TYPE_FLUX element, set when it opens, so the anomaly points at the node whose
   * value broke the rule.
   */
  private String typeflux_NodeId = "";

  private String entete_numfact = "";
  private String ID_FACTURE_Unique = "";
  private String generatedId = "";

  private Stack<StringBuffer> chars = new Stack<StringBuffer>();
  /**
   * LineTxt attribute of the most recently started element, or "" when it has none; it is
   * overwritten on every startElement.
   */
  private String numLigneTexte="";

  private String id_amg = "";


  /** xpath du noeud FACTURE */
  private static final String CHEMIN_FACTURE = "/FACTURE/";

  /** xpath du noeud NUM_FACT */
  private static final String CHEMIN_ENTETE_NUM_FACT = "/ENTETE/NUM_FACT/";

  /** xpath du noeud ENTETE */
  private static final String CHEMIN_ENTETE = "/ENTETE/";

  /** xpath du noeud TYPE_FLUX */
  private static final String CHEMIN_TYPE_FLUX = "/FACTURE/ENTETE/TYPE_FLUX/";
  public static final transient String ENTETE_ID_AMG = "/FACTURE/ENTETE/ID_AMG/";

  /** for return of anomalies */
  private static final String RETURN_ANOMALIES_PATH = "/FACTURE/";
  public M212() {
    super();
  }
  
  public void startDocument() throws SAXException {
	    logger.info ("In CTL-M212");
	  }

  public void startElement(String uri, String localName, String qName,
                           Attributes atts, String xpath) {

    if (xpath.endsWith(CHEMIN_FACTURE)) {
    	// The same vector instance is cleared here and returned at every FACTURE end, so each
    	// invoice's anomalies must be used before the next FACTURE opens.
    	anomalies.clear();
    	generatedId = atts.getValue("added:generated-id") ;
    	ID_FACTURE_Unique = atts.getValue("ano:unique-id");
    }

	  // Header fields are reset per ENTETE, so a header without TYPE_FLUX is tested against "" and
	  // passes.
	  if (xpath.endsWith(CHEMIN_ENTETE)) {
	    entete_numfact="";
        id_amg="";
        typeflux_NodeId="";
        type_flux="";
	  }
	  if (atts.getValue("txt2xml:LineTxt")!=null)
	  {
		numLigneTexte=atts.getValue("txt2xml:LineTxt");
	  }
	  else
	  {
		numLigneTexte="";
	  }

    if (xpath.endsWith(CHEMIN_TYPE_FLUX)) {
      typeflux_NodeId = atts.getValue("ano:node-id");
     }


    // One buffer per open element; endElement reads the top one and pops exactly one per call.
    chars.push(new StringBuffer());

  }

public  Vector<Anomalie> endElement(String uri, String localName,
	                                String qName, String xpath) throws SAXException
	{
		String erreur="";
    // These captures are independent ifs; no path ends with two of these suffixes, and each reads
    // the top buffer before the pop below.
    if (xpath.endsWith(CHEMIN_ENTETE_NUM_FACT)) {
  	  entete_numfact =chars.peek().toString();

    }
    if (xpath.endsWith(CHEMIN_TYPE_FLUX)) {
    	type_flux =chars.peek().toString();

     }

    if (xpath.endsWith(this.ENTETE_ID_AMG)) {
      this.id_amg = chars.peek().toString();
    }
    if (xpath.endsWith(CHEMIN_ENTETE)) {

      // Example: TYPE_FLUX "R", " " or absent passes; "D" or two spaces fails and builds an
      // anomaly.
      if (type_flux.equals("R")  ||  type_flux.equals("")  || type_flux.equals(" ")) {
        //OK
      }
      else {

        String msg="";

        // Example: LineTxt "12" puts "Ligne n°12 : " before the control's HTML message.
        if (numLigneTexte.length()>0)
        	// Visualisation dans Xemeliostxt
        	msg="Ligne n°"+numLigneTexte+" : "; 
          msg += this.getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
          // quoteReplacement keeps any $ or \ in the invoice number or TYPE_FLUX value from being
          // read as a group reference.
          msg = msg.replaceAll(MSG_ENTETE_IDFACTURE, Matcher.quoteReplacement(this.entete_numfact));
          msg = msg.replaceAll(MSG_ENTETE_TYPE_FLUX, Matcher.quoteReplacement(this.type_flux));

          //controle
          String path ="@ano:unique-id='" + ID_FACTURE_Unique + "'";
          // The path locates the invoice by the ano:unique-id read at FACTURE start; the generated
          // id names the anomaly and is also handed to the stylesheet.
          String anoId = IdGenerator.nextId();
          String libelleLien = "Entete "+ entete_numfact;
          Hashtable<String,Object> xslParams=new Hashtable<String,Object>();
          xslParams.put("anoId", anoId);
          xslParams.put("presentation","src");
          Anomalie ano = new Anomalie(anoId, this.getDocumentModel().getControlById(
              CTRL_ID).getId(), this.getDocumentModel().getControlById(
                  CTRL_ID).getLibelle(), this.getDocumentModel().getDocumentId(),
                  "FEN0052A", "FACTURE", this.entete_numfact, localName, libelleLien, msg,
                  this.getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(), this.getDocumentModel().getControlById(CTRL_ID).getSeverity(),
                  path,xslParams);
          ano.addNode(new Node(typeflux_NodeId));
          anomalies.add(ano);
       }
       chars.pop();
       // Null on every close except FACTURE, so callers receive the vector once per invoice.
       return null;
    } else if (xpath.endsWith(RETURN_ANOMALIES_PATH)) {
      chars.pop();

      return anomalies;
    }

    chars.pop();
    return null;
}

public void endDocument() throws SAXException {
}

public void characters(char[] ch, int start, int length, String xpath) {
  // Appends rather than sets because SAX may split one text node over several calls.
  chars.peek().append(ch, start, length);

}

public void ignorableWhitespace(char[] ch, int start, int length, String xpath) {
}

public void startPrefixMapping(String prefix, String uri, String xpath) {
}

public void endPrefixMapping(String prefix, String xpath) {
}

public void processingInstruction(String target, String data, String xpath) {
}

public void skippedEntity(String name, String xpath) {
}

public void setParameters(Hashtable<String, Object> params) {
  this.hParams = params;
}


public void setDocumentLocator(Locator locator) {
}


}
