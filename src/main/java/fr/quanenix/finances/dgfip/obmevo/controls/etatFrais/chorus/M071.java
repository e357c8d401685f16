/*
 * Raises one CTL-M071 anomaly for an invoice whose agent party has a physical or a postal address
 * but where neither address carries a Country/IdentificationCode text. startElement resets the
 * per-invoice state when an Invoice opens. When either address element opens, it sets the shared
 * address flag and keeps that element's node id. endElement stores the invoice ID and both codes,
 * and decides when the Invoice closes. It returns a vector holding the single anomaly, or null
 * when the invoice passes or when any other element closes. A text buffer is pushed and popped
 * once per element, so the calls must be balanced.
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

public class M071 extends AbstractUnitControl {
	public static final String CTRL_ID="CTL-M071";
	public final static transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	public final static transient String INVOICEID_PATH = "EtatsFrais/Invoice/ID/";
	public final static transient String ADDRESS = "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PhysicalLocation/Address/";
	public final static transient String POSTALE_ADDRESS = "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PostalAddress/";
	public final static transient String ADDRESS_CODE ="EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PhysicalLocation/Address/Country/IdentificationCode/";
	public final static transient String POSTALE_ADDRESS_CODE ="EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PostalAddress/Country/IdentificationCode/";
	public final static transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";
	private static final Logger logger = Logger.getLogger(M071.class);
	private Hashtable<String, Object> hParams;
	/**
	 * Null until the first Invoice opens. Each Invoice start then sets it to "".
	 */
	private String invoiceId = null;
	private String ID_Invoice_Unique="";
	private String identificationCode1="";
	private String identificationCode2="";
	/**
	 * Either address element sets this flag. So one address without a code is enough to raise the
	 * anomaly, as long as the other address has no code either.
	 */
	private boolean address=false;
	private String identificationCode1_nodeId="";
	private String identificationCode2_nodeId="";

	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	Vector<Anomalie> anomalies = null;

	public void endDocument() throws SAXException {
	}

	public void startElement(String uri, String local, String qName,
			Attributes attributes, String stackXPath) throws SAXException {

		// Clears both codes and both node ids, so a code seen in an earlier invoice cannot satisfy
		// this one.
		if (stackXPath.equals(RESET_COUNTER_PATH)) {
			this.anomalies = new Vector<Anomalie>();
			this.identificationCode2_nodeId="";
			this.identificationCode1_nodeId="";
			this.invoiceId="";
			address=false;
			this.identificationCode2="";
			this.identificationCode1="";
			this.ID_Invoice_Unique = attributes.getValue("ano:unique-id");
		} else if (stackXPath.equals(ADDRESS)){
			this.address=true;
			this.identificationCode1_nodeId = attributes.getValue("ano:node-id");
		}else if (stackXPath.equals(POSTALE_ADDRESS)){
			this.address=true;
			this.identificationCode2_nodeId = attributes.getValue("ano:node-id");
		}
		
		chars.push(new StringBuffer());
	}

	public Vector<Anomalie> endElement(String uri, String local, String qName,
			String stackXPath) throws SAXException {

		// Each branch of this chain matches a different path, so at most one branch runs for a
		// closing element.
		if(stackXPath.equals(INVOICEID_PATH)){
			this.invoiceId = chars.peek().toString();
		}else if(stackXPath.equals(ADDRESS_CODE)){
			this.identificationCode1 = chars.peek().toString();
		}else if(stackXPath.equals(POSTALE_ADDRESS_CODE)){
			this.identificationCode2 = chars.peek().toString();
		}else if(stackXPath.equals(RETURN_ANOMALIES_PATH)){
			// une adresse est presente mais aucune ne porte de code pays
			if(this.address && identificationCode1.equals("") && identificationCode2.equals("")){
				// For example, an Address with no Country and no PostalAddress leaves address true
				// and both codes "", so the anomaly is raised. If either address has
				// IdentificationCode "FR", the invoice passes. A code made only of spaces is not
				// "" and also passes.
				String anoId = IdGenerator.nextId();
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");
				String libelleLien = "Invoice "+this.invoiceId;
				String path = "@ano:unique-id='"+this.ID_Invoice_Unique+"'";
				String message = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				// replace is literal. For example, ID "F12" fills #INVOICE_ID# and gives the link
				// label "Invoice F12".
				message = message.replace("#INVOICE_ID#", this.invoiceId);
				
				Anomalie ano = new Anomalie(anoId,getDocumentModel().getControlById(CTRL_ID),getDocumentModel().getDocumentId(),"EtatFrais","invoice",invoiceId,local,libelleLien,message
						,getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),getDocumentModel().getControlById(CTRL_ID).getSeverity(),path, xslParams);
				// Both address nodes are always attached. When only one address was present, the
				// other node id is still the "" set at Invoice start.
				ano.addNode(new Node(this.identificationCode1_nodeId));
				ano.addNode(new Node(this.identificationCode2_nodeId));
				anomalies.add(ano);
				// Pops before the early return, so each endElement call still pops exactly once.
				chars.pop();
				return anomalies;
			}
		}
		chars.pop();
		return null;
	}

	

	public void characters(char[] cdata, int start, int length, String stackXPath)
			throws SAXException {
		// Appends only to the buffer of the innermost open element.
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
	}

	public void startPrefixMapping(String prefix, String uri, String stackXPath)
			throws SAXException {
	}

	public void endPrefixMapping(String prefix, String stackXPath) throws SAXException {
	}
}
