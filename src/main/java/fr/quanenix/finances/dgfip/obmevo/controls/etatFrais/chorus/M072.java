/*
 * Raises one CTL-M072 anomaly for an invoice whose agent TypeTiers text is exactly "ZCPD" and
 * whose AccountingSupplierParty/Party has no Person element. startElement resets the per-invoice
 * state, keeps the node id of the invoice ID and notes when Person opens. endElement stores the ID
 * and TypeTiers texts. When the Invoice closes, it builds the anomaly from the control's message,
 * rule and severity. Because the decision waits for the Invoice end, TypeTiers and Person may come
 * in either order. Null is returned unless an anomaly is raised.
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

public class M072 extends AbstractUnitControl {
	public static final String CTRL_ID="CTL-M072";
	public final static transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	public final static transient String INVOICEID_PATH = "EtatsFrais/Invoice/ID/";
	public final static transient String PERSON_PATH = "EtatsFrais/Invoice/AccountingSupplierParty/Party/Person/";
	public final static transient String CHEMIN_TYPETIERS = "EtatsFrais/Invoice/UBLExtensions/UBLExtension/ExtensionContent/EtatFraisExtension/OrdreMission/Agent/AgentChorus/TypeTiers/";
	public final static transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";
	private static final Logger logger = Logger.getLogger(M072.class);
	private Hashtable<String, Object> hParams;
	private String invoiceId = null;
	private String ID_Invoice_Unique="";
	private String INVOICEID_NodeId ="";
	/**
	 * Set when Person opens. Nothing inside Person is examined.
	 */
	private Boolean PERSON_exist=false;
	/**
	 * Stays "" when TypeTiers is absent. That never equals "ZCPD", so such an invoice passes.
	 */
	private String typeTiers="";
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	Vector<Anomalie> anomalies = null;

	public void endDocument() throws SAXException {
	}

	public void startElement(String uri, String local, String qName,
			Attributes attributes, String stackXPath) throws SAXException {

		// Invoice start clears the ID, the Person flag, the node id and the tiers type; the same path
		// closing the invoice runs the check.
		if (stackXPath.equals(RESET_COUNTER_PATH)) {
			this.anomalies = new Vector<Anomalie>();
			this.invoiceId = "";
			this.PERSON_exist=false;
			this.INVOICEID_NodeId="";
			this.typeTiers="";
			this.ID_Invoice_Unique = attributes.getValue("ano:unique-id");
		} else if (stackXPath.equals(INVOICEID_PATH)){
			// the anomaly highlights the invoice ID element.
			this.INVOICEID_NodeId = attributes.getValue("ano:node-id");
		} else if (stackXPath.equals(PERSON_PATH)) {
			this.PERSON_exist=true;
		}
		chars.push(new StringBuffer());
	}

	public Vector<Anomalie> endElement(String uri, String local, String qName,
			String stackXPath) throws SAXException {
		
		if(stackXPath.equals(INVOICEID_PATH)){
			this.invoiceId = chars.peek().toString();
		}else if(stackXPath.equals(CHEMIN_TYPETIERS)){
			// Takes the whole, untrimmed text. Values such as " ZCPD" or "zcpd" do not match the
			// check.
			this.typeTiers = chars.peek().toString();
		}else if(stackXPath.equals(RETURN_ANOMALIES_PATH)){
			// un tiers de type ZCPD doit avoir un element Person
			if(this.typeTiers.equals("ZCPD")&& !this.PERSON_exist){

				String anoId = IdGenerator.nextId();
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");
				String libelleLien = "Invoice "+this.invoiceId;
				// Selects the Invoice by the unique id read when it opened.
				String path = "@ano:unique-id='"+this.ID_Invoice_Unique+"'";
				String message = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				// replace is literal. For example, ID "F12" fills #INVOICE_ID# and gives "Invoice
				// F12" as the link label.
				message = message.replace("#INVOICE_ID#", this.invoiceId);
				
				Anomalie ano = new Anomalie(anoId,getDocumentModel().getControlById(CTRL_ID),getDocumentModel().getDocumentId(),"EtatFrais","invoice",invoiceId,local,libelleLien,message
						,getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),getDocumentModel().getControlById(CTRL_ID).getSeverity()
						,path, xslParams);
				// Marks only the invoice ID node, since there is no Person element to point at.
				ano.addNode(new Node(this.INVOICEID_NodeId));
				anomalies.add(ano);
				// Pops before returning, so each endElement call pops exactly once, matching
				// startElement's push.
				chars.pop();
				return anomalies;
			}
		}
		chars.pop();
		return null;
	}

	public void characters(char[] cdata, int start, int length, String stackXPath)
			throws SAXException {
		// Appends only to the text of the innermost open element.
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
