/*
 * Checks that each EtatsFrais Invoice has an ID text of 1 to 12 characters and reports an Anomalie
 * pointing at the invoice otherwise. When an Invoice opens, startElement resets the per-invoice
 * fields and records the unique-id attribute, and it takes the node-id from the ID element. Each
 * element pushes its own text buffer, which characters fills and endElement reads and pops. When
 * the Invoice closes, endElement returns that invoice's list. Paths are compared with equals, so
 * the xpath must match them exactly.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.etatFrais.chorus;

import fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl;
import fr.quanenix.finances.cp.obmevo.controls.Anomalie;
import fr.quanenix.finances.cp.obmevo.controls.IdGenerator;
import fr.quanenix.finances.cp.obmevo.controls.Node;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class M029 extends AbstractUnitControl
{
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(M029.class);
    public static final String CTRL_ID ="CTL-M029";

    private Hashtable<String,Object> hParams;
    Vector<Anomalie> anomalies=null;  
 	/**
 	 * One buffer per open element, so the text of nested elements never mixes; each startElement
 	 * pushes and each endElement pops, which keeps the stack depth equal to the element depth.
 	 */
 	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
 	private String ID_Invoice_Unique="";
    private String ID_Invoice="";
    private String ID_Invoice_NodeId="";

 	private static final String MSG_IDInvoice = "#ID_Invoice#";
 	private static final String MSG_ERREUR = "#ERREUR#";

 	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
    public static final transient String REQUIRED_PATH = "EtatsFrais/Invoice/ID/"; 
    public static final transient String RETURN_ANOMALIES_PATH =  "EtatsFrais/Invoice/";
    
    @Override
    public void endDocument() throws SAXException {}

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {          
        
         if(xpath.equals("EtatsFrais/Invoice/")){
        	// A new list for each invoice, so a list already returned is not changed when a later
        	// invoice is checked.
        	anomalies = new Vector<Anomalie>(); 
        	ID_Invoice = "";
        	ID_Invoice_NodeId= "";
        	ID_Invoice_Unique = atts.getValue("ano:unique-id") ;
        }
         else if(xpath.equals("EtatsFrais/Invoice/ID/")){
        	ID_Invoice_NodeId = atts.getValue("ano:node-id") ;
         }
       
         chars.push(new StringBuffer()); 
    }

    @Override
    public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
    	String erreur="";
    	
        if(xpath.equals(REQUIRED_PATH)){
        	ID_Invoice = chars.peek().toString();  
        }
    	if(xpath.equals(RETURN_ANOMALIES_PATH)){
    		 
    		// Example: an ID of 13 characters fails and one of 12 passes; an invoice with no ID
    		// element keeps the empty string set when it opened and also fails.
    		if( ID_Invoice.length()>12 || ID_Invoice.length()==0) 
    		{
    			erreur = "Le texte de l element EtatsFrais/Invoice/ID doit avoir une longueur de 12 caracteres maximum";
    		
    			String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
    			msg = msg.replace(MSG_IDInvoice, ID_Invoice);
    			msg = msg.replaceAll(MSG_ERREUR, erreur);
    			
    			// The anomaly finds the invoice by its ano:unique-id attribute and marks the ID
    			// element through its node-id.
    			String path = "@ano:unique-id='"+ID_Invoice_Unique+"'";

    			String anoId = IdGenerator.nextId();
    			String libelleLien = "Invoice "+ID_Invoice;

    			Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
    			xslParams.put("anoId", anoId);
    			xslParams.put("presentation", "src");

    			Anomalie ano = new Anomalie(anoId, 
    						getDocumentModel().getControlById(CTRL_ID),
    						getDocumentModel().getDocumentId(), 
    						"EtatFrais", 
    						"invoice", 
    						ID_Invoice, 
    						localName, 
    						libelleLien, msg,
    						getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(), 
    						getDocumentModel().getControlById(CTRL_ID).getSeverity(), 
    						path,
    						xslParams);
    					ano.addNode(new Node(ID_Invoice_NodeId));
    			anomalies.add(ano);
    		}
    		// Popped here as well, because this branch returns before the common pop below.
    		chars.pop();
    		// Returns the invoice's list, which is empty when the ID is valid; all other elements
    		// return null.
    		return anomalies;
    	}
    	chars.pop();
        return null;
    }
    
    private void Println(String partyIdentification) 
    {
	}


    @Override
    public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
            chars.peek().append(ch,start,length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {}

    @Override
    public void processingInstruction(String target, String data, String xpath) throws SAXException {}

    @Override
    public void skippedEntity(String name, String xpath) throws SAXException {}

    @Override
    public void setParameters(Hashtable<String, Object> params) {
    	// Parameters are only stored; unlike the CHORUS00 controls, no parameter turns this check
    	// off.
    	this.hParams=params;
    }

    @Override
    public void setDocumentLocator(Locator locator) {}

    @Override
    public void startDocument() throws SAXException {
        logger.info("In "+CTRL_ID);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {}

    @Override
    public void endPrefixMapping(String prefix, String xpath) throws SAXException {}
}
