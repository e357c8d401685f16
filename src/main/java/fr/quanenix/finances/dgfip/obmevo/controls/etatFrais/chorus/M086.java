/*
 * Checks, for each Invoice in an EtatsFrais document read as SAX events, that the agent party's
 * PhysicalLocation/Address/Country/IdentificationCode text is exactly two characters long. Opening
 * an Invoice resets the per-invoice state. Opening the code element records its node id. A stack
 * of text buffers that follows nesting collects each element's own text, and the invoice ID and
 * code are saved as their elements close. When the Invoice closes, a one-anomaly list is returned
 * if the code length differs from 2.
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

public class M086 extends AbstractUnitControl {

	/**
	 * Document-model key for this control's message, rule and severity.
	 */
	public static final String CTRL_ID = "CTL-M086";

	/**
	 * Equal to RETURN_ANOMALIES_PATH, so each Invoice element opens and closes one check.
	 */
	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	public static final transient String INVOICEID_PATH = "EtatsFrais/Invoice/ID/";

	public static final transient String CODE_PATH = "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PhysicalLocation/Address/Country/IdentificationCode/";

	public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";

	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(M086.class);
	private Hashtable<String, Object> hParams;

	// Temporaires
	/**
	 * Stockage de l'identification de la Facture
	 */
	private String invoiceId = null;
	/**
	 * Value of the Invoice's ano:unique-id attribute, or null per SAX if absent.
	 */
	private String ID_Invoice_Unique = "";

	/**
	 * Stockage du code pays
	 */
	private String identificationCode = "";
	/**
	 * ano:node-id of the IdentificationCode element; empty if the invoice has none.
	 */
	private String identificationCode_NodeId = "";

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

		// Clears the previous invoice's values; the new Vector limits the returned list to one
		// anomaly.
		if (xpath.equals(RESET_COUNTER_PATH)) {
			anomalies = new Vector<Anomalie>();

			invoiceId = "";

			identificationCode_NodeId = "";

			identificationCode = "";

			ID_Invoice_Unique = atts.getValue("ano:unique-id");
		} else {
			if (xpath.equals(CODE_PATH)) {
				identificationCode_NodeId = atts.getValue("ano:node-id");
			}
		}

		// Each push here is undone by one pop in endElement, whatever branch runs.
		chars.push(new StringBuffer());

	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {

		if (xpath.equals(INVOICEID_PATH)) {
			// Only ID's direct text is in this buffer, because nested elements get their own.
			invoiceId = chars.peek().toString();
		}

		else if (xpath.equals(CODE_PATH)) {
			identificationCode = chars.peek().toString();
		} else if (xpath.equals(RETURN_ANOMALIES_PATH)) {

			// Unlike an upper limit, this also fires when the element is missing: the code stays
			// "" (length 0), so an anomaly is raised with an empty node id. Examples: FRA (3) and
			// F (1) are reported, FR passes; only length is tested, not the characters.
			if (identificationCode.length() != 2) {

				String anoId = IdGenerator.nextId();
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");
				String libelleLien = "Invoice " + invoiceId;
				// Example: unique id K2 gives @ano:unique-id='K2'.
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

				// Links the anomaly to the code element's node, or to an empty id when it was
				// absent.
				ano.addNode(new Node(identificationCode_NodeId));

				anomalies.add(ano);

				// Keeps the stack balanced, since the return skips the pop at the end of the
				// method.
				chars.pop(); // Compenser le push au début de la balise

				return anomalies;
			}
		}

		chars.pop(); // Compenser le push au début de la balise

		// No anomaly for this element.
		return null;
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
		// Joins text chunks, since one text node may be delivered across several calls.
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
