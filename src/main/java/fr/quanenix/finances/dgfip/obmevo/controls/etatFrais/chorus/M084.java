/*
 * Checks, for each Invoice in an EtatsFrais document read as SAX events, that the agent party's
 * PhysicalLocation/Address/CityName text is no longer than 35 characters. Opening an Invoice
 * resets the per-invoice fields. Opening CityName records its node id. Text is collected in a
 * stack of buffers that follows element nesting, and endElement stores the invoice ID and city
 * name as their elements close. When the Invoice closes, it returns a one-element list if the name
 * is too long and null otherwise.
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

public class M084 extends AbstractUnitControl {

	/**
	 * Looks up this control in the document model for its message, rule and severity.
	 */
	public static final String CTRL_ID = "CTL-M084";

	/**
	 * Identical to RETURN_ANOMALIES_PATH, so the same Invoice element both starts and ends one
	 * check cycle.
	 */
	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	public static final transient String INVOICEID_PATH = "EtatsFrais/Invoice/ID/";

	public static final transient String CITY_NAME = "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PhysicalLocation/Address/CityName/";

	public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";

	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(M084.class);
	private Hashtable<String, Object> hParams;

	// Temporaires
	/**
	 * Stockage de l'identification de la Facture
	 */
	private String invoiceId = null;
	/**
	 * Copied from the Invoice's ano:unique-id attribute; null if that attribute is absent, per
	 * SAX.
	 */
	private String ID_Invoice_Unique = "";

	/**
	 * Stockage du nom de la ville
	 */
	private String cityName = "";
	/**
	 * ano:node-id of the CityName element, left empty when the invoice has no such element.
	 */
	private String cityName_NodeId = "";

	/**
	 * Stockage contenu
	 */
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();

	/**
	 * Retour d'anomalie
	 */
	Vector<Anomalie> anomalies = null;

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
			throws SAXException {

		// Reset per Invoice so nothing from the previous invoice is reused; a new Vector per
		// invoice caps the result at one anomaly.
		if (xpath.equals(RESET_COUNTER_PATH)) {
			anomalies = new Vector<Anomalie>();

			invoiceId = "";

			cityName_NodeId = "";

			cityName = "";

			ID_Invoice_Unique = atts.getValue("ano:unique-id");

		} else {
			if (xpath.equals(CITY_NAME)) {
				cityName_NodeId = atts.getValue("ano:node-id");
			}
		}

		// One push per element; endElement pops once on every path, keeping the top buffer tied to
		// the innermost open element.
		chars.push(new StringBuffer());

	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {

		if (xpath.equals(INVOICEID_PATH)) {
			// Only text directly inside ID lands in this buffer, because nested elements write to
			// their own buffers.
			invoiceId = chars.peek().toString();
		} else if (xpath.equals(CITY_NAME)) {
			cityName = chars.peek().toString();
		} else if (xpath.equals(RETURN_ANOMALIES_PATH)) {

			// Example: 36 characters are reported and 35 pass; an invoice without this CityName
			// keeps "" and passes.
			if (cityName.length() > 35) {

				String anoId = IdGenerator.nextId();
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");
				String libelleLien = "Invoice " + invoiceId;
				// Builds a selector on the invoice's unique id, e.g. id X3 gives
				// @ano:unique-id='X3'.
				String path = "@ano:unique-id='" + ID_Invoice_Unique + "'";
				String message = "";

				message = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();

				// Message
				message = message.replace("#INVOICE_ID#", invoiceId);

				// Création de l'anomalie
				Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(CTRL_ID),
						getDocumentModel().getDocumentId(), "EtatFrais", "invoice", invoiceId, localName, libelleLien,
						message, getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
						getDocumentModel().getControlById(CTRL_ID).getSeverity(), path, xslParams);

				// Links the anomaly to the CityName node recorded in startElement.
				ano.addNode(new Node(cityName_NodeId));

				anomalies.add(ano);

				// The early return bypasses the pop at the end of the method, so this pop keeps
				// the stack depth matched.
				chars.pop(); // Compenser le push au début de la balise

				return anomalies;
			}
		}

		chars.pop(); // Compenser le push au début de la balise

		// No anomaly from this element.
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
		// Appends each chunk of text, since one text node can be split over several calls.
		chars.peek().append(ch, start, length);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {

	}

	@Override
	public void setParameters(Hashtable<String, Object> hParams) {
		this.hParams = hParams;
	}

	@Override
	public void setDocumentLocator(Locator loc) {
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data, String xpath) throws SAXException {
	}

	@Override
	public void skippedEntity(String name, String xpath) throws SAXException {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {

	}

	@Override
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {

	}

}
