/*
 * Reports an anomaly for each EtatsFrais Invoice whose AgentParty PhysicalLocation Address is
 * absent, or holds no text once newlines, tabs and spaces are removed. Besides the per-element
 * buffer stack, a second buffer collects all text inside the Address, children included, while
 * INaddress is set between the Address's start and end. The Invoice start resets state, the
 * Address end computes the stripped content, and the Invoice end decides and returns that
 * invoice's list; other element ends return null.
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

public class M065 extends AbstractUnitControl {
	
	public static final String CTRL_ID="CTL-M065";
	
	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	public static final transient String INVOICEID_PATH = "EtatsFrais/Invoice/ID/";	
	public static final transient String ADDRESS = "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PhysicalLocation/Address/";
	public static final transient String ANO_PATH = "EtatsFrais/Invoice/AccountingSupplierParty/";	
	public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";
		
	private static final Logger logger = Logger.getLogger(M065.class);
	
	private Hashtable<String, Object> hParams;
	
	private String invoiceId = null;
	private String ID_Invoice_Unique="";
	String contenu_address = "";
	/**
	 * address records that the Address element was seen in this invoice. INaddress is true only
	 * while inside it, which is what lets characters copy nested text.
	 */
	private boolean address = false;
	private boolean INaddress = false ;
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	/**
	 * Unlike the per-element stack, this buffer gathers the text of every element nested in the
	 * Address.
	 */
	private StringBuffer charsAddress = new StringBuffer();
	
	Vector<Anomalie> anomalies = null;
	
	private String anoNodeId = null;
		
	
	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
			throws SAXException {
		if(xpath.equals(RESET_COUNTER_PATH)) { 
			anomalies = new Vector<Anomalie>();	
			anoNodeId = "";
			contenu_address = "";	
			invoiceId = "";
			address = false;
			ID_Invoice_Unique = atts.getValue("ano:unique-id");
		} else if (xpath.equals(ADDRESS)) {
			address = true;
			INaddress = true ;
			// A new buffer for each Address, so text from an earlier one is not carried over.
			charsAddress = new StringBuffer();
		}	else
			if(xpath.equals(ANO_PATH)) {
				// Node id of AccountingSupplierParty, where the anomaly is attached.
				anoNodeId = atts.getValue("ano:node-id");
			}
		chars.push(new StringBuffer());
	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
		if (xpath.equals(ADDRESS)) {		
			INaddress = false ;
			// Only newline, tab and space are stripped. An Address whose children hold just "\n\t
			// " becomes "" and triggers the anomaly, while "12 rue X" becomes "12rueX" and passes.
			contenu_address = charsAddress.toString().replace("\n", "").replace("\t", "").replace(" ", "");
		}
			
		if (xpath.equals(INVOICEID_PATH )) {
			invoiceId = chars.peek().toString();
		} else if (xpath.equals(RESET_COUNTER_PATH)) {
			// The first test catches an Invoice with no Address at all; in that case
			// contenu_address is still the "" set at reset.
			if (!address || contenu_address.equals("") || contenu_address.equals(" ") ) {
	
				String anoId = IdGenerator.nextId();
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");
		
				String libelleLien = "Invoice "+invoiceId;
				String path = "@ano:unique-id='"+ID_Invoice_Unique+"'"; 
				String message = getDocumentModel().getControlById("CTL-M065").getMessage().getHtmlContent();
				// Only the #INVOICE_ID# placeholder is filled for this control.
				message = message.replace("#INVOICE_ID#", invoiceId);
				
				Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById("CTL-M065"), getDocumentModel().getDocumentId(), "EtatFrais", "invoice", invoiceId, localName, libelleLien, message, getDocumentModel().getControlById("CTL-M065").getRegle().getHtmlContent(), getDocumentModel().getControlById("CTL-M065").getSeverity(), path, xslParams);
				ano.addNode(new Node(anoNodeId));
				anomalies.add(ano);
			}
			chars.pop();
	
					
		 // Returned even when empty; only an Invoice end returns a list.
		 return anomalies;
	}
		chars.pop();
		return null;
	}
	
	@Override
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
		chars.peek().append(ch, start, length);
		// While inside the Address, each chunk also goes to charsAddress, so the text of child
		// elements is included.
		if (INaddress) {
			charsAddress.append(new String(ch, start, length));
		}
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
