/*
 * Checks, for each Invoice in an EtatsFrais document read as SAX events, that the agent party's
 * PostalAddress/PostalZone text has at most 16 characters. startElement resets the per-invoice
 * fields when an Invoice opens and records the PostalZone node id. characters fills a stack of
 * text buffers that is kept in step with element nesting. endElement captures the invoice ID and
 * postal zone text, then runs the test when the Invoice closes and returns at most one anomaly for
 * that invoice.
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

public class M083 extends AbstractUnitControl {

	/**
	 * Key used to fetch this control from the document model, which supplies the message template,
	 * the rule text and the severity.
	 */
	public static final String CTRL_ID = "CTL-M083";

	/**
	 * Same string as RETURN_ANOMALIES_PATH: opening an Invoice resets state and closing it runs
	 * the check. Paths are compared exactly with the framework's xpath, trailing slash included.
	 */
	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	public static final transient String INVOICEID_PATH = "EtatsFrais/Invoice/ID/";

	public static final transient String POSTALE_ZONE = "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PostalAddress/PostalZone/";

	public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";

	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(M083.class);
	private Hashtable<String, Object> hParams;

	// Temporaires
	/**
	 * Stockage de l'identification de la Facture
	 */
	private String invoiceId = null;
	/**
	 * Taken from the Invoice's ano:unique-id attribute; SAX getValue yields null when the
	 * attribute is absent.
	 */
	private String ID_Invoice_Unique = "";

	/**
	 * Stockage du code postal
	 */
	private String postalZone = "";
	/**
	 * ano:node-id of the PostalZone element; stays empty when the invoice has none.
	 */
	private String postalZone_NodeId = "";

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

	/**
	 * Every element pushes exactly one buffer, popped once in endElement, so the top buffer always
	 * belongs to the innermost open element.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
			throws SAXException {

		if (xpath.equals(RESET_COUNTER_PATH)) {
			anomalies = new Vector<Anomalie>();

			// Cleared per invoice so values from a previous Invoice cannot carry over; the fresh
			// Vector means each returned list holds at most one anomaly.
			invoiceId = "";
			postalZone_NodeId = "";
			postalZone = "";

			ID_Invoice_Unique = atts.getValue("ano:unique-id");
			
		} else {
			if (xpath.equals(POSTALE_ZONE)) {
				postalZone_NodeId = atts.getValue("ano:node-id");
			}
		}

		chars.push(new StringBuffer());

	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {

		if (xpath.equals(INVOICEID_PATH)) {
			// Each child element has its own buffer, so this is only the text directly inside ID,
			// not text of nested elements.
			invoiceId = chars.peek().toString();
		} else if (xpath.equals(POSTALE_ZONE)) {
			postalZone = chars.peek().toString();
		} else if (xpath.equals(RETURN_ANOMALIES_PATH)) {

			// Example: a 17-character zone is reported and a 16-character one is not; a missing
			// PostalZone leaves "" and passes.
			if (postalZone.length() > 16) {

				String anoId = IdGenerator.nextId();
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");
				String libelleLien = "Invoice " + invoiceId;
				// Example: unique id I7 gives @ano:unique-id='I7'.
				String path = "@ano:unique-id='" + ID_Invoice_Unique + "'";
				String message = "";

				message = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();

				// Message
				message = message.replace("#INVOICE_ID#", invoiceId);
				message = message.replace("#PostalZone#", postalZone);

				// Création de l'anomalie
				Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(CTRL_ID),
						getDocumentModel().getDocumentId(), "EtatFrais", "invoice", invoiceId, localName, libelleLien,
						message, getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
						getDocumentModel().getControlById(CTRL_ID).getSeverity(), path, xslParams);

				// Points the anomaly at the PostalZone element; the node id is empty if that
				// element carried no ano:node-id.
				ano.addNode(new Node(postalZone_NodeId));

				anomalies.add(ano);

				// The return below skips the final pop, so popping here keeps the stack balanced
				// for the next invoice.
				chars.pop(); // Compenser le push au début de la balise

				return anomalies;

			}
		}

		chars.pop(); // Compenser le push au début de la balise

		// null tells the caller this element produced nothing to report.
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
		// A text node may arrive in several chunks; appending joins them into the current
		// element's buffer.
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
