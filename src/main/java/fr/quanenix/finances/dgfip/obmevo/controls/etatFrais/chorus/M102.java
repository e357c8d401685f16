/*
 * Checks, per Invoice, that each InvoiceLine's LineExtensionAmount is a plain decimal with at most
 * 19 integer digits and at most 4 decimals, adding one Anomalie per failing line. Invoice and line
 * starts reset their fields. The amount's start tag marks it present and records its node id, its
 * end tag captures the text, and the check runs when the InvoiceLine closes. The anomalies
 * gathered for all lines are returned only when the Invoice closes.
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
 * Le montant LineExtensionAmount de chaque ligne doit comporter au plus 19 chiffres entiers et 4 décimales
 *
 */
public class M102 extends AbstractUnitControl {

    /** L'ID du contrôle **/
    public static final String CTRL_ID = "CTL-M102";

    /** Les path de transition **/
    public final static transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
    
    public final static transient String INVOICEID_PATH ="EtatsFrais/Invoice/ID/";

    /**
     * Ends with a slash like every path here; compared with equals, so only this exact element
     * matches.
     */
    public final static transient String INVOICELINE_ID = "EtatsFrais/Invoice/InvoiceLine/ID/";

    public final static transient String INVOICELINE_PATH = "EtatsFrais/Invoice/InvoiceLine/";

		
    public final static transient String INVOICELINE_AMOUNT = "EtatsFrais/Invoice/InvoiceLine/LineExtensionAmount/";
    
    public final static transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";
    

    /**
     * Logger
     */
    private static final Logger logger = Logger.getLogger(M102.class);

    /** Parameters **/
    private Hashtable<String, Object> hParams;

    /** Local parameters **/
    /** Invoice_ID */
    private String invoiceId="";
    /** Invoice_Unique_id */
    private String ID_Invoice_Unique="";
    /** Invoice_Line_id */
    private String invoiceLine_Id="";
    /** Montant */
    private String amount ="";
    
    private String amount_NodeId="";
		
		
		/** present **/
    private boolean amount_present = false;
		
    /** Characters stack */
    private Stack<StringBuffer> chars;

    /** Anomalies */
    Vector<Anomalie> anomalies = null;
    
    public M102() {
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
        
        // Invoice start: a new anomaly list per invoice, and ano:unique-id captured for the
        // anomaly path.
        if (xpath.equals(RESET_COUNTER_PATH)) {
            anomalies = new Vector<Anomalie>();
            invoiceId="";
						ID_Invoice_Unique = atts.getValue("ano:unique-id");
						} else if (xpath.equals(INVOICELINE_PATH)) {
							// Per-line reset. The amount itself is not cleared, but with
							// amount_present false a line without an amount is never checked, so a
							// previous line's value is not tested again.
							invoiceLine_Id="";
							amount_NodeId="";
							amount_present=false;
            } else if (xpath.equals(INVOICELINE_AMOUNT)) {
							amount_NodeId=atts.getValue("ano:node-id");
							// The flag is set on the start tag, so an empty amount element leaves
							// amount as "" from its end tag and is reported.
							amount_present= true;
        }

        // Balanced by the single pop on each endElement branch.
        chars.push(new StringBuffer());
    }
    
    @Override
    public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
        // Joins chunked text into the buffer of the innermost open element.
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
						} else if (xpath.equals(INVOICELINE_ID)) {
							invoiceLine_Id = chars.peek().toString();
            } else if (xpath.equals(INVOICELINE_AMOUNT)) {
							// Captured when the amount closes, before its enclosing line closes,
							// so the line-end check sees this line's value.
							this.amount = chars.peek().toString();
						} else if (xpath.equals(INVOICELINE_PATH)) {
                // Optional sign, 1 to 19 integer digits, and an optional dot followed by 1 to 4
                // digits: "250.5" and "+3" pass, while "100.12345", "1e5" and " 10" (leading
                // space, text is not trimmed) fail.
                if (amount_present && !this.amount.matches("^[+-]{0,1}[0-9]{1,19}[.][0-9]{1,4}$")&& !this.amount.matches("^[+-]{0,1}[0-9]{1,19}$") ) {            
                // create an anomaly and add it to the vector
                String anoId = IdGenerator.nextId();
                Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
                xslParams.put("anoId", anoId);
                xslParams.put("presentation", "src");
                String libelleLien = "Invoice " + invoiceId;
                String path = "@ano:unique-id='" + ID_Invoice_Unique + "'";
                String message = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
                message = message.replace("#INVOICE_ID#",invoiceId);
                // #INVOICE_LINE_ID# is the line's ID text, or "" when the line has no ID element.
                message = message.replace("#INVOICE_LINE_ID#",invoiceLine_Id);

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
                // The node id recorded on the amount's start tag locates the failing value.
                ano.addNode(new Node(amount_NodeId));
                anomalies.add(ano);
            }
            chars.pop();
            // Per-line results stay in the list; only the Invoice end returns it.
            return null;
        }	else if (xpath.equals(RETURN_ANOMALIES_PATH)) {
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
