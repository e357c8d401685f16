/*
 * Flags an AdditionalItemProperty whose Value text is longer than 22 characters when that
 * property's Name is CH_AXE_MINISTERIEL_1. It works as a SAX-style handler that receives the
 * current element path. startElement resets per-property state at each property, records the Value
 * node id and opens a new anomaly list for each Invoice. endElement gathers text, sets the flag on
 * a matching Name, counts long Values and, when the property closes, adds one anomaly if any were
 * counted. The list is returned only when the Invoice closes, and the Name must close before its
 * Value for that Value to be measured.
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

public class M054 extends  AbstractUnitControl {

	private static final Logger logger = Logger.getLogger(M054.class);
	public static final String CTRL_ID = "CTL-M054";

	// Control parameters
	private Hashtable<String, Object> hParams;

	// Handler vars
	Vector<Anomalie> anomalies = null;

	/**
	 * Holds one buffer per open element: startElement pushes, characters appends to the top, and
	 * each branch of endElement pops once, so a child's text never joins its parent's.
	 */
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	private String value_NodeId = "";
	/**
	 * Counts over-long Values in the current property and is reset at each property start. Any
	 * nonzero value yields exactly one anomaly for that property.
	 */
	private int compteur_erreur = 0;
	private String STRING_TO_COMPARE = "CH_AXE_MINISTERIEL_1";
	private String ID_Invoice = "";
	private String ID_InvoiceLine = "";
	/**
	 * True only after the current property's Name has matched STRING_TO_COMPARE.
	 */
	private boolean is_contralable = false;
	private String ID_Invoice_Unique = "";
	
	private static final String MSG_IDLINE = "#IDLINE#";
	private static final String MSG_IDInvoice = "#ID_Invoice#";
	private static final String MSG_ERREUR = "#ERREUR#";

	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	public static final transient String REQUIRED_PATH = "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Name/";
	public static final transient String VALUE_PATH = "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Value/";
	public static final transient String InvoiceLine_ID = "EtatsFrais/Invoice/InvoiceLine/ID/";
	public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";
	public static final transient String ID_Invoice_PATH = "EtatsFrais/Invoice/ID/";
	
	public static final transient String AdditionalItemProperty_PATH = "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/";
	
	

	@Override
	public void endDocument() throws SAXException {
		
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts, String xpath) throws SAXException {
		
		// Captured when the Value opens so the anomaly can point at it. With several Values in a
		// property, the id of the last one is kept.
		if (xpath.equals(VALUE_PATH)) {
			value_NodeId = atts.getValue("ano:node-id");
		}
		
		// Resetting here stops a Name match or a count from carrying over into the next property.
		if (xpath.equals(AdditionalItemProperty_PATH)) {
		is_contralable = false;
		value_NodeId = "";
		compteur_erreur = 0;
		}
		
		// Each Invoice gets its own list and an empty ID until its ID element closes. The
		// unique-id feeds the anomaly's path selector.
		if (xpath.equals(RETURN_ANOMALIES_PATH)) {
			anomalies = new Vector<Anomalie>();
			ID_Invoice = "";
			ID_Invoice_Unique = atts.getValue("ano:unique-id");
		}
		
		
		chars.push(new StringBuffer());
	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName,
			String qName, String xpath) throws SAXException {
		String erreur;
		
		// The text is read with peek before the final pop, so it is the full content of the
		// element now closing.
		if (xpath.equals(REQUIRED_PATH) && chars.peek().toString().equals(STRING_TO_COMPARE)) {
			is_contralable = true;
		}
		
		// Example: with the flag set, a 23-character Value gives 23 > 22 and is counted, while a
		// 22-character Value passes.
		if (xpath.equals(VALUE_PATH) && is_contralable && chars.peek().toString().length() > 22) {
			compteur_erreur++;
		}
		
		// The line and invoice IDs are captured when their elements close. They reach the message
		// only if they come before the property in document order.
		if (xpath.equals(InvoiceLine_ID)) {
			ID_InvoiceLine = chars.peek().toString();
		}
		
		if (xpath.equals(ID_Invoice_PATH)) {
			ID_Invoice = chars.peek().toString();
		}
		
		// Creates one anomaly per flagged property, however many Values were counted. It is stored
		// in the Invoice list, not returned.
		if (xpath.equals(AdditionalItemProperty_PATH) && compteur_erreur != 0) {
			/*creer une anomalie*/
			erreur = "Longueur de AdditionalItemProperty/Value associee a CH_AXE_MINISTERIEL_1 incorrecte";
			
			String msg = this.getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
			msg = msg.replace(MSG_IDLINE, String.valueOf(ID_InvoiceLine));
			msg = msg.replace(MSG_IDInvoice, ID_Invoice);
			// replaceAll treats its arguments as a regex and a replacement pattern. Neither the
			// placeholder nor the text contains special characters, so this acts as a plain
			// replacement.
			msg = msg.replaceAll(MSG_ERREUR, erreur);

			// creation de l'anomalie
			String path = "@ano:unique-id='" + ID_Invoice_Unique + "'";
			String anoId = IdGenerator.nextId();
			String libelleLien = "Invoice " + ID_Invoice;
			Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
			xslParams.put("anoId", anoId);
			xslParams.put("presentation", "src");
			// The anomaly is tied to the Invoice through its unique-id path and ID, and it takes
			// the control's rule text and severity from the document model.
			Anomalie ano = new Anomalie(anoId, this
					.getDocumentModel().getControlById("CTL-M054"), this
					.getDocumentModel().getDocumentId(), "EtatFrais",
					"invoice", ID_Invoice, localName, libelleLien, 
					msg, this.getDocumentModel()
							.getControlById("CTL-M054").getRegle()
							.getHtmlContent(), this.getDocumentModel()
							.getControlById("CTL-M054").getSeverity(), path,
					xslParams);
			// ajout des nodes à l'anomalie
			ano.addNode(new Node(value_NodeId));

			// ajout de l'anomalie
			anomalies.add(ano);
			// This branch returns early, so it pops here to keep the stack balanced.
			chars.pop();
			return null;
		}

		if (xpath.equals(RETURN_ANOMALIES_PATH)) {
			chars.pop();
			// Hands back every anomaly gathered for this Invoice; the caller receives anomalies
			// only here.
			return anomalies;
		}
		
		chars.pop();
		return null;
	}
	
	private void Println(String partyIdentification) {
		
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath)
			throws SAXException {
		// A parser may split an element's text into several chunks, so appending gathers them into
		// one buffer.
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
		logger.info("In CTL-M054");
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
