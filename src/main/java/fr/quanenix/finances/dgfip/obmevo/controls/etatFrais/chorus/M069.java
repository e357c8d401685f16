/*
 * Flags each Invoice in which no PhysicalLocation/Address/AddressLine/Line under the supplier
 * agent closes after the last AddressLine opened, including invoices with no AddressLine at all.
 * startElement clears the state when an Invoice opens and records the node-id of the ID.
 * endElement tracks Line closes and the ID text. Each Invoice close returns the list, holding at
 * most one Anomalie. Element text is collected in a stack of buffers, one per open element.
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


public class M069 extends AbstractUnitControl {

	private static final Logger logger = Logger.getLogger(M069.class);

	public static final String CTRL_ID = "CTL-M069";

	private java.util.Hashtable<String, Object> hParams;


	Vector<Anomalie> anomalies = null;

	private Stack<StringBuffer> chars = new Stack<StringBuffer>();

	private String ID_Invoice  = "";
	/**
	 * Cleared at Invoice start and when an AddressLine opens; a Line closing sets it, so the
	 * invoice's last AddressLine decides.
	 */
	private boolean Line_exist  = false;
	private String ID_Invoice_NodeId  = "";
	private String ID_Invoice_Unique  = "";
	
	private static final String MSG_IDInvoice = "#ID_Invoice#";
	private static final String MSG_ERREUR = "#ERREUR#";

	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	public static final transient String AddressLine_PATH = "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PhysicalLocation/Address/AddressLine/";
	public static final transient String Line_PATH = "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PhysicalLocation/Address/AddressLine/Line/";
	public static final transient String ID_Invoice_PATH = "EtatsFrais/Invoice/ID/";
	public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";

	
	public void endDocument() throws SAXException {
	}

	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
			throws SAXException {
		// The ID's node-id is taken when ID opens, where its attributes are available, and is
		// later used to place the anomaly.
		if (xpath.equals(ID_Invoice_PATH)) {
			ID_Invoice_NodeId = atts.getValue("ano:node-id");
		}

		// This runs after the ID check, but the two paths never match together, so the reset
		// cannot wipe the node-id just taken.
		if (xpath.equals(RESET_COUNTER_PATH)) {
			anomalies = new Vector<Anomalie>();
			ID_Invoice  ="";
			ID_Invoice_NodeId = "";
			ID_Invoice_Unique = atts.getValue("ano:unique-id");
			Line_exist = false;
		}

		// Example: AddressLine A has a Line and AddressLine B has none. B's opening clears the
		// flag and nothing sets it again, so the invoice is flagged.
		if (xpath.equals(AddressLine_PATH)) {
			Line_exist = false;
		}

		chars.push(new StringBuffer());
	}

	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
		String erreur = "";

		// Set when a Line closes, regardless of its text, so an empty Line counts.
		if (xpath.equals(Line_PATH)) {
			Line_exist = true;
		} 
		else if (xpath.equals(ID_Invoice_PATH)) {
			ID_Invoice = chars.peek().toString();
		}


		// Every Invoice close returns the list, which is empty when a Line was found; other closes
		// return null. An invoice with no supplier address at all leaves the flag false and gets
		// an anomaly.
		if (xpath.equals(RETURN_ANOMALIES_PATH)) {
			if (Line_exist!=true) {
				erreur = "ne contient pas l'élément.../AccountingSupplierParty/Party/AgentParty/PhysicalLocation/Address/AddressLine/Line";
				String msg = this.getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				// The placeholders #ID_Invoice# and #ERREUR# are replaced by the invoice ID and
				// the text above.
				msg = msg.replace(MSG_IDInvoice, ID_Invoice);
				msg = msg.replaceAll(MSG_ERREUR, erreur);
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
					// The anomaly targets the invoice's ID element rather than any address
					// element.
					ano.addNode(new Node(ID_Invoice_NodeId));
					anomalies.add(ano);
				}
				// Popping before the return keeps the stack paired with the push in startElement.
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

	public void startDocument() throws SAXException {
		logger.info("In " + CTRL_ID);
	}

	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {
	}

	public void endPrefixMapping(String prefix, String xpath) throws SAXException {
	}

}
