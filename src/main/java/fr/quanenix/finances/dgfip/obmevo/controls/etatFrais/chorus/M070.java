/*
 * Checks each EtatsFrais Invoice for an
 * AccountingSupplierParty/Party/AgentParty/PhysicalLocation/Address/Country element and raises one
 * CTL-M070 anomaly for each invoice that lacks it. startElement resets the per-invoice state when
 * an Invoice opens and keeps the node id of its ID element. endElement keeps the ID text and notes
 * when Country closes. When the Invoice closes, endElement builds the anomaly from the control's
 * message, rule and severity. One text buffer is pushed for each opened element and popped for
 * each closed one, so the calls must arrive in matched SAX order.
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

public class M070 extends AbstractUnitControl {
	private static final Logger logger = Logger.getLogger(M066.class);
	public static final String CTRL_ID="CTL-M070";
	private Hashtable<String, Object> hParams;
	
	Vector<Anomalie> anomalies = null;
	/**
	 * Holds one buffer per open element. characters appends to the top buffer only, so each
	 * element's buffer holds its own direct text and not the text of its children.
	 */
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	
	private String ID_Invoice="";
	private boolean Country_exist=false;
	private String ID_Invoice_NodeId="";
	private String ID_Invoice_Unique="";
	
	private static final String MSG_IDInvoice = "#ID_Invoice#";
	private static final String MSG_ERREUR="#ERREUR#";
	
	public final static transient String RESET_COUNTER_PATH ="EtatsFrais/Invoice/";
	public final static transient String Country_PATH ="EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PhysicalLocation/Address/Country/";
	public final static transient String ID_Invoice_PATH ="EtatsFrais/Invoice/ID/";
	public final static transient String RETURN_ANOMALIES_PATH ="EtatsFrais/Invoice/";

	
	public void endDocument() throws SAXException {
	}

	public void startElement(String uri, String local, String qName,
			Attributes attributes, String stackXPath) throws SAXException {
		
		if(stackXPath.equals(ID_Invoice_PATH)){
			this.ID_Invoice_NodeId = attributes.getValue("ano:node-id");
		}
		
		// Opening an Invoice starts a new anomaly vector and clears the previous invoice's ID and
		// Country flag, so each invoice is judged on its own. The unique id is used later to point
		// the anomaly at this Invoice.
		if (stackXPath.equals(RESET_COUNTER_PATH)) {
			this.Country_exist=false;
			this.anomalies = new Vector<Anomalie>();
			this.ID_Invoice="";
			this.ID_Invoice_NodeId="";
			this.ID_Invoice_Unique = attributes.getValue("ano:unique-id");
		}
		chars.push(new StringBuffer());
	}

	public Vector<Anomalie> endElement(String uri, String local, String qName,
			String stackXPath) throws SAXException {
	
		String erreur="";
		
		// Country only has to close somewhere inside the invoice before the Invoice closes. Its
		// content is not read.
		if(stackXPath.equals(Country_PATH)){
			this.Country_exist=true;
		}else 	if(stackXPath.equals(ID_Invoice_PATH)){
			this.ID_Invoice = chars.peek().toString();
		}
		// At every Invoice end this returns the invoice's vector, even when it is empty. The other
		// checks return null in that case.
		if(stackXPath.equals(RETURN_ANOMALIES_PATH)){
			if(!Country_exist){
				erreur = "ne contient pas l'\u00e9l\u00e9ment .../AccountingSupplierParty/Party/AgentParty/PhysicalLocation/Address/Country";
				
				String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();			
				// For example, ID "F12" turns "#ID_Invoice#" into "F12". replaceAll treats the
				// error text as a regex replacement, but that text contains no '$' or '\', so it
				// goes in unchanged.
				msg = msg.replace(MSG_IDInvoice, this.ID_Invoice);
				msg = msg.replaceAll(MSG_ERREUR, erreur );
	
				// Selects the Invoice element by the unique id read when it opened.
				String path = "@ano:unique-id='"+this.ID_Invoice_Unique+"'";
				String anoId = IdGenerator.nextId();
				String libelleLien = "Invoice "+this.ID_Invoice;
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");
				Anomalie ano = new Anomalie(anoId,getDocumentModel().getControlById(CTRL_ID),getDocumentModel().getDocumentId(),"EtatFrais","invoice",ID_Invoice,local,libelleLien,msg
						,getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),getDocumentModel().getControlById(CTRL_ID).getSeverity(),path, xslParams);
				// Marks the invoice ID element, using the node id taken from its ano:node-id
				// attribute.
				ano.addNode(new Node(ID_Invoice_NodeId));
				anomalies.add(ano);
			}
			// Pops before returning so that each endElement call pops exactly once and stays
			// balanced with startElement's push.
			chars.pop();
			return anomalies;
		}
		chars.pop();
		return null;
	}

	public void characters(char[] cdata, int start, int length, String stackXPath)
			throws SAXException {
		chars.peek().append(cdata, start, length);		
	}

	public void ignorableWhitespace(char[] ch, int start, int length,
			String stackXPath) throws SAXException {
	}

	public void processingInstruction(String target, String data, String stackXPath)
			throws SAXException {
	}

	public void setParameters(Hashtable<String, Object> params) {
		this.hParams = params;

	}

	public void skippedEntity(String name, String stackXPath) throws SAXException {
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void startDocument() throws SAXException {
		logger.info("In " + CTRL_ID);
	}

	public void startPrefixMapping(String prefix, String uri, String stackXPath)
			throws SAXException {
	}

	public void endPrefixMapping(String prefix, String stackXPath) throws SAXException {
	}
}
