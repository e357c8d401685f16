/*
 * Flags each PaymentMeans of an Invoice that has PaymentChannelCode "IBAN" and PaymentMeansCode
 * "V" but no payee account ID, or an empty one. startElement clears per-means values when a
 * PaymentMeans opens and notes whether the account ID element appears. endElement copies the text
 * of the ID, channel-code and means-code elements as they close, then tests all three when the
 * PaymentMeans itself closes. Anomalies gather in a per-invoice list returned at the Invoice end.
 * A buffer stack, pushed and popped with each element, keeps element texts apart.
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

public class M090 extends AbstractUnitControl {

	
	/** Constante CTL-M090 */
	public static final String CTRL_ID = "CTL-M090";
	
	/** Utilisation d'un compteur propre a chaque controle */
	public static final transient String RESET_PATH = "EtatsFrais/Invoice/";  
	
	/** Path du invoiceID */
	public static final transient String INVOICEID_PATH = "EtatsFrais/Invoice/ID/";
	
	/** Path du noeud du RIB*/
	public static final transient String PAYMENT_ID = "EtatsFrais/Invoice/PaymentMeans/PayeeFinancialAccount/ID/";
	
	/** Path du channel de paiement*/
	public static final transient String PAYMENT_CHANNELCODE = "EtatsFrais/Invoice/PaymentMeans/PaymentChannelCode/";
	
	/** Path du Means de paiement*/
	public static final transient String PAYMENT_MEANSCODE = "EtatsFrais/Invoice/PaymentMeans/PaymentMeansCode/";
	
	/** Path du formulaire de paiement*/
	public static final transient String PAYMENT_PATH = "EtatsFrais/Invoice/PaymentMeans/";
	
	/** Path de la balise Invoice */
	public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";
	
	/** Logger log4j */
    private static final Logger logger = Logger
            .getLogger(M090.class);
	
    /** Parametres reçus a l'initialisation */
    private Hashtable<String, Object> hParams;
    
    /** id technique de la facture */
    private String invoiceId = null;
    private String ID_Invoice_Unique="";
    
    /** la donnee du chorus */
    private String paymentChannelCode="";
    private String paymentMeansCode="";
    private String paymentId = "";
    /**
     * Tells an absent account ID element apart from one that is present but empty; the check
     * treats both as missing.
     */
    private boolean paymentId_present=false;
    /**
     * Holds the node id of the current PaymentMeans, read from its ano:node-id attribute and
     * attached to its anomaly.
     */
    private String payment_NodeId="";
    
    
    private Stack<StringBuffer> chars = new Stack<StringBuffer>();
    
    /** Anomalies */
    Vector<Anomalie> anomalies = null;
   
	@Override
	public void endDocument() throws SAXException {
		
		
	}
	

	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts, String xpath) throws SAXException {
		if(xpath.equals(RESET_PATH)){
			anomalies = new Vector<Anomalie>();
			invoiceId = "";
			ID_Invoice_Unique = atts.getValue("ano:unique-id");
		}else if(xpath.equals(PAYMENT_PATH)){
			// Clearing these at each PaymentMeans stops values from an earlier means of the same
			// invoice from being tested against this one.
			paymentId = "";
			paymentMeansCode="";
			paymentChannelCode="";
			payment_NodeId = atts.getValue("ano:node-id");
			paymentId_present=false;
		}else if(xpath.equals(PAYMENT_ID)){
			// Set on the start tag, so an empty ID element still counts as present even though its
			// text stays "".
			paymentId_present=true;
		}
		
		chars.push(new StringBuffer());
		
	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName,
			String qName, String xpath) throws SAXException {
		if (xpath.equals(INVOICEID_PATH)){
    		invoiceId = chars.peek().toString();
    	}else if(xpath.equals(PAYMENT_ID)){
    		paymentId =  chars.peek().toString();
    	}else if(xpath.equals(PAYMENT_CHANNELCODE)){
    		paymentChannelCode =  chars.peek().toString();
    	}else if(xpath.equals(PAYMENT_MEANSCODE)){
    		paymentMeansCode =  chars.peek().toString();
    	}else if (xpath.equals(PAYMENT_PATH)&&paymentChannelCode.equals("IBAN")&&paymentMeansCode.equals("V")
    			&&(!paymentId_present||paymentId.equals(""))){
			
			String anoId = IdGenerator.nextId();
			Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
			xslParams.put("anoId", anoId);
			xslParams.put("presentation", "src");
			
			// invoiceId holds only text read before this PaymentMeans; if the Invoice ID element
			// comes later, the label is "Invoice " with no id.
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
			
			ano.addNode(new Node(payment_NodeId));
			
			anomalies.add(ano);
			
			chars.pop();
			// Returns null here because the anomaly leaves with the invoice's list when the
			// Invoice closes.
			return null;
		}else if (xpath.equals(RETURN_ANOMALIES_PATH)){
			
			chars.pop();
			// Returns the invoice's list, which is empty if no PaymentMeans matched.
			return anomalies;
		}
		chars.pop();
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath)
			throws SAXException {
		// Text may arrive split across calls, so it is appended to the innermost open element's
		// buffer.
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
