/*
 * Checks that every AdditionalItemProperty whose Name text is CH_ACTIVITE has a Value text of at
 * most 16 characters. It records one Anomalie for each offending property. startElement resets the
 * per-property and per-invoice state and pushes a text buffer. characters appends text to the
 * innermost buffer. endElement reads that buffer to set the name flag, count over-long values and
 * capture IDs, then pops it. The list of anomalies is created when an Invoice opens and returned
 * when it closes; other endElement calls return null.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.etatFrais.chorus;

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

public class M044 extends AbstractUnitControl {

  private static final Logger logger = Logger.getLogger(M044.class);

  public static final String CTRL_ID = "CTL-M044";

  Vector<Anomalie> anomalies = null;

  private Stack<StringBuffer> chars = new Stack<StringBuffer>();

  private String value_NodeId = "";

  /**
   * Counts the over-long Values in the current property. Any nonzero count produces one anomaly
   * when the property closes.
   */
  private int compteur_erreur = 0;

  private String STRING_TO_COMPARE = "CH_ACTIVITE";

  
  private String ID_Invoice = "";
  private String ID_InvoiceLine = "";
  
  /**
   * Set when the current property's Name is CH_ACTIVITE. It is cleared at each
   * AdditionalItemProperty start, so a match never carries over to the next property.
   */
  private boolean is_contralable= false;
  private String ID_Invoice_Unique = "";

  private final static String MSG_IDLINE = "#IDLINE#";
  private final static String MSG_IDInvoice = "#ID_Invoice#";
  private final static String MSG_ERREUR = "#ERREUR#";
  

  public static final transient String RESET_COUNTER_PATH =
      "EtatsFrais/Invoice/";

  public static final transient String REQUIRED_PATH =
	      "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Name/";
  
  public static final transient String VALUE_PATH =
	      "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Value/";

  public static final transient String InvoiceLine_ID =
	      "EtatsFrais/Invoice/InvoiceLine/ID/";
  
  public static final transient String RETURN_ANOMALIES_PATH =
		  "EtatsFrais/Invoice/";
  
  public static final transient String ID_Invoice_PATH =
	      "EtatsFrais/Invoice/ID/";
  
	public static final transient String AdditionalItemProperty_PATH =
			"EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/";

  private Hashtable<String, Object> hParams;

 
  
  @Override
  public void endDocument() throws SAXException {
  }

  @Override
  public void startElement(
      String uri,
      String localName,
      String qName,
      Attributes atts,
      String xpath)
      throws SAXException {
	  
	  	    	 	 
	        // Keeps the Value's ano:node-id for the anomaly. SAX getValue gives null if the
	        // attribute is absent.
	        if (xpath.equals(VALUE_PATH)) {
	        	value_NodeId = atts.getValue("ano:node-id");
	        }
	        
	        // Each property starts with no flag, no node and a zero count.
	        if (xpath.equals(AdditionalItemProperty_PATH)) {
	        	
	     	   is_contralable = false;
	     	  value_NodeId = "";
	     	   	compteur_erreur=0;
	     	   }
	        
	        // At an Invoice start, opens a fresh anomaly list, clears the invoice ID and keeps the
	        // unique-id for the anomaly path.
	        if (xpath.equals(RESET_COUNTER_PATH)) {
	        	
	     	   anomalies = new Vector<Anomalie>();
	     	   ID_Invoice = "";
		       ID_Invoice_Unique = atts.getValue("ano:unique-id");
		        }
	        
	  chars.push(new StringBuffer());
   
  }

  @SuppressWarnings("unchecked")
  @Override
  public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath)
      throws SAXException {
    String erreur = "";
    
    if (xpath.equals(REQUIRED_PATH) && chars.peek().toString().equals(STRING_TO_COMPARE)) {
      
    	is_contralable = true;
    }
    
    // Name must close before Value for the flag to be set when the length is checked. For example,
    // a 17-character Value gives 17 > 16 and is counted, while 16 characters are not.
    if (xpath.equals(VALUE_PATH) && is_contralable &&chars.peek().toString().length()>16) {
        
        compteur_erreur += 1;
      }
            
    // ID_InvoiceLine is not reset per line. It holds the last InvoiceLine/ID read, so a property
    // that closes before its line's ID carries the previous line's ID.
    if (xpath.equals(InvoiceLine_ID)) {
    
    	ID_InvoiceLine = chars.peek().toString();
    	    }
    
     if (xpath.equals(ID_Invoice_PATH)) {
    
    	 ID_Invoice = chars.peek().toString();
        }  

    // The check runs when the property closes, so the localName passed below is
    // AdditionalItemProperty.
    if (xpath.equals(AdditionalItemProperty_PATH) && compteur_erreur != 0) {
    	erreur = "Longueur de AdditionalItemProperty/Value associee a CH_ACTIVITE incorrecte";
   
     
      String msg = this.getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
	 msg = msg.replace(MSG_IDLINE, String.valueOf(ID_InvoiceLine));
	 msg = msg.replace(MSG_IDInvoice, ID_Invoice);
	 // replaceAll reads #ERREUR# as a regular expression. It has no metacharacters, and the error
	 // text has no $ or backslash, so the result equals a literal replace.
	 msg = msg.replaceAll(MSG_ERREUR, erreur);
   	  
      // Finds the offending Invoice by its unique-id, e.g. @ano:unique-id='42'.
      String path = "@ano:unique-id='" + ID_Invoice_Unique + "'";

      String anoId = IdGenerator.nextId();
      String libelleLien = "Invoice " + ID_Invoice;
      Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
      xslParams.put("anoId", anoId);
      xslParams.put("presentation", "src");
      Anomalie ano =
          new Anomalie(
              anoId,
              this.getDocumentModel().getControlById(CTRL_ID),
              getDocumentModel().getDocumentId(),
              "EtatFrais",
              "invoice",
              ID_Invoice,
              localName,
              libelleLien,
              msg,
              this.getDocumentModel().getControlById(
                  CTRL_ID).getRegle().getHtmlContent(),
              this.getDocumentModel().getControlById(CTRL_ID).getSeverity(),
              path,
              xslParams);
      // Points the anomaly at the Value element. The value is empty when the property had no
      // Value.
      ano.addNode(new Node(value_NodeId));
      anomalies.add(ano);

      chars.pop();
      return null;
    } else if (xpath.equals(RETURN_ANOMALIES_PATH)) {
      chars.pop();
      return anomalies;
    } else {
      chars.pop();
    }
    return null;
  }

  private void Println(String partyIdentification) {
  }

  @Override
  public void characters(char[] ch, int start, int length, String xpath)
      throws SAXException {

    // Text may arrive in several chunks, so each chunk is appended to the innermost open element's
    // buffer.
    chars.peek().append(ch, start, length);

  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length, String xpath)
      throws SAXException {

  }

  @Override
  public void processingInstruction(String target, String data, String xpath)
      throws SAXException {

  }

  @Override
  public void skippedEntity(String name, String xpath) throws SAXException {

  }

  /**
   * Conserve les paramètres associés au contrôle unitaire.
   */
  @Override
  public void setParameters(Hashtable<String, Object> params) {
    hParams = params;
  }

  @Override
  public void setDocumentLocator(Locator locator) {

  }

  @Override
  public void startDocument() throws SAXException {
    logger.info("In " + CTRL_ID);

  }

  @Override
  public void startPrefixMapping(String prefix, String uri, String xpath)
      throws SAXException {

  }

  @Override
  public void endPrefixMapping(String prefix, String xpath)
      throws SAXException {

  }
}
