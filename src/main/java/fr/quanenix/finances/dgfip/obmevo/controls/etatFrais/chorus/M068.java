/*
 * Flags each Invoice whose supplier agent has a PhysicalLocation/Address or a PostalAddress but no
 * AddressLine element under either one. Presence is decided when elements open, not from their
 * text. startElement sets the flags for the address and AddressLine elements and records node-ids.
 * endElement stores the ID text, and at the Invoice close it builds at most one Anomalie, which
 * points at both address nodes. A stack of per-element text buffers is pushed on each start and
 * popped on each end.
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

public class M068 extends AbstractUnitControl 
{

	public static final String CTRL_ID = "CTL-M068";



	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	public static final transient String INVOICEID_PATH = "EtatsFrais/Invoice/ID/";
	
	public static final transient String ADDRESS = "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PhysicalLocation/Address/";
	public static final transient String POSTALE_ADDRESS = "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PostalAddress/";
	
	public static final transient String ADDRESS_LINE = "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PhysicalLocation/Address/AddressLine/";
	public static final transient String POSTALE_ADDRESS_LINE = "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PostalAddress/AddressLine/";

	public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";

	private static final Logger logger = Logger.getLogger(M068.class);

	private java.util.Hashtable<String, Object> hParams;

	/**
	 * Set from the ID element's text when ID closes; it stays "" if the invoice has no ID.
	 */
	private String invoiceId = null;
	private String ID_Invoice_Unique = "";
	/**
	 * True once an AddressLine opens under PhysicalLocation/Address; addressLine2 does the same
	 * for PostalAddress. An empty AddressLine still counts as present.
	 */
	private boolean addressLine1 = false;
	private boolean addressLine2 = false;
	/**
	 * Set when either address opens; an invoice with no address is never flagged here.
	 */
	private boolean address = false;
	private String addressLine1_nodeId = "";
	private String addressLine2_nodeId = "";

	private Stack<StringBuffer> chars = new Stack<StringBuffer>();

	Vector<Anomalie> anomalies = null;

	public void endDocument() throws SAXException {
	}

	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {
		// When an Invoice opens, the flags and node-ids return to their defaults and a fresh list
		// is created for this invoice.
		if (xpath.equals(RESET_COUNTER_PATH)) {
			anomalies = new Vector<Anomalie>();
			addressLine2_nodeId = "";
			addressLine1_nodeId = "";
			invoiceId = "";
			addressLine2 = false;
			addressLine1 = false;
			address = false;
			this.ID_Invoice_Unique = atts.getValue("ano:unique-id");
		}
		else if (xpath.equals(ADDRESS)) {
			address = true;
			addressLine1_nodeId = atts.getValue("ano:node-id");
		}
		else if (xpath.equals(POSTALE_ADDRESS)) {
			address = true;
			addressLine2_nodeId = atts.getValue("ano:node-id");
		} 
		else if (xpath.equals(ADDRESS_LINE)) {
			// An AddressLine under either address satisfies the check for the whole invoice. For
			// example, a PostalAddress line alongside a bare PhysicalLocation/Address passes.
			addressLine1 = true;
		}
		else if (xpath.equals(POSTALE_ADDRESS_LINE)) {
			addressLine2 = true;
		}

		chars.push(new StringBuffer());
	}

	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
		if (xpath.equals(INVOICEID_PATH)) {
			invoiceId = chars.peek().toString();
		} else if (xpath.equals(RETURN_ANOMALIES_PATH) && address && !addressLine1 && !addressLine2) {
			String anoId = IdGenerator.nextId();
			Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
			xslParams.put("anoId", anoId);
			xslParams.put("presentation", "src");
			String libelleLien = "Invoice " + invoiceId;
			String path = "@ano:unique-id='" + ID_Invoice_Unique + "'";

			String message = this.getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
			// Only #INVOICE_ID# in the configured message is replaced, by the invoice ID.
			message = message.replace("#INVOICE_ID#", invoiceId);

			Anomalie ano = new Anomalie(anoId, this.getDocumentModel().getControlById(CTRL_ID),
					this.getDocumentModel().getDocumentId(), "EtatFrais",
					"invoice", invoiceId,
					localName, libelleLien,
					message,
					this.getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
					this.getDocumentModel().getControlById(CTRL_ID).getSeverity(), 
					path, xslParams);
			// Both address node-ids are attached; an address kind that did not occur contributes
			// the "" set when the Invoice opened.
			ano.addNode(new Node(addressLine1_nodeId));
			ano.addNode(new Node(addressLine2_nodeId));
			anomalies.add(ano);
			// The pop comes before the return so the stack stays paired with the pushes.
			chars.pop();
			return anomalies;
		}

		chars.pop();
		return null;
	}

	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
		// Appends to the buffer of the innermost open element only.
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
	}

	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {
	}

	public void endPrefixMapping(String prefix, String xpath) throws SAXException {
	}
}
