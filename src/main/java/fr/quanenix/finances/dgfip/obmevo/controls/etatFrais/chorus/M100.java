/*
 * Checks, per Invoice in an EtatsFrais stream, that the LineExtensionAmount under
 * LegalMonetaryTotal is a plain decimal with at most 19 integer digits and at most 4 decimals, and
 * reports each failing invoice as an Anomalie. The caller drives startElement, characters and
 * endElement with the current xpath. Opening an Invoice resets the per-invoice fields, closing its
 * ID and amount elements captures their text, and closing the Invoice runs the check and returns
 * that invoice's anomaly list. Element text is gathered on a stack of buffers, one per open
 * element, so start and end calls must stay paired.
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
 * Le montant LineExtensionAmount du bloc LegalMonetaryTotal doit comporter au plus 19 chiffres entiers et 4 décimales
 *
 */
public class M100 extends AbstractUnitControl {
    
    /** L'ID du contrôle **/
    public static final String CTRL_ID = "CTL-M100";
    
    /** Les path de transition **/
    public final static transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
    
    public final static transient String INVOICEID_PATH ="EtatsFrais/Invoice/ID/";

    public final static transient String MONETARY_PATH = "EtatsFrais/Invoice/LegalMonetaryTotal/";
		
    /**
     * Matched with equals against the xpath passed in, which ends with a slash, so only the
     * total's amount is read here and line-level amounts are ignored.
     */
    public final static transient String MONETARY_LINE = "EtatsFrais/Invoice/LegalMonetaryTotal/LineExtensionAmount/";
    
    /**
     * Same path as RESET_COUNTER_PATH: the Invoice start tag resets state and its end tag returns
     * the anomalies.
     */
    public final static transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";
    

    /**
     * Logger
     */
    private static final Logger logger = Logger.getLogger(M100.class);

    /** Parameters **/
    private Hashtable<String, Object> hParams;

    /** Local parameters **/
    /** Invoice_ID */
    private String invoiceId=null;
    /** Invoice_Unique_id */
    private String ID_Invoice_Unique="";

    /** Montant LineExtensionAmount du LegalMonetaryTotal **/
    private String monetaryLine = "";
    private String monetary_NodeId="";
    
    /** present LineExtensionAmount du LegalMonetaryTotal **/
    private boolean monetaryLine_present = false;
    
    /** Characters stack */
    private Stack<StringBuffer> chars;

    /** Anomalies */
    Vector<Anomalie> anomalies = null;
    
    public M100() {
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
        // Each Invoice gets a new Vector, so the list returned at its end holds only that
        // invoice's anomaly; ano:unique-id is kept to build the anomaly path.
        if (xpath.equals(RESET_COUNTER_PATH)) {
            anomalies = new Vector<Anomalie>();

            invoiceId="";
            monetary_NodeId="";
            monetaryLine="";
            monetaryLine_present=false;
            ID_Invoice_Unique = atts.getValue("ano:unique-id");
				
				} else if (xpath.equals(MONETARY_LINE)) {
					monetary_NodeId=atts.getValue("ano:node-id");
					// The flag is set on the start tag, so an amount element that is present but
					// empty leaves the text "" at check time, which matches neither pattern and
					// raises an anomaly.
					monetaryLine_present= true;
        }

        // Pushed for every element, balancing the single pop on each endElement branch.
        chars.push(new StringBuffer());
    }
    
    @Override
    public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
        // SAX may split one text node over several calls, so the chunks are appended to the buffer
        // of the innermost open element.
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
        } else if (xpath.equals(MONETARY_LINE)) {
					monetaryLine = chars.peek().toString();
			}	else if (xpath.equals(RETURN_ANOMALIES_PATH)) {
            // Accepts an optional sign, 1 to 19 digits, and optionally a dot followed by 1 to 4
            // digits: "1234.56" and "-7" pass, while "12.34567" (five decimals), "1,5" and "12."
            // fail. No check is made when the invoice has no such amount.
            if (monetaryLine_present && !monetaryLine.matches("^[+-]{0,1}[0-9]{1,19}[.][0-9]{1,4}$")&& !monetaryLine.matches("^[+-]{0,1}[0-9]{1,19}$") ) {            
                // create an anomaly and add it to the vector
                String anoId = IdGenerator.nextId();
                Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
                xslParams.put("anoId", anoId);
                xslParams.put("presentation", "src");
                String libelleLien = "Invoice " + invoiceId;
                String path = "@ano:unique-id='" + ID_Invoice_Unique + "'";
                String message = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
                // The #INVOICE_ID# placeholder gets the text read from the invoice's ID element,
                // which has already closed by the time the Invoice closes, or "" if there was
                // none.
                message = message.replace("#INVOICE_ID#",invoiceId);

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
                // Attaches the ano:node-id read from the amount's start tag.
                ano.addNode(new Node(monetary_NodeId));
                anomalies.add(ano);
            }
            chars.pop();
            // Only this branch returns a list; every other end tag returns null.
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
