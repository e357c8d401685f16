/*
 * Checks that each expense-statement invoice line carries exactly one AdditionalItemProperty/Name
 * whose text is CH_LOCALISATION_INTERMINISTERIELLE, and reports lines with none or several. Each
 * callback receives a slash-terminated path of the current element. startElement resets
 * per-invoice and per-line state and pushes a text buffer, characters fills that buffer, and
 * endElement reads it, updates the count and IDs, then pops. When an InvoiceLine closes with a
 * count other than one, an anomaly is added to the invoice's list. endElement hands that list back
 * when the Invoice element closes.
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

/**
 * AdditionalItemProperty/Name CH_LOCALISATION_INTERMINISTERIELLE doit etre present une et une seule fois pour chaque ligne 
 *
 */
public class M049
extends AbstractUnitControl
{
	/** Logger. */
	private static final Logger logger = Logger.getLogger(M049.class);

	/** Identifiant du controle. */
	public static final String CTRL_ID = "CTL-M049";
	
	private Hashtable<String, Object> hParams;
	
	/**
	 * Anomalies of the invoice being parsed. It is recreated at each Invoice start and returned at
	 * its end, so each returned list holds one invoice only. It is null until the first Invoice
	 * starts.
	 */
	Vector<Anomalie> anomalies = null;
	
	/**
	 * One text buffer per open element, pushed on every start and popped once on every end. The
	 * top buffer therefore always holds the direct text of the element now closing, without its
	 * children's text.
	 */
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	
	/**
	 * The node-id attribute of the line's Item, attached to the anomaly. It is emptied at line
	 * start, holds the last Item's value if a line has several, and is null when the attribute is
	 * absent, since SAX getValue returns null then.
	 */
	private String Item_NodeId = "";
	/**
	 * Number of matching Name elements in the current line, reset at each InvoiceLine start.
	 */
	private int compteur_Name = 0;
	private String STRING_TO_COMPARE = "CH_LOCALISATION_INTERMINISTERIELLE";
	/**
	 * Text of Invoice/ID, reset at Invoice start. A line that closes before Invoice/ID has been
	 * read reports this ID as empty.
	 */
	private String ID_Invoice = "";
	private String ID_InvoiceLine = "";
	/**
	 * The ano:unique-id attribute of the Invoice element, used to build the anomaly path.
	 */
	private String ID_Invoice_Unique = "";
	
	
	/**
	 * Placeholders in the control's message template, substituted in endElement.
	 */
	private static final String MSG_IDLINE = "#IDLINE#";
	private static final String MSG_IDInvoice = "#ID_Invoice#";
	private static final String MSG_ERREUR = "#ERREUR#";
	
	
	public final static transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	public final static transient String REQUIRED_PATH =  "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Name/";	
	public final static transient String InvoiceLine_PATH =  "EtatsFrais/Invoice/InvoiceLine/";	
	public final static transient String InvoiceLine_ID =  "EtatsFrais/Invoice/InvoiceLine/ID/";	

	public final static transient String InvoiceLine_Item =  "EtatsFrais/Invoice/InvoiceLine/Item/";	
	public final static transient String RETURN_ANOMALIES_PATH = 	"EtatsFrais/Invoice/";
	public final static transient String ID_Invoice_PATH =  "EtatsFrais/Invoice/ID/";

	/**
	 * {@inheritDoc}
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public void endDocument() throws SAXException
	{
	}

	/**
	 * {@inheritDoc}
	 * @see org.xml.sax.ContentHandler#startElement(String, String, String, Attributes)
	 */
	public void startElement(
		String uri, String localName,
		String qName, Attributes atts, String xpath)
	throws SAXException
	{		
		
		// These are separate ifs rather than else-ifs, but the three paths differ, so at most one
		// matches per element.
		if ( xpath.equals(InvoiceLine_Item) ) {
			this.Item_NodeId = atts.getValue("ano:node-id");	
		}
		if ( xpath.equals(InvoiceLine_PATH) ) {
				this.compteur_Name = 0;
				this.Item_NodeId = "";
				this.ID_InvoiceLine = "";
		}
		// A fresh list at Invoice start keeps earlier invoices' anomalies out of the list returned
		// for this one.
		if ( xpath.equals(RESET_COUNTER_PATH) ) {
			anomalies = new Vector<Anomalie>();
			this.ID_Invoice = "";
			this.ID_Invoice_Unique = atts.getValue("ano:unique-id");
		}
		
		// Pushed for every element, matched or not, so that the stack depth follows the nesting.
		chars.push(new StringBuffer());
	}

	public Vector<Anomalie> endElement(
		String uri, String localName, String qName, String xpath)
	throws SAXException
	{
		String erreur ="";
		// The whole text must equal the target exactly, so a Name with surrounding whitespace or
		// different case is not counted.
		if ( xpath.equals(REQUIRED_PATH)  && chars.peek().toString().equals(this.STRING_TO_COMPARE)) {
			this.compteur_Name = this.compteur_Name +1;
		}
		if (xpath.equals(InvoiceLine_ID)) {
			this.ID_InvoiceLine = chars.peek().toString();
		}
		if (xpath.equals(ID_Invoice_PATH)) {
			this.ID_Invoice = chars.peek().toString();
		}
		// Same path as InvoiceLine_PATH. Example: a line ending with count 0 or 2 adds an anomaly,
		// and only a count of 1 adds none.
		if (xpath.equals(RESET_COUNTER_PATH + "InvoiceLine/") && compteur_Name != 1) {
			
			erreur= "1 et 1 seul AdditionalItemProperty/Name CH_LOCALISATION_INTERMINISTERIELLE pour chaque ligne d EF";			
			String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
    		// replace substitutes literally, so IDs containing $ or \ go in unchanged. The
    		// replaceAll for MSG_ERREUR uses a pattern and text with no regex metacharacters.
    		msg = msg.replace( MSG_IDLINE, String.valueOf(this.ID_InvoiceLine));
    		msg = msg.replace( MSG_IDInvoice, this.ID_Invoice);
    		msg = msg.replaceAll( MSG_ERREUR, erreur);
    		
    		// Predicate selecting the Invoice element by its unique-id, so the anomaly points at
    		// the invoice while the Item is given as its node.
    		String path = "@ano:unique-id='" + this.ID_Invoice_Unique + "'";
    		
    		// The same generated id serves both as the anomaly id and as the anoId XSL parameter.
    		String anoId = IdGenerator.nextId();
    		String libelleLien = "Invoice " + this.ID_Invoice;
    		
    		Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
    		xslParams.put("anoId", anoId);
    		xslParams.put("presentation","src");
    		
    		Anomalie ano = new Anomalie( anoId, 
    				getDocumentModel().getControlById(CTRL_ID),
    				getDocumentModel().getDocumentId(),
    				"EtatFrais",
    				"invoice",
    				this.ID_Invoice,
    				localName,
    				libelleLien,
    				msg,
    				getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
    				getDocumentModel().getControlById(CTRL_ID).getSeverity(),
    				path,
    				xslParams
    				);

    		// Node of this line's Item, which is empty if the line had no Item.
    		ano.addNode(new Node(Item_NodeId));
    		anomalies.add(ano);
    		// Every branch pops exactly once before returning. Returning null at a line end means
    		// the anomaly waits in the invoice list.
    		chars.pop();
	    	return null;
		}
		else if ( xpath.equals(RESET_COUNTER_PATH)) {	
			chars.pop();
			// The list leaves the control only here, once per Invoice, and it may be empty.
			return anomalies;
		}
		else {
			chars.pop();
			return null;
		}
	}
	
	private void Println(String partyIdentification) {
	}

	
	/**
	 * {@inheritDoc}
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length, String xpath)
		throws SAXException
	{
		// SAX may split one text node over several calls, so chunks are appended to the current
		// element's buffer.
		chars.peek().append(ch,start,length);
	}
	
	/**
	 * {@inheritDoc}
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	public void ignorableWhitespace(char[] ch, int start, int length, String xpath)
		throws SAXException
	{
	}
	
    /**
     * {@inheritDoc}
     * @see org.xml.sax.ContentHandler#processingInstruction(String, String)
     */
    public void processingInstruction(String target, String data, String xpath)
    throws SAXException
    {
    }

	public void skippedEntity(String name, String xpath)
			throws SAXException 
	{
	}

	/**
	 * {@inheritDoc}
	 * @see fr.quanenix.finances.cp.obmevo.utils.ParametersReceiver#setParameters(java.util.Hashtable)
	 */
	public void setParameters(Hashtable<String, Object> params)
	{
		hParams = params;
	}


	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	public void setDocumentLocator(Locator locator)
	{
	}


	/**
	 * {@inheritDoc}
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument() throws SAXException
	{
		logger.info("In " + CTRL_ID);
	}


	/**
	 * {@inheritDoc}
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	public void startPrefixMapping(String prefix, String uri, String xpath)
			throws SAXException
	{
	}


	/**
	 * {@inheritDoc}
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	public void endPrefixMapping(String prefix, String xpath) throws SAXException
	{
	}

}
