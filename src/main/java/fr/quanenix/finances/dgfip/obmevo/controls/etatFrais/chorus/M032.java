/*
 * Reports anomaly CTL-M032 for each EtatsFrais/Invoice whose InvoiceTypeCode text is present but
 * not exactly K1, K2 or K3. When an Invoice opens, startElement clears the per-invoice state, and
 * it records the node-id of InvoiceTypeCode when that opens. endElement captures the ID and
 * type-code texts as those elements close. When the Invoice closes, it checks the code and returns
 * that invoice's anomaly list. characters appends text to the buffer of the innermost open
 * element, which the start/end pair pushes and pops.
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

public class M032 extends AbstractUnitControl {

	private static final Logger logger = Logger.getLogger(M032.class);
	public static final String CTRL_ID = "CTL-M032";

	private Hashtable<String, Object> hParams;
	Vector<Anomalie> anomalies = null;
	/**
	 * Per-element text buffers: each startElement pushes one and every return path of endElement
	 * pops one, keeping peek on the closing element's text.
	 */
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();

	private String ID_Invoice_Unique = "";
	private String ID_Invoice = "";
	/**
	 * Node-id of the InvoiceTypeCode element, attached to the anomaly so that it points at the
	 * offending value.
	 */
	private String TYPECODE_NodeId = "";

	private String InvoiceTypeCode = "";
	/**
	 * Separates an absent InvoiceTypeCode from one with empty text. An absent one passes this
	 * check, while empty text fails it.
	 */
	private Boolean InvoiceTypeCode_exist = false ;

	private static final String MSG_IDInvoice = "#ID_Invoice#";
	private static final String MSG_ERREUR = "#ERREUR#";
	private static final String MSG_TYPECODE = "#TYPECODE#";

	public static final transient String CHEMIN_TYPECODE = "EtatsFrais/Invoice/InvoiceTypeCode/";
	public static final transient String CHEMIN_INVOICE = "EtatsFrais/Invoice/";
	public static final transient String CHEMIN_IDINVOICE = "EtatsFrais/Invoice/ID/";
	/**
	 * endElement returns the anomaly list only at this path and null elsewhere.
	 */
	public static final transient String RETURN_ANOMALIES_PATH = CHEMIN_INVOICE ;

	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts, String xpath) throws SAXException {


		if (xpath.equals(CHEMIN_INVOICE)) {

			anomalies = new Vector<Anomalie>();
			ID_Invoice = "";
			InvoiceTypeCode = "";
			TYPECODE_NodeId = "";

			InvoiceTypeCode_exist = false;
			// Unique id of the Invoice, used in the selector path. It is null if the attribute is
			// absent.
			ID_Invoice_Unique = atts.getValue("ano:unique-id");
		}


		else if (xpath.equals(CHEMIN_TYPECODE)) {

			// If an Invoice holds several InvoiceTypeCode elements, the node-id and text of the
			// last one win.
			TYPECODE_NodeId = atts.getValue("ano:node-id");
			}

		chars.push(new StringBuffer());
	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName,
			String qName, String xpath) throws SAXException {

		// Declaration des variables pour appels aux Anomalies
		String erreur = "";
		String msg = "";
		String path = "";
		String anoId = "";
		String libelleLien = "";
		Hashtable<String, Object> xslParams;
		Anomalie ano;


		/*********************************************************************/
		/*** Recuperation de l identifiant de la facture ***/
		/*********************************************************************/

		 if (xpath.equals(CHEMIN_IDINVOICE)) {

			ID_Invoice = chars.peek().toString();
		}


		/*********************************************************************/
		/*** Recuperation du type de Facture ***/
		/*********************************************************************/
		 else if (xpath.equals(CHEMIN_TYPECODE)) {

			 // The text is compared untrimmed and case-sensitively: "K1" passes, while " K1" or
			 // "k1" fails.
			 InvoiceTypeCode = chars.peek().toString();
			 InvoiceTypeCode_exist = true ;
			}


		 /*****************************************************/
		/***Verification du type de la Facture ***/
		/*****************************************************/
 
		 if (xpath.equals(CHEMIN_INVOICE)) {

			                          	// An absent type code is accepted here, since CTL-M031
			                          	// reports that case. Example: code K4 falls to the else
			                          	// branch and yields one anomaly, while code K2 leaves the
			                          	// list empty.
			                          	if ( InvoiceTypeCode.equals("K1") || InvoiceTypeCode.equals("K2") || InvoiceTypeCode.equals("K3")  ||  !InvoiceTypeCode_exist) {
			

					}
			                          	else {
			


				erreur = "Le texte de l element EtatsFrais/Invoice/InvoiceTypeCode doit valoir K1, K2 ou K3";
				msg	= getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				msg	= msg.replace(MSG_IDInvoice, ID_Invoice);
				// The fixed error text contains no $ or \, so replaceAll inserts it literally.
				msg	= msg.replaceAll(MSG_ERREUR, erreur);
				// replace inserts the type code and ID as literal text.
				msg	= msg.replace(MSG_TYPECODE, InvoiceTypeCode);
				// Genere le xpath qui servira a afficher l anomalie avec l identifiant unique de la facture comme critere
				path = "@ano:unique-id='"+ ID_Invoice_Unique+"'";

				anoId = IdGenerator.nextId();
				libelleLien = "Invoice " + ID_Invoice;
				xslParams = new Hashtable();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");

				ano = new Anomalie(
						anoId,
						getDocumentModel().getControlById(CTRL_ID), 
						getDocumentModel().getDocumentId(),
						"EtatFrais",
						"invoice",
						ID_Invoice,
						localName,
						libelleLien,
						msg,
						getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
						getDocumentModel().getControlById(CTRL_ID).getSeverity(),
						path,
						xslParams);

				// Points the anomaly at the InvoiceTypeCode node. That node-id is reset to empty
				// when the Invoice opens.
				ano.addNode(new Node(TYPECODE_NodeId));

				anomalies.add(ano);
			}
			   	                  chars.pop();
		 // Empty vector for a valid or absent code, one anomaly otherwise.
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
		
		logger.info("In " + CTRL_ID);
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
