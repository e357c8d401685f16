/*
 * Flags each Invoice of an EtatsFrais document whose AccountingSupplierParty/Party/AgentParty has
 * no PhysicalLocation/Address element. The class reacts to SAX-style events that carry the current
 * element path. startElement clears the per-invoice state when an Invoice opens and records the
 * node-id of its ID. endElement notes the Address close and the ID text, and the Invoice close
 * builds at most one Anomalie. A stack of text buffers, pushed on each start and popped on each
 * end, gives every element its own text.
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


public class M066 extends AbstractUnitControl {

	private static final Logger logger = Logger.getLogger(M066.class);

	public static final String CTRL_ID = "CTL-M066";

	private java.util.Hashtable<String, Object> hParams;


	Vector<Anomalie> anomalies = null;

	/**
	 * Holds one buffer per open element, so an element's buffer gets only its direct text and not
	 * the text of its children.
	 */
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();

	private String ID_Invoice  = "";
	/**
	 * Stays false until an Address closes inside the current invoice; the Invoice close reads it.
	 */
	private boolean Address_exist  = false;
	private String ID_Invoice_NodeId  = "";
	private String ID_Invoice_Unique  = "";
	
	private static final String MSG_IDInvoice = "#ID_Invoice#";
	private static final String MSG_ERREUR = "#ERREUR#";

	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	public static final transient String Address_PATH = "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PhysicalLocation/Address/";
	public static final transient String ID_Invoice_PATH = "EtatsFrais/Invoice/ID/";
	public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";

	
	public void endDocument() throws SAXException {
	}

	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
			throws SAXException {
		if (xpath.equals(ID_Invoice_PATH)) {
			ID_Invoice_NodeId = atts.getValue("ano:node-id");
		}

		// When an Invoice opens, state from the previous invoice is dropped, so each invoice
		// starts with an empty anomaly list and the Address is treated as absent.
		if (xpath.equals(RESET_COUNTER_PATH)) {
			Address_exist = false;
			anomalies = new Vector<Anomalie>();
			ID_Invoice  ="";
			ID_Invoice_NodeId = "";
			ID_Invoice_Unique = atts.getValue("ano:unique-id");
		}

		chars.push(new StringBuffer());
	}

	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
		String erreur = "";

		// Presence is recorded when the Address element closes, whatever it contains, so an empty
		// Address still counts.
		if (xpath.equals(Address_PATH)) {
			Address_exist = true;
		} 
		else if (xpath.equals(ID_Invoice_PATH)) {
			// The ID text is read from the top buffer before that buffer is popped; for example,
			// <ID>F-12</ID> yields "F-12".
			ID_Invoice = chars.peek().toString();
		}


		// Every Invoice close returns the list, which is empty when the Address was found; all
		// other closes return null.
		if (xpath.equals(RETURN_ANOMALIES_PATH)) {
			if (Address_exist!=true) {
				erreur = "ne contient pas l'élément ...AccountingSupplierParty/Party/AgentParty/PhysicalLocation/Address";
				// In the configured CTL-M066 message, #ID_Invoice# is replaced by the invoice ID
				// and #ERREUR# by the text above.
				String msg = this.getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				msg = msg.replace(MSG_IDInvoice, ID_Invoice);
				msg = msg.replaceAll(MSG_ERREUR, erreur);
				// Points the anomaly at the Invoice through its ano:unique-id; for example, u7
				// gives @ano:unique-id='u7'.
				String path = "@ano:unique-id='" + this.ID_Invoice_Unique + "'";
				String anoId = IdGenerator.nextId();
				String libelleLien = "Invoice " + ID_Invoice;
				java.util.Hashtable<String, Object> xslParams = new java.util.Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");
				Anomalie ano = new Anomalie(anoId, this.getDocumentModel().getControlById(CTRL_ID),
						this.getDocumentModel().getDocumentId(), "EtatFrais", "invoice", ID_Invoice, localName
						, libelleLien, msg,
						this.getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
						this.getDocumentModel().getControlById(CTRL_ID).getSeverity(), path, xslParams);
					// The anomaly is placed on the invoice's ID element, using the node-id taken
					// when ID opened.
					ano.addNode(new Node(ID_Invoice_NodeId));
					anomalies.add(ano);
				}
				// Popping on this path too keeps each push in startElement matched by one pop.
				chars.pop();
				return anomalies;
		}
		chars.pop();
		return null;
	}

	/**
	 * Appends to the buffer of the innermost open element only.
	 */
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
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

	public void startDocument() throws SAXException {
		logger.info("In " + CTRL_ID);
	}

	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {
	}

	public void endPrefixMapping(String prefix, String xpath) throws SAXException {
	}

}
