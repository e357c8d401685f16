/*
 * Raises a CTL-M076 anomaly for each expense-report invoice whose agent party has a PostalAddress
 * with no AddressLine child. The parser passes each element's absolute path. startElement resets
 * per-invoice flags at the Invoice start, marks when PostalAddress or AddressLine opens and saves
 * the PostalAddress node id. It also pushes one text buffer per element, which characters fills
 * and endElement pops. At the Invoice end, endElement compares the two flags and, on a mismatch,
 * builds and returns the anomaly. The buffer stack relies on each start being paired with one end.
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

public class M076 extends AbstractUnitControl {
	

	/**
	 * Key for this control's message, rule and severity in the document model.
	 */
	public static final String CTRL_ID = "CTL-M076";
	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	public static final transient String INVOICEID_PATH = "EtatsFrais/Invoice/ID/";
	public static final transient String AddressLine_PATH = "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PostalAddress/AddressLine/";
	public static final transient String CHEMIN_PostalAddress = "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PostalAddress/";
	/**
	 * Same string as RESET_COUNTER_PATH: state is reset when the Invoice opens and judged when it
	 * closes.
	 */
	public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";
	
	private static final Logger logger = Logger.getLogger(M076.class);
	private Hashtable<String, Object> hParams;
	
	private String invoiceId = null;
	private String ID_Invoice_Unique = "";
	/**
	 * Set on element start, so even an empty AddressLine satisfies the check.
	 */
	private Boolean AddressLine_exist = false; //élément AddressLine
	private Boolean PostalAddress_exist = false;
	/**
	 * The anomaly's node, pointing at the PostalAddress that lacks an AddressLine. It stays empty
	 * when no PostalAddress opened.
	 */
	private String PostalAddress_NodeId = "";
	private String PostalAddress = "";
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	
	/**
	 * A fresh vector per invoice means each returned vector holds at most one anomaly.
	 */
	Vector<Anomalie> anomalies = null;

	public void endDocument() throws SAXException {
	}


	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {  
		if(xpath.equals(RESET_COUNTER_PATH))
		{
			// Per-invoice reset, so an AddressLine from a previous invoice cannot mask a missing
			// one here.
			anomalies = new Vector<Anomalie>();
			invoiceId = "";
			AddressLine_exist = false;
			PostalAddress_exist = false;
			PostalAddress_NodeId = "";
			ID_Invoice_Unique = atts.getValue("ano:unique-id");
		}
		// The two checks are separate ifs, yet their paths differ, so at most one applies to an
		// element.
		if(xpath.equals(AddressLine_PATH)) {
			AddressLine_exist = true;
		}
		if(xpath.equals(CHEMIN_PostalAddress)) {
			PostalAddress_exist = true;
			PostalAddress_NodeId = atts.getValue("ano:node-id");
		}
		// on doit toujours empiler un str rbuffer
		chars.push(new StringBuffer());
	}


	@Override
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath)
			throws SAXException {
		// récupérer l'id de l'invoice
		if(xpath.equals(INVOICEID_PATH)) {
			invoiceId = chars.peek().toString();
		}
		//Balise PostalAddress
		else if(xpath.equals(CHEMIN_PostalAddress)) {
			// Captures only text directly inside PostalAddress, because child elements write to
			// their own buffers.
			PostalAddress = chars.peek().toString();
		}
		// ACCOUNTING SUPPLIER/PARTY/AGENT PARTY/POSTAL ADDRESS/ADRESSE LINE
		else if(xpath.equals(RETURN_ANOMALIES_PATH) && (PostalAddress_exist && !AddressLine_exist))
		{
			// For example, a PostalAddress with CityName but no AddressLine gives
			// PostalAddress_exist true and AddressLine_exist false, so an anomaly is raised.
			// Without any PostalAddress, nothing is raised.
			String anoId = IdGenerator.nextId();

			Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
			xslParams.put("anoId", anoId);
			xslParams.put("presentation", "src");
			
			String libelleLien = "Invoice "+ invoiceId;
			// For example, unique-id 42 gives @ano:unique-id='42'.
			String path = "@ano:unique-id='"+ID_Invoice_Unique+"'";

			String message = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
			// Every #INVOICE_ID# occurrence is replaced. A missing ID element leaves "" from the
			// reset.
			message=message.replace("#INVOICE_ID#", invoiceId);
			
			Anomalie ano = new Anomalie(anoId,
				getDocumentModel().getControlById(CTRL_ID),
				getDocumentModel().getDocumentId(),
				"EtatFrais", 
				"invoice", invoiceId, localName, libelleLien,
				message, 
				getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
				getDocumentModel().getControlById(CTRL_ID).getSeverity(),
				path, xslParams
				);
			ano.addNode(new Node(PostalAddress_NodeId));
			anomalies.add(ano);
			// The pop must happen before returning so the stack stays in step with nesting.
			chars.pop();
			return(anomalies);	
		}
		chars.pop();
		// Returning null signals that no anomaly came from this element.
		return(null);  
	}


	@Override
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
		// Appends each text chunk to the innermost open element's buffer.
		chars.peek().append(ch, start, length);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {
	}


	@Override
	public void processingInstruction(String target, String data, String xpath) throws SAXException {
	}


	@Override
	public void skippedEntity(String name, String xpath) throws SAXException {
	}

	@Override
	public void setParameters(Hashtable<String, Object> params) {
		hParams = params;        
	}

	// inutilisé
	@Override
	public void setDocumentLocator(Locator locator) {
	}


	@Override
	public void startDocument() throws SAXException {
	}


	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {
	}


	@Override
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {
	}

}
