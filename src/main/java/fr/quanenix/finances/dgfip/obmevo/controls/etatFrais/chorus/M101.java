/*
 * Checks, per Invoice, that the currencyID of each InvoiceLine's LineExtensionAmount equals the
 * currencyID of the LegalMonetaryTotal LineExtensionAmount, adding one Anomalie per mismatching
 * line. Attribute values are captured on start tags and ID texts on end tags. The comparison runs
 * when each InvoiceLine closes, and the invoice's list is returned when the Invoice closes.
 * Because the total's currency is read as the stream passes, a line is compared only if
 * LegalMonetaryTotal appeared earlier in the same invoice.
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
 * La devise du LineExtensionAmount de chaque ligne doit être identique à celle du LineExtensionAmount du bloc LegalMonetaryTotal
 *
 */
public class M101 extends AbstractUnitControl {

    /** L'ID du contrôle **/
    public static final String CTRL_ID = "CTL-M101";

    /** Les path de transition **/
	// path Reset
	public final static transient String RESET_PATH = "EtatsFrais/Invoice/";
	
	public final static transient String INVOICEID_PATH ="EtatsFrais/Invoice/ID/";

	public final static transient String INVOICEID_LINE ="EtatsFrais/Invoice/InvoiceLine/";
	
	public final static transient String INVOICEID_LINE_ID ="EtatsFrais/Invoice/InvoiceLine/ID/";
	
	public final static transient String INVOICE_AMOUNT = "EtatsFrais/Invoice/InvoiceLine/LineExtensionAmount/";
	
	public final static transient String MONETARY_AMOUNT = "EtatsFrais/Invoice/LegalMonetaryTotal/LineExtensionAmount/";
	
  // path Return
	public final static transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";
	

    /**
     * Logger
     */
    private static final Logger logger = Logger.getLogger(M101.class);

    /** Parameters **/
    private Hashtable<String, Object> hParams;

	  /** Local parameters **/
  /** ID FOR INVOICE */
	private String invoiceId ="";

  /** Anomalies */
	Vector<Anomalie> anomalies = null;
	
  /** INVOICE ID */
	private String ID_Invoice_Unique = "";

  /** Id FOR INVOICE LINE */
	private String invoiceLineId ="";	

	/** Devises des LineExtensionAmount **/
	private String monetaryAmountID ="";
	private String invoiceAmountID ="";

	private String monetaryAmountID_nodeId = "";
	private String invoiceAmountID_nodeId = "";
	
	
	/**
	 * Set only when the total's amount element starts; until then no line is compared.
	 */
	private boolean monetaryAmount_present = false;

  /** Characters stack */
    private Stack<StringBuffer> chars;

	/** Constructor */
    public M101() {
        chars = new Stack<StringBuffer>();
    }
  
    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startDocument() throws SAXException {
    }
  
    @Override
    public void startElement(
            String uri, 
            String localName, 
            String qName,
            Attributes atts, 
            String xpath) throws SAXException {
			// Start of an Invoice: a fresh anomaly list and a cleared total currency;
			// ano:unique-id is kept for the anomaly path.
			if (xpath.equals(RESET_PATH)) {
            anomalies = new Vector<Anomalie>();
						invoiceId="";
            monetaryAmountID="";
            monetaryAmountID_nodeId="";
						monetaryAmount_present=false;
						ID_Invoice_Unique = atts.getValue("ano:unique-id");
			} else if (xpath.equals(INVOICEID_LINE)) {
						// The start of a line clears its ID and currency, so a line with no
						// LineExtensionAmount keeps "" and, against a total of "EUR", is reported
						// as a mismatch.
						invoiceLineId="";
            invoiceAmountID="";
            invoiceAmountID_nodeId="";
			} else if (xpath.equals(INVOICE_AMOUNT)) {
						// Attributes.getValue returns null when currencyID is absent; the check
						// treats that null as a mismatch.
						invoiceAmountID = atts.getValue("currencyID");
						invoiceAmountID_nodeId=atts.getValue("ano:node-id");
				 } else if (xpath.equals(MONETARY_AMOUNT)) {
					monetaryAmountID = atts.getValue("currencyID");
					monetaryAmountID_nodeId=atts.getValue("ano:node-id");
					monetaryAmount_present= true;
        }
        // One buffer per open element, popped once on every endElement path.
        chars.push(new StringBuffer());
    }
  
    @Override
    public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
        // Text may arrive in several chunks; they are joined in the innermost element's buffer.
        chars.peek().append(ch, start, length);
    }
    
    @Override
    public Vector<Anomalie> endElement(
            String uri, 
            String localName, 
            String qName, 
            String xpath) throws SAXException {
				if (xpath.equals(INVOICEID_PATH)) {
					invoiceId = chars.peek().toString();
				} else if (xpath.equals(INVOICEID_LINE_ID)) {
					invoiceLineId = chars.peek().toString();
        } else if (xpath.equals(INVOICEID_LINE)) {
					// Example: with a total of "EUR", a line of "EUR" passes, while a line of
					// "USD" or a line without currencyID (null) is reported. If the total's
					// currencyID is null, equals returns false for any non-null line value, so the
					// line is reported too.
					if (monetaryAmount_present  && (invoiceAmountID == null || !invoiceAmountID.equals(monetaryAmountID))) {
                // create an anomaly and add it to the vector
                String anoId = IdGenerator.nextId();
                Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
                xslParams.put("anoId", anoId);
                xslParams.put("presentation", "src");
                String libelleLien = "Invoice " + invoiceId;
                String path = "@ano:unique-id='" + ID_Invoice_Unique + "'";
                String message = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
                message = message.replace("#INVOICE_ID#",invoiceId);
                // #INVOICE_LINE_ID# is the text of the line's ID element, which closes before the
                // line does, or "" when the line has none.
                message = message.replace("#INVOICE_LINE_ID#",invoiceLineId);

                		Anomalie ano = new Anomalie(anoId,
                        getDocumentModel().getControlById(CTRL_ID),
                        getDocumentModel().getDocumentId(),
                        "EtatFrais",
                        "invoice",
                        invoiceId,
                        localName, 
                        libelleLien,
                        message,
                        getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
                        getDocumentModel().getControlById(CTRL_ID).getSeverity(), 
                        path,
                        xslParams);
                // Both nodes are attached, total first and then the line, so the anomaly points at
                // the two amounts being compared.
                ano.addNode(new Node(monetaryAmountID_nodeId));
								ano.addNode(new Node(invoiceAmountID_nodeId));
								anomalies.add(ano);
            }
            chars.pop();
            // Line results accumulate in the invoice's list; nothing is returned until the Invoice
            // closes.
            return null;
				} else if (xpath.equals(RETURN_ANOMALIES_PATH)) {
            chars.pop();
            return anomalies;
        }
        chars.pop();
        return null;
    }
  
    @Override
    public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data, String xpath) throws SAXException {
    }

    @Override
    public void endPrefixMapping(String prefix, String xpath) throws SAXException {
    }

    @Override
    public void skippedEntity(String name, String xpath) throws SAXException {
    }

		@Override
	public void setDocumentLocator(Locator locator) {
	}

    @Override
    public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {
    }

    @Override
    public void setParameters(Hashtable<String, Object> params) {
        hParams = params;
    }
}
