/*
 * Raises an anomaly for each EtatsFrais Invoice that has no AgentParty under
 * AccountingSupplierParty/Party. An Invoice start clears the flag and identifiers, and an
 * AgentParty closing at the exact path sets the flag. The Invoice ID text is kept for the message
 * and the link label. When the Invoice closes, a missing AgentParty yields one Anomalie tied to
 * the ID element's node, and the invoice's list is returned; other element ends return null.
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

public class M064 extends AbstractUnitControl {
	
	private static final Logger logger = Logger.getLogger(M064.class);
	
	public static final String CTRL_ID="CTL-M064";
	
	private Hashtable<String, Object> hParams;
	
	Vector<Anomalie> anomalies = null;
	
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	
	private String ID_Invoice = "";
	/**
	 * True only if an AgentParty appeared at exactly this path. A Party without an AgentParty, or
	 * no Party at all, leaves it false.
	 */
	private boolean AgentParty= false;
	private String ID_Invoice_NodeId="";
	private String ID_Invoice_Unique="";
	
	private static final String MSG_IDInvoice = "#ID_Invoice#";
	private static final String MSG_ERREUR= "#ERREUR#";
	
	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	public static final transient String AgentParty_PATH = "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/";	
	public static final transient String ID_Invoice_PATH = "EtatsFrais/Invoice/ID/";	
	
	public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";
	
	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
			throws SAXException {
	
		if(xpath.equals(ID_Invoice_PATH)) {
			// Kept so that the anomaly can point at the invoice's ID element.
			ID_Invoice_NodeId = atts.getValue("ano:node-id");
		}
		if(xpath.equals(RESET_COUNTER_PATH)) {
			AgentParty = false;
			// A fresh list for each Invoice, so one invoice's anomalies are never returned again
			// with the next.
			anomalies = new Vector<Anomalie>();
			ID_Invoice = "";
			ID_Invoice_NodeId="";
			ID_Invoice_Unique = atts.getValue("ano:unique-id");
		}
		chars.push(new StringBuffer());
	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
		String erreur = "";	
		if(xpath.equals(AgentParty_PATH)) {
			AgentParty = true;
		} else if (xpath.equals(ID_Invoice_PATH)) {
				// Read from the top buffer, which holds only the ID element's own text, before the
				// pop below.
				ID_Invoice = chars.peek().toString();
		} 
		if (xpath.equals(RESET_COUNTER_PATH)) {
			
			// Example: Invoice, then AccountingSupplierParty, then a Party with no AgentParty
			// child gives one anomaly whose link label is "Invoice " plus the ID text.
			if (!AgentParty) {
				erreur = "ne contient pas l'élément .../AccountingSupplierParty/Party/AgentParty";
				String msg = getDocumentModel().getControlById("CTL-M064").getMessage().getHtmlContent();
				msg = msg.replace(MSG_IDInvoice, ID_Invoice);
				msg = msg.replaceAll(MSG_ERREUR, erreur);
				// Identifies the invoice by the ano:unique-id read when it started.
				String path = "@ano:unique-id='"+ID_Invoice_Unique+"'";
				String anoId = IdGenerator.nextId();
				String libelleLien = "Invoice " + ID_Invoice;
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");
				Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById("CTL-M064"), getDocumentModel().getDocumentId(),
						"EtatFrais", "invoice", ID_Invoice, localName, libelleLien, msg,
						getDocumentModel().getControlById("CTL-M064").getRegle().getHtmlContent(),
						getDocumentModel().getControlById("CTL-M064").getSeverity(), path, xslParams);
				ano.addNode(new Node(ID_Invoice_NodeId));
				anomalies.add(ano);
			}
			// This branch returns before the common pop, so the Invoice's own buffer is popped
			// here.
			chars.pop();
			
			return anomalies;	
		}
		chars.pop();
		return null;
	}
	
	@Override
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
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
		logger.info("In "+ CTRL_ID);
	}

	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {
	}

	@Override
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {
	}

}
