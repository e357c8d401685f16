/*
 * Checks, for each Invoice in an EtatsFrais document read as SAX events, that the agent party's
 * PostalAddress/Country/IdentificationCode text is exactly two characters. Starting an Invoice
 * clears the per-invoice fields. Starting the code element records its node id. Element text is
 * gathered in a buffer stack matching element depth, and the invoice ID and the code are kept when
 * their elements end. Ending the Invoice returns a list holding one anomaly, with the invoice id
 * and the code in its message, when the length is not 2, and null otherwise.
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

public class M087 extends AbstractUnitControl {

	/**
	 * Key used to get this control's message, rule and severity from the document model.
	 */
	public static final String CTRL_ID = "CTL-M087";

	/**
	 * Same as RETURN_ANOMALIES_PATH: the Invoice start resets and the Invoice end tests.
	 */
	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	public static final transient String INVOICEID_PATH = "EtatsFrais/Invoice/ID/";

	public static final transient String IdentificationCode_PATH = "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PostalAddress/Country/IdentificationCode/";

	public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";

	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(M087.class);
	private Hashtable<String, Object> hParams;

	// Temporaires
	/**
	 * Stockage de l'identification de la Facture
	 */
	private String invoiceId = null;
	/**
	 * From the Invoice's ano:unique-id attribute; null if absent, as SAX getValue does.
	 */
	private String ID_Invoice_Unique = "";

	/**
	 * Stockage du code pays
	 */
	private String IdentificationCode = "";
	/**
	 * ano:node-id of the PostalAddress country code element; empty when it is not present.
	 */
	private String IdentificationCode_NodeId = "";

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

		// Reset on each Invoice; the new Vector means a returned list never holds more than this
		// invoice's single anomaly.
		if (xpath.equals(RESET_COUNTER_PATH)) {
			anomalies = new Vector<Anomalie>();

			invoiceId = "";

			IdentificationCode_NodeId = "";

			IdentificationCode = "";

			ID_Invoice_Unique = atts.getValue("ano:unique-id");
			
		} else {
			if (xpath.equals(IdentificationCode_PATH)) {
				IdentificationCode_NodeId = atts.getValue("ano:node-id");
			}
		}

		// Paired with one pop in endElement on every path, so the top buffer is always the
		// innermost open element's.
		chars.push(new StringBuffer());

	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {

		if (xpath.equals(INVOICEID_PATH)) {
			// This buffer contains only ID's own text; nested children write to theirs.
			invoiceId = chars.peek().toString();
		}

		else if (xpath.equals(IdentificationCode_PATH)) {
			IdentificationCode = chars.peek().toString();
		} else if (xpath.equals(RETURN_ANOMALIES_PATH)) {

			// A missing element leaves "" (length 0) and is reported too. Examples: BEL (3) is
			// reported, BE passes; only the character count is tested.
			if (IdentificationCode.length() != 2) {

				String anoId = IdGenerator.nextId();
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");
				String libelleLien = "Invoice " + invoiceId;
				// Example: unique id Q5 yields @ano:unique-id='Q5'.
				String path = "@ano:unique-id='" + ID_Invoice_Unique + "'";
				String message = "";

				message = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();

				// Message
				message = message.replace("#INVOICE_ID#", invoiceId);
				// Puts the faulty code into the message; an empty code when the element is absent.
				message = message.replace("#IdentificationCode#", IdentificationCode);

				// Création de l'anomalie
				Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(CTRL_ID),
						getDocumentModel().getDocumentId(), "EtatFrais", "invoice", invoiceId, localName, libelleLien,
						message, getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
						getDocumentModel().getControlById(CTRL_ID).getSeverity(), path, xslParams);

				// Attaches the code element's node id, empty if the element was missing.
				ano.addNode(new Node(IdentificationCode_NodeId));

				anomalies.add(ano);

				// Required because the return skips the pop at the end; otherwise the stack would
				// grow by one per reported invoice.
				chars.pop(); // Compenser le push au début de la balise

				return anomalies;
			}
		}

		chars.pop(); // Compenser le push au début de la balise

		// No anomaly raised by this element.
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
		// A single text node may be split across calls, so each chunk is appended to the top
		// buffer.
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
