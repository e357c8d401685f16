/*
 * Reports anomaly CTL-M034 for each EtatsFrais/Invoice that does not contain exactly one
 * PaymentMeans child. When an Invoice opens, startElement resets the counter and the other
 * per-invoice state, and it records the node-id of the Invoice's ID child when that opens.
 * endElement counts each closing PaymentMeans and captures the ID text. When the Invoice closes,
 * it judges the count and returns that invoice's anomaly list. characters appends text to the
 * buffer of the innermost open element.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.etatFrais.chorus;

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

public class M034 extends AbstractUnitControl {

	private static final Logger logger =  Logger.getLogger(M034.class);
	public static final String CTRL_ID = "CTL-M034";
	
	private Hashtable<String, Object> hParams;
	Vector<Anomalie> anomalies = null;
	/**
	 * Per-element text buffers, pushed in startElement and popped on every return path of
	 * endElement.
	 */
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();

	private String ID_Invoice = "";
	/**
	 * Number of PaymentMeans elements closed inside the current Invoice. It is reset to 0 when an
	 * Invoice opens.
	 */
	private int compteur_PaymentMeans = 0;
	/**
	 * Node-id of the Invoice's ID element. The anomaly points there because a missing PaymentMeans
	 * has no node of its own.
	 */
	private String ID_Invoice_NodeId = "";
	private String ID_Invoice_Unique = "";

	private static final String MSG_IDInvoice = "#ID_Invoice#";
	private static final String MSG_ERREUR = "#ERREUR#";

	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	public static final transient String REQUIRED_PATH = "EtatsFrais/Invoice/PaymentMeans/";
	public static final transient String ID_Invoice_PATH = "EtatsFrais/Invoice/ID/";
	/**
	 * endElement returns the anomaly list only at this path and null elsewhere.
	 */
	public static final transient String RETURN_ANOMALIES_PATH = RESET_COUNTER_PATH ;

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts, String xpath) throws SAXException {

		if (xpath.equals(ID_Invoice_PATH)) {
			ID_Invoice_NodeId = atts.getValue("ano:node-id");
		}

	    if (xpath.equals(RESET_COUNTER_PATH)) {
	      compteur_PaymentMeans = 0;
	      anomalies = new Vector<Anomalie>();
	      ID_Invoice = "";
	      ID_Invoice_NodeId = "";
	      // Unique id used in the selector path. It is null if the attribute is absent.
	      ID_Invoice_Unique = atts.getValue("ano:unique-id");
	    }
		
		chars.push(new StringBuffer());
	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName,
			String qName, String xpath) throws SAXException {

		String erreur = "";
		String msg = "";
		String path = "";
		String anoId = "";
		String libelleLien = "";
		Hashtable<String, Object> xslParams;
		Anomalie ano;
	
	    
		if (xpath.equals(REQUIRED_PATH)) {
			// The exact path match means only PaymentMeans elements directly under Invoice are
			// counted, each once, as it closes.
			compteur_PaymentMeans = compteur_PaymentMeans +1 ;
		} else if (xpath.equals(ID_Invoice_PATH)) {
			ID_Invoice = chars.peek().toString();
		}
 
	
		if (xpath.equals(RESET_COUNTER_PATH)) {
		
	      // Example: no PaymentMeans gives 0 and two give 2, each yielding one anomaly; exactly 1
	      // yields none.
	      if(compteur_PaymentMeans != 1) {
	    			
	    			erreur = "Presence obligatoire et unique pour un EF de l'élément EtatsFrais/Invoice/PaymentMeans";
	    			msg	= getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
	    			// The ID is quoted so that $ and \ in it are taken literally.
	    			msg	= msg.replaceAll(MSG_IDInvoice, Matcher.quoteReplacement(ID_Invoice));
	    			// The fixed error text holds no $ or \, so it is inserted unquoted.
	    			msg	= msg.replaceAll(MSG_ERREUR, erreur);
	    			
	    			// Genere le xpath qui servira a afficher l anomalie avec l identifiant unique de la facture comme critere
	    			path = "@ano:unique-id='"+ ID_Invoice_Unique+"'";

	    			anoId = IdGenerator.nextId();
	    			libelleLien = "Invoice " + ID_Invoice;
	    			xslParams = new Hashtable();
	    			xslParams.put("anoId", anoId);
	    			xslParams.put("presentation", "src");

	    			ano = new Anomalie(
	    			anoId,
	    			getDocumentModel().getControlById(CTRL_ID), 
	    			getDocumentModel().getDocumentId(),
	    			"EtatFrais",
	    			"invoice",
	    			ID_Invoice,
	    			localName,
	    			libelleLien,
	    			msg,
	    			getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
	    			getDocumentModel().getControlById(CTRL_ID).getSeverity(),
					path,
	    			xslParams);

					ano.addNode(new Node(ID_Invoice_NodeId));
					anomalies.add(ano);
			      }
			chars.pop();
	      // Empty vector when the count is 1, one anomaly otherwise.
	      return anomalies;           
	    }
		chars.pop();
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath)
			throws SAXException {
		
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
