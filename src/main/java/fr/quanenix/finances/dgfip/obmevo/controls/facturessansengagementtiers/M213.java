/*
 * Checks each LIGNE_POSTE of a FEN0052A invoice and records an anomaly when its ID_AMG starts with
 * "CRG" but no T_FONC text was read. startElement opens a fresh anomaly vector and clears the
 * invoice number at each FACTURE start, resets the line fields at each LIGNE_POSTE start, and
 * pushes a text buffer; characters fills the top buffer. endElement captures NUM_FACT, POSTE,
 * ID_AMG and T_FONC text, tests the rule when LIGNE_POSTE closes, and returns the invoice's
 * anomalies when FACTURE closes. Paths are compared exactly, and one invoice can yield one anomaly
 * per failing line.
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
 * Controle CTL-M213 : signale une ligne de poste dont l'ID_AMG commence
 * par "CRG" sans T_FONC renseigne.
 */
public class M213
    extends AbstractUnitControl {
  /** le code du controle */
  public static final String CTRL_ID = "CTL-M213";
/** debut d'une facture */
public static final transient String RESET_COUNTER_PATH = "FEN0052A/FACTURE/";
  /** le xpath du noeud num fact */
  public static final transient String NUM_FACT_PATH = "FEN0052A/FACTURE/ENTETE/NUM_FACT/";
  /** le xpath du noeud poste */
  public static final transient String POSTE_ID = "FEN0052A/FACTURE/LIGNE_POSTE/POSTE/";
  /**
   * Exact paths of a line item and of the ID_AMG and T_FONC values read directly beneath it.
   */
  public static final transient String POSTE_PATH = "FEN0052A/FACTURE/LIGNE_POSTE/";
  public static final transient String POSTE_ID_AMG="FEN0052A/FACTURE/LIGNE_POSTE/ID_AMG/";
  public static final transient String POSTE_T_FONC = "FEN0052A/FACTURE/LIGNE_POSTE/T_FONC/";

  /** for return of anomalies */
  public static final transient String RETURN_ANOMALIES_PATH = "FEN0052A/FACTURE/";

  /** le logger */
  private static final Logger logger = Logger.getLogger(M213.class);
  /** les parametres de validation */
  private Hashtable<String, Object> hParams;
  /**
   * Invoice number from the header, shared by all lines of the invoice; a line's message only
   * shows it if NUM_FACT closed before that line is tested.
   */
  private String numfact="";
  private String ID_Facture_Unique="";

  /**
   * Line fields, emptied at each LIGNE_POSTE start so one line's values never carry into the next.
   */
  private String poste_Id="";
  /**
   * Node id of the current LIGNE_POSTE, read from its start tag because endElement receives no
   * attributes.
   */
  private String poste_Nod="";
  private String id_amg="";
  private String t_fonc="";
  /**
   * Set on every start except FACTURE and LIGNE_POSTE, so at line end it holds the LineTxt of the
   * last child opened in that line, or "" when it had none.
   */
  private String numLigneTexte="";

  // Message a remplacer
  private static final String MSG_ENTETE_IDFACTURE = "#ENTETE_IDFACTURE#";
  private static final String MSG_POSTE_ID = "#POSTE_ID#";

  /* pour le libelle des noeuds */

  private Stack<StringBuffer> chars = new Stack<StringBuffer> ();
  /**
   * A new vector is created at each FACTURE start and returned at its end.
   */
  Vector<Anomalie> anomalies = null;

  public M213() {
	  super();
  }

  public void endDocument() throws SAXException {

}

  public void startElement(String uri, String localName, String qName,
                           Attributes atts, String xpath) throws SAXException {
    if (xpath.equals(RESET_COUNTER_PATH)) {
      // debut d'une facture : on reinitialise les valeurs lues
  		anomalies = new Vector<Anomalie>();
        numfact="";
        ID_Facture_Unique = atts.getValue("ano:unique-id");
    }
    else if (xpath.equals(POSTE_PATH)) {
        poste_Id="";
        id_amg="";
        t_fonc="";
        poste_Nod = atts.getValue("ano:node-id");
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
    // exactly one per call.
    chars.push(new StringBuffer());

}

  public Vector<Anomalie> endElement(String uri, String localName,
                                     String qName, String xpath) throws
      SAXException {
	  // Each branch reads the top buffer before any pop, since after popping, the top belongs to
	  // the parent element.
	  if (xpath.equals(NUM_FACT_PATH)) {
	      this.numfact = chars.peek().toString();
	    }
	    else if (xpath.equals(POSTE_ID)) {
	        this.poste_Id = chars.peek().toString();
	    }
	    else if (xpath.equals(POSTE_ID_AMG)) {
	      this.id_amg = chars.peek().toString();
	    }
	    else if (xpath.equals(POSTE_T_FONC)) {
		      this.t_fonc = chars.peek().toString();
	    }
	    else if (xpath.equals(POSTE_PATH)) {
	      // No trimming is done, so a T_FONC of " " counts as present. Example: ID_AMG "CRG7"
	      // without T_FONC gives an anomaly; ID_AMG "X7" never does.
	      if (id_amg.startsWith("CRG") && t_fonc.length()==0) {
			   String msg="";

			    if (numLigneTexte.length()>0)
			    	// Visualisation dans Xemeliostxt
			    	msg="Ligne n°"+numLigneTexte+" : "; 
			      msg += this.getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
			      // replace is literal; both placeholders are substituted wherever they appear.
			      msg = msg.replace(MSG_ENTETE_IDFACTURE, this.numfact);
				  msg = msg.replace(MSG_POSTE_ID, this.poste_Id);

			      //controle
			      String path ="@ano:unique-id='" + ID_Facture_Unique + "'";
			      // The path locates the invoice by its ano:unique-id; the generated id names the
			      // anomaly and is also passed to the stylesheet.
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
			      // The link label names the invoice header, while the attached node is the
			      // failing LIGNE_POSTE, so each line is located individually.
			      ano.addNode(new Node(poste_Nod));
			      anomalies.add(ano);
			    }
		       chars.pop();
		       return null;
		    }

    else if (xpath.equals(RETURN_ANOMALIES_PATH)) {
      chars.pop();

      // Returns the invoice's vector, which is empty when every line passed.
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
