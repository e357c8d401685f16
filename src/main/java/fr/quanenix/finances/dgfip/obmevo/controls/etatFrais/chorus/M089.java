/*
 * Reports every PaymentChannelCode of an Invoice whose text is neither "IBAN" nor "BBAN", with one
 * anomaly per offending code. startElement records the invoice's unique id when the Invoice opens
 * and the node id of each PaymentChannelCode. endElement checks each code as soon as it closes and
 * adds any anomaly to the invoice's list. That list is handed back only when the Invoice element
 * ends. Element text is gathered in a stack of buffers pushed and popped in step with the
 * elements.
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

public class M089 extends AbstractUnitControl {

	
	/** Constante CTL-M089 */
	public static final String CTRL_ID = "CTL-M089";
	/** Utilisation d'un compteur propre a chaque controle */
	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";  
	
	/** Path du invoiceID */
	public static final transient String INVOICEID_PATH = "EtatsFrais/Invoice/ID/";
	
	/** Path du channel de paiement*/
	public static final transient String CHANNEL_CODE = "EtatsFrais/Invoice/PaymentMeans/PaymentChannelCode/";
	
	/** Path du noeud des channel de paiements*/
	public static final transient String PAYMENT_MEANS = "EtatsFrais/Invoice/PaymentMeans/";
	
	/** Path de la balise Invoice */
	public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";
	
	/** Logger log4j */
    private static final Logger logger = Logger
            .getLogger(M089.class);
	
    /** Parametres reçus a l'initialisation */
    private Hashtable<String, Object> hParams;
    
    /** id technique de la facture */
    private String invoiceId = null;
    private String ID_Invoice_Unique="";
    
    private String paymentChannelCode="";
    /**
     * The node id comes from the PaymentChannelCode element itself, not from its PaymentMeans, so
     * the anomaly points at the code.
     */
    private String paymentChannelCode_NodeId="";
    
    /**
     * Holds one buffer per open element, so a child's text never mixes with its parent's.
     */
    private Stack<StringBuffer> chars = new Stack<StringBuffer>();
    
    /** Anomalies */
    Vector<Anomalie> anomalies = null;
   
	@Override
	public void endDocument() throws SAXException {
		
		
	}
	

	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts, String xpath) throws SAXException {
		// A new list is created for each invoice, so the vector returned at the Invoice end may be
		// empty when every code passes.
		if(xpath.equals(RESET_COUNTER_PATH)){
			anomalies = new Vector<Anomalie>();
			invoiceId = "";
			ID_Invoice_Unique = atts.getValue("ano:unique-id");
		}else if(xpath.equals(PAYMENT_MEANS)){
			// Resets per PaymentMeans so that nothing from the previous means remains. A means
			// without a PaymentChannelCode is never checked, because only the closing of a
			// PaymentChannelCode triggers the test.
			paymentChannelCode="";
			paymentChannelCode_NodeId="";
		}else if(xpath.equals(CHANNEL_CODE)){
			paymentChannelCode_NodeId = atts.getValue("ano:node-id");
		}
		chars.push(new StringBuffer());
		
	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName,
			String qName, String xpath) throws SAXException {
		if (xpath.equals(INVOICEID_PATH)){
    		invoiceId = chars.peek().toString();
    	}else if(xpath.equals(CHANNEL_CODE)){
    		paymentChannelCode = chars.peek().toString();
    		// The match is exact and case-sensitive, so "iban" or " IBAN" with a leading space is
    		// reported.
    		if (!(paymentChannelCode.equals("IBAN")||paymentChannelCode.equals("BBAN"))){
    			
    			String anoId = IdGenerator.nextId();
    			Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
    			xslParams.put("anoId", anoId);
    			xslParams.put("presentation", "src");
    			
    			// invoiceId holds only text read so far. If the ID element follows the
    			// PaymentMeans, the label and message carry an empty id.
    			String libelleLien = "Invoice "+invoiceId;
    			String path = "@ano:unique-id='" + ID_Invoice_Unique + "'";
    			
    			String message = getDocumentModel().getControlById(
    					CTRL_ID).getMessage().getHtmlContent();
    			message = message.replace("#INVOICE_ID#", invoiceId);
    			
    			
    			Anomalie ano = new Anomalie(
    					anoId,
    					getDocumentModel().getControlById(CTRL_ID),
    					getDocumentModel().getDocumentId(), "EtatFrais", "invoice",
    					invoiceId, localName, libelleLien, message,
    					getDocumentModel().getControlById(CTRL_ID).getRegle()
    							.getHtmlContent(),
    					getDocumentModel().getControlById(CTRL_ID).getSeverity(),
    					path, xslParams);
    			ano.addNode(new Node(paymentChannelCode_NodeId));
    			
    			anomalies.add(ano);
    		}
    		chars.pop();
    		// The anomaly is only stored here; the list leaves through the Invoice branch below.
    		return null;
    	}else if (xpath.equals(RETURN_ANOMALIES_PATH)){
			
			chars.pop();
			// Returns the list collected for this invoice, which is empty when every code was
			// "IBAN" or "BBAN".
			return anomalies;
		}
		chars.pop();
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath)
			throws SAXException {
		// Text may arrive in several chunks, so it is appended to the buffer of the innermost open
		// element.
		chars.peek().append(ch, start, length);
		
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length,
			String xpath) throws SAXException {
		
		
	}

	@Override
	public void processingInstruction(String target, String data, String xpath)
			throws SAXException {
		
		
	}

	@Override
	public void skippedEntity(String name, String xpath) throws SAXException {
		
		
	}

	@Override
	public void setParameters(Hashtable<String, Object> params) {
		hParams = params;

	}

	@Override
	public void setDocumentLocator(Locator locator) {
		
		
	}

	@Override
	public void startDocument() throws SAXException {
		
		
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
