/*
 * Checks, inside each AdditionalItemProperty of an invoice line's Item, that when the Name text is
 * CH_LOCALISATION_INTERMINISTERIELLE every Value has between 1 and 8 characters. startElement
 * resets per-property and per-invoice state and pushes a text buffer, characters fills it, and
 * endElement reads it before popping. A matching Name sets a flag. Each Value that closes while
 * the flag is set, with empty or over-long text, raises an error count. At the property's end, a
 * nonzero count adds one anomaly to the invoice list, which endElement returns when the Invoice
 * element closes.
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
 * controle pour la valeur associee a AdditionalItemProperty/Name CH_LOCALISATION_INTERMINISTERIELLE
 *
 */
public class M050
extends AbstractUnitControl
{
	/** Logger. */
	private static final Logger logger = Logger.getLogger(M050.class);

	/** Identifiant du controle. */
	public static final String CTRL_ID = "CTL-M050";
	
	private Hashtable<String, Object> hParams;
	
	/**
	 * Anomalies of the current invoice, recreated at each Invoice start and returned at its end.
	 * It is null before the first Invoice.
	 */
	Vector<Anomalie> anomalies = null;
	
	/**
	 * One buffer per open element, pushed on each start and popped on each end, so the top holds
	 * the text of the element now closing.
	 */
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	
	/**
	 * node-id of the last Value started in the current property, or null if that element lacks the
	 * attribute.
	 */
	private String value_NodeId = "";
	/**
	 * Number of failing Value elements in the current property. Any nonzero count yields a single
	 * anomaly.
	 */
	private int compteur_erreur = 0;
	private String STRING_TO_COMPARE = "CH_LOCALISATION_INTERMINISTERIELLE";
	private String ID_Invoice = "";
	/**
	 * Text of the last InvoiceLine/ID closed. It is reset neither at line nor at invoice start, so
	 * it keeps the previous value until a new ID closes.
	 */
	private String ID_InvoiceLine = "";
	/**
	 * Set when the property's Name matches. A Value that closes before its Name is not checked,
	 * because the flag is still false then.
	 */
	private boolean is_contralable = false;
	/**
	 * The ano:unique-id attribute of the current Invoice, used in the anomaly path.
	 */
	private String ID_Invoice_Unique = "";
	
	
	private static final String MSG_IDLINE = "#IDLINE#";
	private static final String MSG_IDInvoice = "#ID_Invoice#";
	private static final String MSG_ERREUR = "#ERREUR#";
	
	
	public final static transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	public final static transient String REQUIRED_PATH =  "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Name/";	
	public final static transient String VALUE_PATH =  "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Value/";	
	public final static transient String InvoiceLine_ID =  "EtatsFrais/Invoice/InvoiceLine/ID/";	
	
	public final static transient String RETURN_ANOMALIES_PATH = 	"EtatsFrais/Invoice/";
	public final static transient String ID_Invoice_PATH =  "EtatsFrais/Invoice/ID/";
	
	public final static transient String AdditionalItemProperty_PATH =  "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/";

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
		
		if ( xpath.equals(VALUE_PATH) ) {
			this.value_NodeId = atts.getValue("ano:node-id");	
		}
		// Resetting at each property start keeps a match in one property from extending to Values
		// of the next.
		if ( xpath.equals(AdditionalItemProperty_PATH ) ) {
				this.is_contralable = false;
				this.value_NodeId = "";
				this.compteur_erreur = 0; 
		}
		// Invoice start: a fresh list and the invoice's unique-id. The invoice ID stays empty
		// until Invoice/ID closes.
		if ( xpath.equals(RESET_COUNTER_PATH) ) {
			anomalies = new Vector<Anomalie>();
			this.ID_Invoice = "";
			this.ID_Invoice_Unique = atts.getValue("ano:unique-id");
		}
		
		// Pushed for every element so that every end can pop.
		chars.push(new StringBuffer());
	}

	public Vector<Anomalie> endElement(
		String uri, String localName, String qName, String xpath)
	throws SAXException
	{
		String erreur ="";
		// The whole Name text must equal the target exactly, including case and whitespace.
		if ( xpath.equals(REQUIRED_PATH)  && chars.peek().toString().equals(this.STRING_TO_COMPARE)) {
			this.is_contralable = true;
		}
		// Length counts every character of the Value text, whitespace included. Examples:
		// "12345678" (8) passes, while "123456789" (9) and an empty element (0, with no characters
		// call) each add one error.
		if ( xpath.equals(VALUE_PATH)  && is_contralable && ((chars.peek().toString().length() > 8) || (chars.peek().toString().length() == 0))) {
			this.compteur_erreur++;
		}
		if (xpath.equals(InvoiceLine_ID)) {
			this.ID_InvoiceLine = chars.peek().toString();
		}
		if (xpath.equals(ID_Invoice_PATH)) {
			this.ID_Invoice = chars.peek().toString();
		}
		// One anomaly per failing property, whatever the count. A line with several matching
		// properties can therefore give several anomalies.
		if (xpath.equals(AdditionalItemProperty_PATH) && compteur_erreur != 0) {
			
			erreur= "Longueur de AdditionalItemProperty/Value associee a CH_LOCALISATION_INTERMINISTERIELLE incorrecte";			
			String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
    		// Literal replace, so IDs from the document go in unchanged. The MSG_ERREUR replaceAll
    		// uses no regex metacharacters.
    		msg = msg.replace( MSG_IDLINE, String.valueOf(this.ID_InvoiceLine));
    		msg = msg.replace( MSG_IDInvoice, this.ID_Invoice);
    		msg = msg.replaceAll( MSG_ERREUR, erreur);
    		
    		// Predicate selecting the Invoice element by its unique-id attribute.
    		String path = "@ano:unique-id='" + this.ID_Invoice_Unique + "'";
    		
    		// The same generated id is used for the anomaly and for the anoId XSL parameter.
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

    		// Node of the last Value started in the property. With several Values, this need not
    		// be the one that failed.
    		ano.addNode(new Node(value_NodeId));
    		anomalies.add(ano);
    		chars.pop();
	    	// Pop in every branch. A property end returns null, so the anomaly stays in the
	    	// invoice list.
	    	return null;
		}
		else if ( xpath.equals(RESET_COUNTER_PATH)) {	
			chars.pop();
			// The invoice's list, possibly empty, is returned only when the Invoice element
			// closes.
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
		// SAX may deliver one text node in several chunks, so they are appended to the top buffer.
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
