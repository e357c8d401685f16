/*
 * Flags each Invoice whose supplier agent has an address, either PhysicalLocation/Address or
 * PostalAddress, but no city name text under either one. startElement clears the state when an
 * Invoice opens and records which address element appeared, with its node-id. endElement takes the
 * ID text and both CityName texts from a stack that holds one text buffer per element. The Invoice
 * close then decides, producing at most one Anomalie, which points at both address nodes.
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

public class M067 extends AbstractUnitControl {

	public static final String CTRL_ID = "CTL-M067";



	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	public static final transient String INVOICEID_PATH = "EtatsFrais/Invoice/ID/";
	
	public static final transient String ADDRESS = "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PhysicalLocation/Address/";
	public static final transient String POSTALE_ADDRESS = "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PostalAddress/";
	
	public static final transient String ADDRESS_CITYNAME =  "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PhysicalLocation/Address/CityName/";
	public static final transient String POSTALE_ADDRESS_CITYNAME =  "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PostalAddress/CityName/";

	public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";

	private static final Logger logger = Logger.getLogger(M067.class);
	private java.util.Hashtable<String, Object> hParams;

	/**
	 * Read only at the Invoice close and filled when ID closes, so ID may come before or after the
	 * addresses.
	 */
	private String invoiceId=null;
	private String ID_Invoice_Unique = "";
	/**
	 * Holds the CityName text under PhysicalLocation/Address; cityName2 holds the one under
	 * PostalAddress. Each stays "" when the element is missing or its text is empty, and the check
	 * treats both cases the same.
	 */
	private String cityName1 = ""; 
	private String cityName2 = ""; 
	/**
	 * Set when either address element opens; an invoice with no address is never flagged.
	 */
	private boolean address = false;
	private String cityName1_nodeId = "";
	private String cityName2_nodeId = "";
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();


	Vector<Anomalie> anomalies = null;

	public void startDocument() throws SAXException {
	}

	public void endDocument() throws SAXException {
	}

	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {
		if (xpath.equals(RESET_COUNTER_PATH)) {
			anomalies = new Vector<Anomalie>();
			cityName2_nodeId = "";
			cityName1_nodeId = "";
			cityName2 = "";
			cityName1 = "";
			invoiceId = "";
			address = false;
			this.ID_Invoice_Unique = atts.getValue("ano:unique-id");
		} 
		else if (xpath.equals(ADDRESS)) {
			// Each address kind stores the node-id of its own element, which is later attached to
			// the anomaly.
			address = true;
			cityName1_nodeId = atts.getValue("ano:node-id");
		} 
		else if (xpath.equals(POSTALE_ADDRESS)) {
			address = true;
			cityName2_nodeId = atts.getValue("ano:node-id");
		} 
		chars.push(new StringBuffer());
	}

	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
		if (xpath.equals(INVOICEID_PATH)) {
			invoiceId = chars.peek().toString();
		} 
		else if (xpath.equals(ADDRESS_CITYNAME)) {
			// Read from the top buffer before it is popped, so only the direct text of CityName is
			// kept.
			cityName1 = chars.peek().toString();
		} 
		else if (xpath.equals(POSTALE_ADDRESS_CITYNAME)) {
			cityName2 = chars.peek().toString();
		} 
		else if (xpath.equals(RETURN_ANOMALIES_PATH) && address && 
				cityName1.equals("") && cityName2.equals("")) {
			// Example: an Invoice with a PostalAddress, an empty CityName and no PhysicalLocation
			// has address true and both names "", so one anomaly is built. When a city name is
			// present, the Invoice close falls through and returns null rather than an empty list.
			String anoId = IdGenerator.nextId();
			Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
			xslParams.put("anoId", anoId);
			xslParams.put("presentation", "src");
			String libelleLien = "Invoice " + invoiceId;
			String path = "@ano:unique-id='" + ID_Invoice_Unique + "'";
			
			String message  = this.getDocumentModel() .getControlById(CTRL_ID) .getMessage().getHtmlContent();
			// Only #INVOICE_ID# is replaced in the configured message.
			message = message.replace("#INVOICE_ID#", invoiceId);
			
			Anomalie ano = new Anomalie (anoId, this.getDocumentModel().getControlById(CTRL_ID), 
					this.getDocumentModel().getDocumentId(), 
					"EtatFrais",
					"invoice", invoiceId, 
					localName,
					libelleLien,
					message, 
					this.getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
					this.getDocumentModel().getControlById(CTRL_ID).getSeverity(), 
					path,
					xslParams);
			// Both nodes are added even when one address kind did not occur; that kind then adds
			// the "" set when the Invoice opened.
			ano.addNode(new Node(cityName1_nodeId));
			ano.addNode(new Node(cityName2_nodeId));
			anomalies.add(ano);
			// Popping before the early return keeps the stack paired with the pushes in
			// startElement.
			chars.pop();
			return anomalies;
		}
		
		chars.pop();
		return null;
	}

	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
		// The text goes to the innermost open element's buffer.
		chars.peek().append(ch, start, length);
	}

	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {
		return;
	}

	public void processingInstruction(String target, String data, String xpath) throws SAXException {
		return;
	}

	public void skippedEntity(String name, String xpath) throws SAXException {
		return;
	}

	public void setParameters(Hashtable<String, Object> params) {
		hParams = params;
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {

	}

	public void endPrefixMapping(String prefix, String xpath) throws SAXException {

	}

}
