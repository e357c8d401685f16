/*
 * Reports anomaly CTL-M031 for each EtatsFrais/Invoice element that has no InvoiceTypeCode child.
 * When an Invoice opens, startElement resets the per-invoice state, and it records the node-id of
 * the Invoice's ID child when that opens. endElement notes each closing InvoiceTypeCode and
 * captures the ID text. When the Invoice closes, it fills the control's message template if the
 * type code was missing and returns that invoice's anomaly list. characters appends text to the
 * buffer of the innermost open element, so the three handlers rely on the SAX call order and on
 * paths written with a trailing slash.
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

public class M031 extends AbstractUnitControl {

	private static final Logger logger =  Logger.getLogger(M031.class);
	public static final String CTRL_ID = "CTL-M031";
	
	private Hashtable<String, Object> hParams;
	Vector<Anomalie> anomalies = null;
	/**
	 * One text buffer per open element: startElement pushes one, and every return path of
	 * endElement pops one, so peek yields the text of the element now closing.
	 */
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();

	private String ID_Invoice = "";
	/**
	 * Set when an InvoiceTypeCode closes inside the current Invoice and cleared when the next
	 * Invoice opens, so presence is judged per invoice.
	 */
	private boolean InvoiceTypeCode_exist = false ;
	/**
	 * Node-id of the Invoice's ID element. The anomaly points there because a missing
	 * InvoiceTypeCode has no node of its own.
	 */
	private String ID_Invoice_NodeId = "";
	private String ID_Invoice_Unique = "";

	private static final String MSG_IDInvoice = "#ID_Invoice#";
	private static final String MSG_ERREUR = "#ERREUR#";

	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	public static final transient String REQUIRED_PATH = "EtatsFrais/Invoice/InvoiceTypeCode/";
	public static final transient String ID_Invoice_PATH = "EtatsFrais/Invoice/ID/";
	/**
	 * endElement returns the anomaly list only at this path and null for every other path.
	 */
	public static final transient String RETURN_ANOMALIES_PATH = RESET_COUNTER_PATH ;

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts, String xpath) throws SAXException {

		// Récuperation du node-id de l element qu on verifie pour la poser sur l anomalie
		if (xpath.equals(ID_Invoice_PATH)) {
			ID_Invoice_NodeId = atts.getValue("ano:node-id");
		}
		
	    if (xpath.equals(RESET_COUNTER_PATH)) {
	    	InvoiceTypeCode_exist = false;
	      anomalies = new Vector<Anomalie>();
	      ID_Invoice = "";
	      ID_Invoice_NodeId = "";
	      // Unique id of this Invoice, used later to build the selector path. getValue returns
	      // null if the attribute is absent, and the path then reads @ano:unique-id='null'.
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
			InvoiceTypeCode_exist = true;

		} else if (xpath.equals(ID_Invoice_PATH)) {

			// The ID text is taken as collected, untrimmed.
			ID_Invoice = chars.peek().toString();
		}
 
	
		if (xpath.equals(RESET_COUNTER_PATH)) {
		

	      if(!InvoiceTypeCode_exist) {
	    			
	    			erreur = "L'element EtatsFrais/Invoice/InvoiceTypeCode est obligatoire pour un EF";
	    			msg	= getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
	    			// replace inserts the ID as written, $ and \ included.
	    			msg	= msg.replace(MSG_IDInvoice, ID_Invoice);
	    			// replaceAll treats the marker as a regex and the replacement as a template.
	    			// The fixed error text holds no $ or \, so it is inserted literally.
	    			msg	= msg.replaceAll(MSG_ERREUR, erreur);
	    			
	    			// Genere le xpath qui servira a afficher l anomalie avec l identifiant unique de la facture comme critere
	    			path = "@ano:unique-id='"+ ID_Invoice_Unique+"'";

	    			anoId = IdGenerator.nextId();
	    			// If no ID element was seen, ID_Invoice is still empty and the label is just
	    			// "Invoice ".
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
	      // Empty vector when the type code is present, one anomaly otherwise.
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
