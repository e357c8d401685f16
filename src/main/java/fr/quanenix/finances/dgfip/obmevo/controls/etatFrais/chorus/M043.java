/*
 * Checks that every InvoiceLine of an expense statement has exactly one AdditionalItemProperty
 * whose Name text is CH_ACTIVITE. It records one Anomalie for each line that fails. startElement
 * resets the per-invoice and per-line state and pushes a text buffer, characters fills that
 * buffer, and endElement reads it before popping it. Anomalies collect in a list that is created
 * when an Invoice opens and returned when that Invoice closes; every other endElement call returns
 * null. Paths are compared by exact string equality, so each constant keeps its trailing slash.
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

public class M043 extends AbstractUnitControl {

  private static final Logger logger = Logger.getLogger(M043.class);

  public static final String CTRL_ID = "CTL-M043";

  /**
   * Holds the anomalies of the current invoice. It is null until the first Invoice opens and is
   * replaced at each Invoice start, so later invoices never touch a list that was already
   * returned.
   */
  Vector<Anomalie> anomalies = null;

  /**
   * One buffer per open element. Each endElement branch pops exactly once, so the top holds only
   * the direct text of the innermost element, because child elements get their own buffers.
   */
  private Stack<StringBuffer> chars = new Stack<StringBuffer>();

  private String Item_NodeId = "";

  private int compteur_Name = 0;

  private String STRING_TO_COMPARE = "CH_ACTIVITE";

  
  private String ID_Invoice = "";
  private String ID_InvoiceLine = "";
  private String ID_Invoice_Unique = "";

  private final static String MSG_IDLINE = "#IDLINE#";
  private final static String MSG_IDInvoice = "#ID_Invoice#";
  private final static String MSG_ERREUR = "#ERREUR#";
  

  public static final transient String RESET_COUNTER_PATH =
      "EtatsFrais/Invoice/";

  public static final transient String REQUIRED_PATH =
	      "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Name/";
  
  public static final transient String InvoiceLine_PATH =
	      "EtatsFrais/Invoice/InvoiceLine/";

  public static final transient String InvoiceLine_ID =
	      "EtatsFrais/Invoice/InvoiceLine/ID/";
  
  public static final transient String InvoiceLine_Item =
	      "EtatsFrais/Invoice/InvoiceLine/Item/";

  public static final transient String RETURN_ANOMALIES_PATH =
		  "EtatsFrais/Invoice/";
  
  public static final transient String ID_Invoice_PATH =
	      "EtatsFrais/Invoice/ID/";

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
	  
	  // Keeps the Item's ano:node-id so the anomaly can point at it. SAX getValue gives null when
	  // the attribute is absent.
	  if (xpath.equals(InvoiceLine_Item)) {
		    	Item_NodeId = atts.getValue("ano:node-id");
		    }
	 	 
	        // Opening a line clears the counter and the captured line data, so values from the
	        // previous line cannot carry over.
	        if (xpath.equals(InvoiceLine_PATH)) {
	        	
	        	compteur_Name = 0;
	        	Item_NodeId = "";
	        	ID_InvoiceLine = "";
	        }
	        
	        // At the start of an Invoice, opens a fresh anomaly list and keeps the unique-id that
	        // later builds the anomaly path.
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
    
    // The whole Name text must match exactly and with the same case; surrounding whitespace would
    // stop the match.
    if (xpath.equals(REQUIRED_PATH) && chars.peek().toString().equals(STRING_TO_COMPARE)) {
      compteur_Name += 1;
    }
            
    if (xpath.equals(InvoiceLine_ID)) {
    
    	ID_InvoiceLine = chars.peek().toString();
    	    }
    
     // Lines that close before Invoice/ID see an empty ID_Invoice, because it was cleared when the
     // Invoice opened.
     if (xpath.equals(ID_Invoice_PATH)) {
    
    	 ID_Invoice = chars.peek().toString();
        }  

    // Only a count of exactly one passes. A line with no CH_ACTIVITE (count 0) or with two of them
    // (count 2) produces an anomaly.
    if (xpath.equals(InvoiceLine_PATH) && compteur_Name != 1) {
    	erreur = "1 et 1 seul AdditionalItemProperty/Name CH_ACTIVITE pour chaque ligne d EF";
   
      
      // Fills the control's HTML template by replacing every occurrence of each placeholder with
      // the line ID, the invoice ID and the error text.
      String msg = this.getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
	 msg = msg.replace(MSG_IDLINE, String.valueOf(ID_InvoiceLine));
	 msg = msg.replace(MSG_IDInvoice, ID_Invoice);
	 msg = msg.replace(MSG_ERREUR, erreur);
   	  
      // Builds an attribute predicate that finds the Invoice, e.g. @ano:unique-id='42' for
      // unique-id 42.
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
      // Points the anomaly at the line's Item node. The value is empty if the line had no Item,
      // since the line start reset it.
      ano.addNode(new Node(Item_NodeId));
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

    // SAX may split one text node into several chunks, so each chunk is appended to the innermost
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
