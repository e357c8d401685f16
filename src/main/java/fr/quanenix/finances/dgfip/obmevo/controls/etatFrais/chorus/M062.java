/*
 * Checks, for each EtatsFrais Invoice, that the AgentChorus IdFoncTiers text has the format
 * required by the TypeTiers code beside it, and reports an Anomalie when it does not. Each open
 * element gets its own text buffer on a stack: startElement pushes it, characters fills it and
 * endElement reads it, then pops it. When an Invoice closes, the format rules run and that
 * invoice's anomaly list is returned; every other endElement returns null.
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

public class M062 extends AbstractUnitControl {
	
	public static final String CTRL_ID="CTL-M062";
	
	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	public static final transient String CHEMIN_IDFONCTIERS = "EtatsFrais/Invoice/UBLExtensions/UBLExtension/ExtensionContent/EtatFraisExtension/OrdreMission/Agent/AgentChorus/IdFoncTiers/";
	public static final transient String CHEMIN_TYPETIERS = "EtatsFrais/Invoice/UBLExtensions/UBLExtension/ExtensionContent/EtatFraisExtension/OrdreMission/Agent/AgentChorus/TypeTiers/";
	public static final transient String INVOICEID_PATH = "EtatsFrais/Invoice/ID/";
	public static final transient String ANO_PATH = "EtatsFrais/Invoice/UBLExtensions/UBLExtension/ExtensionContent/EtatFraisExtension/OrdreMission/Agent/AgentChorus/";	
	public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";

	
	private static final Logger logger = Logger.getLogger(M062.class);
	
	private Hashtable<String, Object> hParams;
	
	private String invoiceId = null;
	private String ID_Invoice_Unique="";
	private String typeTiers = "";
	private String idFoncTiers= "";
	/**
	 * One buffer per open element. Text goes only to the innermost one, so a parent's buffer never
	 * picks up its children's text.
	 */
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	
	Vector<Anomalie> anomalies = null;
	
	private String anoNodeId = null;
		
	
	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
			throws SAXException {
		// Opening an Invoice clears the previous invoice's values, so a missing TypeTiers,
		// IdFoncTiers or ID is seen as "" rather than as a leftover.
		if(xpath.equals(RESET_COUNTER_PATH)) {  
			anomalies = new Vector<Anomalie>();
			anoNodeId = "";
			invoiceId = "";
			idFoncTiers = "";
			typeTiers = "";
			ID_Invoice_Unique = atts.getValue("ano:unique-id");
		} else
		if(xpath.equals(ANO_PATH)) {
			// Node id of the AgentChorus element, attached to the anomaly so that it points at the
			// agent block.
			anoNodeId = atts.getValue("ano:node-id");
		}
		// Every element pushes a buffer here, and endElement pops exactly one on each path, so the
		// stack depth follows the element nesting.
		chars.push(new StringBuffer());
	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
		if(xpath.equals(CHEMIN_IDFONCTIERS)) {			
			idFoncTiers = chars.peek().toString();
		} else if  (xpath.equals(CHEMIN_TYPETIERS)) {
			typeTiers = chars.peek().toString();
		} else if (xpath.equals(INVOICEID_PATH)) {
			invoiceId = chars.peek().toString();
		} else if (xpath.equals(RESET_COUNTER_PATH)) {
			

			// Each rule fires only for its own TypeTiers code, and never when IdFoncTiers is empty
			// or a single space. An absent identifier or an unlisted type code raises nothing.
			boolean err = false;
			// Exactly nine digits: "123456789" passes, while "12345678" or "12345678A" sets err.
			if ( typeTiers.equals("ZCOM") && (!idFoncTiers.matches("^[0-9]{9}$")) && (!idFoncTiers.equals("")) && (!idFoncTiers.equals(" ")) ) {
				err = true;
			} 
			if ( typeTiers.equals("ZCPD") && (!idFoncTiers.matches("^[0-9]{10}$"))  && (!idFoncTiers.matches("^[0-9]{14}$")) && (!idFoncTiers.equals("")) && (!idFoncTiers.equals(" ")) ) {
				err = true;
			} 
			// Only the length is checked, and any characters are allowed. "A" (length 1) or a
			// 38-character value fails; lengths 2 to 37 pass.
			if ( typeTiers.equals("ZETR") && ((idFoncTiers.length() < 2) || ((idFoncTiers.length() > 37))) && (!idFoncTiers.equals("")) && (!idFoncTiers.equals(" ")) ) {
				err = true;
			}
			if ( typeTiers.equals("ZFRA") && (!idFoncTiers.matches("^[0-9]{14}$")) && (!idFoncTiers.equals("")) && (!idFoncTiers.equals(" ")) ) {
				err = true;
			} 
			// Length 10 to 80 inclusive; the ZTAE rule below uses the same bounds.
			if ( typeTiers.equals("ZPHY") && ((idFoncTiers.length() < 10) || ((idFoncTiers.length() > 80))) && (!idFoncTiers.equals("")) && (!idFoncTiers.equals(" ")) ) {
				err = true;
			} 
			// Four letters, seven digits, then one letter, in either case: "abcd1234567E" passes,
			// while "ABCD123456E" (six digits) fails.
			if ( typeTiers.equals("ZREG") && (!idFoncTiers.matches("^[a-zA-Z]{4}[0-9]{7}[a-zA-Z]{1}$"))  && (!idFoncTiers.equals("")) && (!idFoncTiers.equals(" ")) ) {
				err = true;
			} 
			// One letter, six digits, then three letters or digits, ten characters in all, e.g.
			// "A123456B7C".
			if ( typeTiers.equals("ZSRV") && (!idFoncTiers.matches("^[a-zA-Z]{1}[0-9]{6}[a-zA-Z0-9]{3}$")) && (!idFoncTiers.equals("")) && (!idFoncTiers.equals(" ")) ) {
				err = true;
			} 
			if ( typeTiers.equals("ZTAE") && ((idFoncTiers.length() < 10) || ((idFoncTiers.length() > 80))) && (!idFoncTiers.equals("")) && (!idFoncTiers.equals(" ")) ) {
				err = true;
			} 

			// The rules only set a shared flag, so an invoice yields at most one anomaly.
			if (err) {
				String anoId = IdGenerator.nextId();
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");
		
				String libelleLien = "Invoice "+invoiceId;
				String path = "@ano:unique-id='"+ID_Invoice_Unique+"'"; 
				String message = getDocumentModel().getControlById("CTL-M062").getMessage().getHtmlContent();
				String erreur = "Le texte de l'élément IdFoncTiers n'est pas au format attendu selon le type de tiers";
				// Fills the placeholders of the configured CTL-M062 message. String.replace is
				// literal and replaces every occurrence.
				message = message.replace("#INVOICE_ID#", invoiceId);
				message = message.replace("#TYPETIERS#", typeTiers);
				message = message.replace("#IDFONCTIERS#", idFoncTiers);
				message = message.replace("#ERREUR#", erreur);
				Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById("CTL-M062"), getDocumentModel().getDocumentId(), "EtatFrais", "invoice", invoiceId, localName, libelleLien, message, getDocumentModel().getControlById("CTL-M062").getRegle().getHtmlContent(), getDocumentModel().getControlById("CTL-M062").getSeverity(), path, xslParams);
				
				ano.addNode(new Node(anoNodeId));
				
				anomalies.add(ano);
				
			}
			chars.pop();	
			// Returned even when empty, so the caller receives a list at each Invoice end and null
			// for every other element.
			return anomalies;
		}
		chars.pop();
		return null;
	}
	
	@Override
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
		// Text may arrive in several chunks per element, so it is appended, never assigned.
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
