/*
 * Raises a CTL-M074 anomaly for each expense-report invoice whose TypeTiers is ZCPD but whose
 * supplier Person has no FamilyName text. The parser calls these handlers with the absolute,
 * slash-terminated path of each element. startElement resets per-invoice state when an Invoice
 * opens and pushes a text buffer for every element. characters appends to the top buffer, and
 * endElement reads that buffer to record the invoice ID, TypeTiers and FamilyName before popping
 * it. When the Invoice closes, those values decide whether an anomaly is built, so every start
 * must be matched by exactly one end to keep the buffer stack aligned with element nesting.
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

public class M074 extends AbstractUnitControl {
	

	/**
	 * Key used to fetch this control's message, rule and severity from the document model.
	 */
	public static final String CTRL_ID = "CTL-M074";
	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	public static final transient String INVOICEID_PATH = "EtatsFrais/Invoice/ID/";
	public static final transient String FAMILYNAME = "EtatsFrais/Invoice/AccountingSupplierParty/Party/Person/FamilyName/";
	public static final transient String PERSON = "EtatsFrais/Invoice/AccountingSupplierParty/Party/Person/";
	public static final transient String CHEMIN_TYPETIERS = "EtatsFrais/Invoice/UBLExtensions/UBLExtension/ExtensionContent/EtatFraisExtension/OrdreMission/Agent/AgentChorus/TypeTiers/"; 
	/**
	 * Same string as RESET_COUNTER_PATH: the Invoice start resets state, and the Invoice end
	 * evaluates the rule.
	 */
	public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";
	
	private static final Logger logger = Logger.getLogger(M074.class);
	private Hashtable<String, Object> hParams;
	
	private String invoiceId = null;
	/**
	 * Holds the Invoice's ano:unique-id attribute, used to build the path that locates the invoice
	 * in the report.
	 */
	private String ID_Invoice_Unique = "";
	private String name = ""; //Nom de la personne (FamilyName)
	/**
	 * Holds the ano:node-id of the Person element and is attached to the anomaly. It stays empty
	 * when the invoice has no Person.
	 */
	private String name_NodeId = "";
	private String typeTiers = ""; //Type de tiers
	/**
	 * Holds one buffer per open element, so a child's text never mixes into its parent's buffer.
	 */
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	
	/**
	 * Created anew at each Invoice start, so the returned vector holds at most this invoice's
	 * single anomaly.
	 */
	Vector<Anomalie> anomalies = null;

	public void endDocument() throws SAXException {
	}


	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {  
		if(xpath.equals(RESET_COUNTER_PATH))
		{
			// Resetting here stops values from a previous invoice from deciding this one's result.
			anomalies = new Vector<Anomalie>();
			invoiceId = "";
			name_NodeId = "";
			name = "";
			typeTiers = "";
			ID_Invoice_Unique = atts.getValue("ano:unique-id");
		}
		else if(xpath.equals(PERSON)) {
			name_NodeId = atts.getValue("ano:node-id");
		}
		// on doit toujours empiler un str rbuffer
		chars.push(new StringBuffer());
	}


	@Override
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath)
			throws SAXException {
		// récupérer l'id de l'invoice
		if(xpath.equals(INVOICEID_PATH)) {
			// The top buffer holds only the ID element's own text, joined from all its chunks.
			invoiceId = chars.peek().toString();
		}
		// récupérer le type de tiers 
		else if(xpath.equals(CHEMIN_TYPETIERS)) {
			typeTiers = chars.peek().toString();
		}
		else if(xpath.equals(FAMILYNAME)) {
			// The text is compared untrimmed, so whitespace-only text counts as a name. An absent
			// FamilyName leaves name at the "" set at Invoice start.
			name = chars.peek().toString();
		}
		//si la chaine name est vide et le type de tiers : ZCPD alors il s'agit d'une erreur 
		else if(xpath.equals(RETURN_ANOMALIES_PATH) && (typeTiers.equals("ZCPD") && name.equals("")))
		{
			// Reached only when the Invoice closes. For example, TypeTiers ZCPD with no FamilyName
			// raises one anomaly, while TypeTiers ZCPD with any non-empty FamilyName, or any other
			// TypeTiers, raises none.
			String anoId = IdGenerator.nextId();

			Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
			xslParams.put("anoId", anoId);
			xslParams.put("presentation", "src");
			
			String libelleLien = "Invoice "+ invoiceId;
			// For example, unique-id 42 gives @ano:unique-id='42'.
			String path = "@ano:unique-id='"+ID_Invoice_Unique+"'";

			String message = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
			// Replaces every #INVOICE_ID# placeholder. With ID INV-7, both the label and the
			// message show INV-7.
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
			ano.addNode(new Node(name_NodeId));
			anomalies.add(ano);
			// Popping before the early return keeps the stack balanced on both exits.
			chars.pop();
			return(anomalies);	
		}
		chars.pop();
		// null tells the caller that this element produced no anomaly.
		return(null);  
	}


	@Override
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
		// The parser may split an element's text into several calls, and appending joins them in
		// order.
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
