/*
 * Checks that no InvoiceLine has more than one AdditionalItemProperty whose Name text is
 * CH_PROJET_ANALYTIQUE_MINISTERIEL; a line without one is accepted. startElement resets the
 * per-invoice and per-line state and pushes a text buffer, characters fills it, and endElement
 * counts matching names and captures IDs before popping it. One Anomalie is added per failing line
 * to a list that is created at the Invoice start and returned at the Invoice end; other endElement
 * calls return null.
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

public class M045 extends AbstractUnitControl {

  private static final Logger logger = Logger.getLogger(M045.class);

  public static final String CTRL_ID = "CTL-M045";

  /**
   * Anomalies of the current invoice. It is null until an Invoice opens and is replaced with a new
   * list at each Invoice start.
   */
  Vector<Anomalie> anomalies = null;

  /**
   * Each startElement pushes one buffer and each endElement branch pops one, so the top holds the
   * text of the element now closing.
   */
  private Stack<StringBuffer> chars = new Stack<StringBuffer>();

  private String Item_NodeId = "";

  /**
   * Counts the matching names in the current line. It is zeroed at each InvoiceLine start.
   */
  private int compteur_Name = 0;

  private String STRING_TO_COMPARE = "CH_PROJET_ANALYTIQUE_MINISTERIEL";

  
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
	  
	  // Keeps the Item's node-id so the anomaly can point at it. It is null if the attribute is
	  // missing.
	  if (xpath.equals(InvoiceLine_Item)) {
		    	Item_NodeId = atts.getValue("ano:node-id");
		    }
	 	 
	        // A new line drops the counter, node and ID of the previous line.
	        if (xpath.equals(InvoiceLine_PATH)) {
	        	
	        	compteur_Name = 0;
	        	Item_NodeId = "";
	        	ID_InvoiceLine = "";
	        }
	        
	        // At the start of an Invoice, opens a fresh anomaly list and keeps the unique-id used
	        // for the path.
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
    
    // Only an exact, case-sensitive match of the whole Name text is counted.
    if (xpath.equals(REQUIRED_PATH) && chars.peek().toString().equals(STRING_TO_COMPARE)) {
      compteur_Name+=1;
    }
            
    if (xpath.equals(InvoiceLine_ID)) {
    
    	ID_InvoiceLine = chars.peek().toString();
    	    }
    
     // Lines that close before Invoice/ID get an empty invoice ID in their message.
     if (xpath.equals(ID_Invoice_PATH)) {
    
    	 ID_Invoice = chars.peek().toString();
        }  

    // Counts of 0 and 1 pass. For example, a line with two matching names gives count 2 and
    // produces one anomaly.
    if (xpath.equals(InvoiceLine_PATH) && compteur_Name >1) {
    	erreur = "AdditionalItemProperty/Name CH_PROJET_ANALYTIQUE_MINISTERIEL doit etre unique pour chaque ligne d EF";
   
     
      String msg = this.getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
	 msg = msg.replace(MSG_IDLINE, String.valueOf(ID_InvoiceLine));
	 msg = msg.replace(MSG_IDInvoice, ID_Invoice);
	 // replaceAll treats #ERREUR# as a regular expression without metacharacters, and the error
	 // text has no $ or backslash, so it acts like a literal replace.
	 msg = msg.replaceAll(MSG_ERREUR, erreur);
   	  
      // Finds the Invoice by its unique-id, e.g. @ano:unique-id='42'.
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
      // Points the anomaly at the line's Item. The value is empty if the line had no Item.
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

    // Chunks of one text node are appended to the same innermost buffer until its element closes.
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
    // Logs the control ID once at the start of each parsed document.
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
