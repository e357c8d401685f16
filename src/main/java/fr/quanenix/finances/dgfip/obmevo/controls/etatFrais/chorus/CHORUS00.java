/*
 * Raises one Anomalie per InvoiceLine whose AdditionalItemProperty named by nomAChercher() is
 * absent or has an empty Value. characters fills charsBuffer, and startElement clears it and
 * records the node ids of matching Value elements. endElement keeps the invoice header fields and
 * the last property Name, then judges the line when its InvoiceLine element closes. setParameters
 * must run before parsing because it sets isExecutable; while that flag is false, every callback
 * returns at once and endElement yields null.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.etatFrais.chorus;

import fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl;
import fr.quanenix.finances.cp.obmevo.controls.Anomalie;
import fr.quanenix.finances.cp.obmevo.controls.IdGenerator;
import fr.quanenix.finances.cp.obmevo.controls.Node;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Classe mère de tous les contrôles CHORUS.
 * 
 * Vérifie, pour chaque InvoiceLine, la présence de la valeur de l'AdditionalItemProperty
 * dont le nom est donné par nomAChercher().
 */
public abstract class CHORUS00 extends AbstractUnitControl 
{
	/**
	 * Cleared at every startElement, so at an endElement it holds only the text seen since the
	 * latest start tag, which is the whole content of a leaf element.
	 */
	protected StringBuilder charsBuffer = new StringBuilder();
	/**
	 * Replaced by a new Vector each time an InvoiceLine opens and returned when it closes, so each
	 * line's list stays separate and, when the line passes, is returned empty.
	 */
	private Vector<Anomalie> anos = new Vector<Anomalie>();
	private Hashtable<String, Object> hParams;
	private boolean isExecutable = false;
	private String docId = null;
	/**
	 * Node ids of the matching Value elements in the current line; they are attached to that
	 * line's anomaly and cleared when the line closes.
	 */
	private ArrayList<Node> nodesId = new ArrayList<Node>();
	private String om_IssueDate = "";
	private String om_IdOm = "";
	private String om_TypEtatFrais = "";
	private String om_IdLine = "";
	private String om_AipName = "";
	
	private static final String CHEMIN_INVOICEDATE = "EtatsFrais/Invoice/IssueDate/";
	private static final String CHEMIN_INVOICE_IDINVOICE = "EtatsFrais/Invoice/ID/";
	private static final String CHEMIN_INVOICE_TYPINVOICE = "EtatsFrais/Invoice/InvoiceTypeCode/";
	private static final String CHEMIN_INVOICE_LINE = "EtatsFrais/Invoice/InvoiceLine/";
	private static final String CHEMIN_INVOICE_IDLINE = "EtatsFrais/Invoice/InvoiceLine/ID/";
	private static final String CHEMIN_INVOICE_AIP_NAME = "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Name/";
	private static final String CHEMIN_INVOICE_AIP_VALUE = "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Value/";
	private static final String CHAMP_CHORUS = "CHAMP_CHORUS";
	

	private static final String FIN_INVOICE_LINE = "EtatsFrais/Invoice/InvoiceLine/";
	private static final String ON_RETURN_ANOMALIES = "EtatsFrais/Invoice/InvoiceLine/";

	/**
	 * Uses only the CHAMP_CHORUS key, holding the text of the last matching Value in the line: a
	 * later matching Value overwrites an earlier one, and the table is cleared at each line end.
	 */
	private Hashtable<String,String> hashPresents = new Hashtable<String,String>();
	private static final String MSG_CBC_ID              = "#CBC_ID#";
	private static final String MSG_CBC_ISSUEDATE  = "#CBC_ISSUEDATE#";
	private static final String MSG_CBC_INVOICETYPECODE = "#CBC_INVOICETYPECODE#";  // documentType
	private static final String MSG_CBC_IDINVOICELINE   = "#CBC_IDINVOICELINE#";
	
	protected abstract String nomAChercher();
	protected abstract Logger getLogger();
	protected abstract String getCtrlId();
	
	public void startDocument() throws SAXException {
		if (isExecutable) {
    	getLogger().info("In " + getCtrlId());
		}
		else {
	    getLogger().info(getCtrlId() + " not executed");
		}
	}

	@Override
	public void setDocId(String docID) {
		docId = docID;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts, String xpath) {

		if(!isExecutable
				)
		{
			return;
		}

		// This path equals FIN_INVOICE_LINE, so the list opened here is the one returned when the
		// same line closes.
		if(xpath.endsWith(ON_RETURN_ANOMALIES))
		{
			anos = new Vector<Anomalie>();
		}

		// om_AipName changes only when a Name element closes and is not reset per property, so a
		// property's Name must come before its Value for the match to hold.
		if(  xpath.endsWith(CHEMIN_INVOICE_AIP_VALUE)
				&& om_AipName.equals(nomAChercher())
				) 
		{
			nodesId.add(new Node(atts.getValue("ano:node-id")));
		}

		charsBuffer.delete(0, charsBuffer.length());
	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName,
			String qName, String xpath) throws SAXException {
		if(!isExecutable
				)
		{
			return null;
		}

		String value = charsBuffer.toString();

		if(xpath.endsWith(CHEMIN_INVOICEDATE)) {
			om_IssueDate = value;
		}
		
		if(xpath.endsWith(CHEMIN_INVOICE_IDINVOICE)) {
			om_IdOm = value;
		}
		
		if(xpath.endsWith(CHEMIN_INVOICE_TYPINVOICE)) {
			om_TypEtatFrais = value;
		}
		
		if(xpath.endsWith(CHEMIN_INVOICE_IDLINE)) {
			om_IdLine = value;
		}
		
		if(xpath.endsWith(CHEMIN_INVOICE_AIP_NAME)) {
			om_AipName = value;
		}
		
		// An empty Value is still stored, as "", and is then caught by the emptiness test below.
		if( xpath.endsWith(CHEMIN_INVOICE_AIP_VALUE)
				&& om_AipName.equals(nomAChercher())
				) 
		{
			hashPresents.put(CHAMP_CHORUS, value);
		}			
		
		if(xpath.endsWith(FIN_INVOICE_LINE)) 
		{	
			// Example: a line with no property named nomAChercher() leaves the key null, and one
			// whose matching Value is "" stores an empty string; both produce an anomaly, while
			// any non-empty text passes.
			if(hashPresents.get(CHAMP_CHORUS) == null || hashPresents.get(CHAMP_CHORUS).equals("")) 
			{
				String msg = getDocumentModel().getControlById(getCtrlId()).getMessage().getHtmlContent();
				msg = msg.replace(MSG_CBC_ID, om_IdOm);
				msg = msg.replace(MSG_CBC_ISSUEDATE, om_IssueDate);
				msg = msg.replace(MSG_CBC_INVOICETYPECODE, om_TypEtatFrais);
				msg = msg.replace(MSG_CBC_IDINVOICELINE, om_IdLine);
	
				String path = "cbc:ID/text()='"+om_IdOm+"'";
				
				String anoId = IdGenerator.nextId();
				String libelleLien = "Invoice "+om_IdOm;
				
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("elementId", "");
				xslParams.put("browser-destination", "internal");
				xslParams.put("anoId", anoId);

				Anomalie ano = new Anomalie(anoId,
						getDocumentModel().getControlById(getCtrlId()).getId(),
						getDocumentModel().getControlById(getCtrlId()).getLibelle(),
						getDocumentModel().getDocumentId(), 
						"EtatFrais", 
						"invoice", 
						om_IdOm, 
						localName, 
						libelleLien, 
						msg,
						getDocumentModel().getControlById(getCtrlId()).getRegle().getHtmlContent(), 
						getDocumentModel().getControlById(getCtrlId()).getSeverity(), 
						path,
						xslParams);
				// When the property was absent, nodesId is empty and the anomaly carries no node;
				// when the Value was empty, the anomaly carries that Value's node.
				ano.addAll(nodesId);
				anos.add(ano);
			}
			// Cleared on both outcomes, so the next InvoiceLine starts with no value and no nodes.
			hashPresents.clear();
			nodesId.clear();
			return anos;
		}
		return null;
	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath) {
		if(!isExecutable)
		{
			return;
		}

		charsBuffer.append(ch,start,length);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length,
			String xpath) {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath) {
	}

	@Override
	public void endPrefixMapping(String prefix, String xpath) {
	}

	@Override
	public void processingInstruction(String target, String data, String xpath) {
	}

	@Override
	public void skippedEntity(String name, String xpath) {
	}

	@Override
	public void setParameters(Hashtable<String, Object> params) {
		this.hParams = params;

		// Only the exact text "Etat" enables the control; a missing key or any other value
		// disables it.
		Object secteur = hParams.get("secteur");
		if( 
				(secteur != null)
				&& (secteur.toString().equals("Etat"))
		)
		{
			isExecutable = true;
		} else {
			isExecutable = false;
		}
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}
}
