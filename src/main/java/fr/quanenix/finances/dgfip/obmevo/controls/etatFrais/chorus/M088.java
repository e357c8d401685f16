/*
 * Checks each Invoice in the expense-report XML stream for at least one PaymentMeans whose
 * PaymentChannelCode has text, and raises one anomaly for each invoice that has none. The
 * framework passes SAX events along with the element's xpath. startElement resets per-invoice
 * state when an Invoice opens and per-means state when a PaymentMeans opens. endElement reads the
 * buffered text, marks the invoice as satisfied, and when the Invoice closes builds the anomaly
 * from the control definition in the document model. A stack of buffers keeps each element's text
 * separate; it is pushed on every start and popped on every end.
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

public class M088 extends AbstractUnitControl {

	
	
	
	/** Constante CTL-M088 */
	public static final String CTRL_ID = "CTL-M088";
	
	
	/** Utilisation d'un compteur propre a chaque controle */
	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";  
	
	/** Path de l'invoiceId */
	public static final transient String INVOICEID_PATH = "EtatsFrais/Invoice/ID/";
	
	/** Path de la node du channel de paiement*/
	public static final transient String CHANNEL_CODE = "EtatsFrais/Invoice/PaymentMeans/PaymentChannelCode/";
	
	/** Path du node ID du channel de paiement*/
	public static final transient String ANO_PATH = "EtatsFrais/Invoice/PaymentMeans/";
	
	/** Path de la balise Invoice */
	public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";
	
	/** Logger log4j */
    private static final Logger logger = Logger
            .getLogger(M088.class);
	
    /** Parametres reçus a l'initialisation */
    private Hashtable<String, Object> hParams;
    
    /** id technique de la facture */
    private String invoiceId = null;
    private String ID_Invoice_Unique="";
    private String paymentChannelCode="";
    private boolean paymentChannelCode_present=false;
    private boolean paymentChannelCode_OK=false;
    /**
     * Holds the node ids of every PaymentMeans in the current invoice, and all of them go on the
     * anomaly. Three PaymentMeans with no channel code give one anomaly pointing at three nodes;
     * an invoice with no PaymentMeans gives an anomaly with no node.
     */
    private Vector<String> paymentChannelCode_NodeId = new Vector<String>();
    /**
     * Holds one buffer per open element. Text from a child element therefore never lands in its
     * parent's buffer.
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
		// When an Invoice opens, a new list and cleared flags stop the previous invoice's result
		// from carrying over.
		if (xpath.equals(RETURN_ANOMALIES_PATH)){
			anomalies = new Vector<Anomalie>();
			invoiceId = "";
    		paymentChannelCode_NodeId.clear();
    		paymentChannelCode_OK=false;
    		ID_Invoice_Unique = atts.getValue("ano:unique-id");
		}else if(xpath.equals(ANO_PATH)){
			// Each PaymentMeans starts with no code, so a code read in an earlier PaymentMeans
			// cannot satisfy this one.
			paymentChannelCode="";
    		paymentChannelCode_present=false;
    		paymentChannelCode_NodeId.add(atts.getValue("ano:node-id"));
		}else if(xpath.equals(CHANNEL_CODE)){
			paymentChannelCode_present=true;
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
    	}else if(xpath.equals(ANO_PATH)&&paymentChannelCode_present&&!paymentChannelCode.equals("")){
    		paymentChannelCode_OK=true;
    	}else if (xpath.equals(RETURN_ANOMALIES_PATH)
				&& !paymentChannelCode_OK) {
			// aucun PaymentMeans de la facture n'a de PaymentChannelCode renseigne

    		
			String anoId = IdGenerator.nextId();
			Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
			xslParams.put("anoId", anoId);
			xslParams.put("presentation", "src");
			
			String libelleLien = "Invoice " + invoiceId;
			// The anomaly locates the invoice by a predicate on its unique id, for example
			// "@ano:unique-id='42'".
			String path = "@ano:unique-id='" + ID_Invoice_Unique + "'";
			
			String message = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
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

			for(int i=0;i<paymentChannelCode_NodeId.size();i++){
				ano.addNode(new Node(paymentChannelCode_NodeId.get(i)));
			}
			anomalies.add(ano);
			// This branch returns early, so it pops here. Every path through endElement must pop
			// exactly once to match the push in startElement.
			chars.pop();
			return anomalies;
		}
		chars.pop();
		// Null means nothing to report, including at an Invoice end where the flag was set.
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath)
			throws SAXException {
		// A SAX parser may split one text across several calls, so the text is appended to the
		// innermost open element's buffer rather than assigned.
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
