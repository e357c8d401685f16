/*
 * Checks, for each Invoice in an EtatsFrais document read as SAX events, that the agent party's
 * PostalAddress/CityName text has at most 35 characters. When an Invoice element opens, the
 * per-invoice fields are reset. Text is gathered in a stack of buffers that mirrors element
 * nesting, and the ID and CityName values are saved as those elements close. When the Invoice
 * closes, a list with one anomaly carrying the invoice id and city name is returned if the limit
 * is exceeded.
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

public class M085 extends AbstractUnitControl {

	/**
	 * Key for fetching this control's message template, rule text and severity from the document
	 * model.
	 */
	public static final String CTRL_ID = "CTL-M085";

	/**
	 * Same value as RETURN_ANOMALIES_PATH: the Invoice start resets state and the Invoice end
	 * evaluates it.
	 */
	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	public static final transient String INVOICEID_PATH = "EtatsFrais/Invoice/ID/";

	public static final transient String CityName_PATH = "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PostalAddress/CityName/";

	public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";

	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(M085.class);
	private Hashtable<String, Object> hParams;

	// Temporaires
	/**
	 * Stockage de l'identification de la Facture
	 */
	private String invoiceId = null;
	/**
	 * Read from the Invoice's ano:unique-id attribute; SAX returns null when it is missing.
	 */
	private String ID_Invoice_Unique = "";

	/**
	 * Stockage du nom de la ville
	 */
	private String CityName = "";
	/**
	 * ano:node-id of the PostalAddress CityName, empty when no such element occurs.
	 */
	private String CityName_NodeId = "";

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

		// Fresh state per Invoice; the new Vector means at most one anomaly is ever returned per
		// invoice.
		if (xpath.equals(RESET_COUNTER_PATH)) {
			anomalies = new Vector<Anomalie>();

			invoiceId = "";

			CityName_NodeId = "";

			CityName = "";

			ID_Invoice_Unique = atts.getValue("ano:unique-id");
		} else {
			if (xpath.equals(CityName_PATH)) {
				CityName_NodeId = atts.getValue("ano:node-id");
			}
		}

		// Balanced by exactly one pop in endElement on every path.
		chars.push(new StringBuffer());

	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {

		if (xpath.equals(INVOICEID_PATH)) {
			// The buffer holds only ID's own direct text; child elements have separate buffers.
			invoiceId = chars.peek().toString();
		}

		else if (xpath.equals(CityName_PATH)) {
			CityName = chars.peek().toString();
		} else if (xpath.equals(RETURN_ANOMALIES_PATH)) {

			// Example: a 40-character name is reported, a 35-character one is not; an absent
			// CityName leaves "" and passes.
			if (CityName.length() > 35) {

				String anoId = IdGenerator.nextId();
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");
				String libelleLien = "Invoice " + invoiceId;
				// Example: unique id A9 yields @ano:unique-id='A9'.
				String path = "@ano:unique-id='" + ID_Invoice_Unique + "'";
				String message = "";

				message = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();

				// Message
				message = message.replace("#INVOICE_ID#", invoiceId);
				// Inserts the offending city name; replace covers every occurrence of the
				// placeholder.
				message = message.replace("#CityName#", CityName);

				// Création de l'anomalie
				Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(CTRL_ID),
						getDocumentModel().getDocumentId(), "EtatFrais", "invoice", invoiceId, localName, libelleLien,
						message, getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
						getDocumentModel().getControlById(CTRL_ID).getSeverity(), path, xslParams);

				// Ties the anomaly to the CityName node whose id startElement recorded.
				ano.addNode(new Node(CityName_NodeId));

				anomalies.add(ano);

				// Needed because the return skips the pop at the end; an unpopped buffer would
				// shift the stack for later elements.
				chars.pop(); // Compenser le push au début de la balise

				return anomalies;

			}
		}

		chars.pop(); // Compenser le push au début de la balise

		// Nothing to report for this element.
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
		// Text can come in several chunks for one node, so chunks are appended rather than
		// replaced.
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
