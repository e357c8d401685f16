/*
 * Checks, per Invoice, that each InvoiceLine Item Description holds at most 50 characters, adding
 * one Anomalie per over-long description. Unlike the amount checks, the test runs as soon as the
 * Description element closes, so the message uses whatever invoice and line IDs were read before
 * that point. The invoice's anomalies are returned when the Invoice element closes.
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
 *  Le Description de l'Item du bloc InvoiceLine doit contenir un maximum de 50 caractères
 *
 */
public class M103 extends AbstractUnitControl {

    /** L'ID du contrôle **/
    public static final String CTRL_ID = "CTL-M103";

    /** Les path de transition **/
    public final static transient String RESET_PATH = "EtatsFrais/Invoice/";
    
    public final static transient String INVOICEID_PATH ="EtatsFrais/Invoice/ID/";
    
    public final static transient String INVOICEID_LINE ="EtatsFrais/Invoice/InvoiceLine/";

    public final static transient String INVOICEID_LINE_ID ="EtatsFrais/Invoice/InvoiceLine/ID/";
    
    /**
     * Only a Description directly under Item under InvoiceLine is checked, by exact string match.
     */
    public final static transient String DESCRIPTION_PATH ="EtatsFrais/Invoice/InvoiceLine/Item/Description/";
    
    public final static transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";
    

    /**
     * Logger
     */
    private static final Logger logger = Logger.getLogger(M103.class);

    /** Parameters **/
    private Hashtable<String, Object> hParams;

    /** Local **/
	private String invoiceId ="";
	private String ID_Invoice_Unique = "";
	private String invoiceLineId ="";
	private String description ="";
	private String description_nodeId ="";

	
	
    /** Characters stack */
    private Stack<StringBuffer> chars;

    /** Anomalies */
    Vector<Anomalie> anomalies = null;
    
    public M103() {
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
			// Invoice start: a new list per invoice, and ano:unique-id kept for the anomaly path.
			if (xpath.equals(RESET_PATH)) {
				anomalies = new Vector<Anomalie>();
				invoiceId="";
				ID_Invoice_Unique = atts.getValue("ano:unique-id");
			} else if (xpath.equals(INVOICEID_LINE)) {
				// Cleared per line, so a line with no ID, or whose ID comes after its Description,
				// shows "" in the message rather than the previous line's ID.
				invoiceLineId="";
			} else if (xpath.equals(DESCRIPTION_PATH)) {
				// The node id is taken from the Description start tag to locate the anomaly.
				description_nodeId=atts.getValue("ano:node-id");
				description ="";
			}
			
            
			// One buffer per open element; each endElement branch pops exactly once.
			chars.push(new StringBuffer());
    }
    
    @Override
    public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
        // Chunks of one text node are joined here, so the length test sees the whole text.
        chars.peek().append(ch, start, length);
    }
    
    @Override
    public Vector<Anomalie> endElement(
            String uri, 
            String localName, 
            String qName, 
            String xpath) throws SAXException {
        
				if (xpath.equals(INVOICEID_PATH)) {
					// The invoice ID reaches #INVOICE_ID# only if its element precedes the lines;
					// otherwise anomalies raised before it carry "".
					invoiceId = chars.peek().toString();
				} else if (xpath.equals(INVOICEID_LINE_ID)) {
					invoiceLineId = chars.peek().toString();
				} else if (xpath.equals(DESCRIPTION_PATH)) {
					description = chars.peek().toString();
					// length() counts UTF-16 chars of the raw text, whitespace included and
					// untrimmed: 50 passes and 51 is reported, and a character outside the Basic
					// Multilingual Plane counts as 2.
					if (description.length() > 50) {
                // create an anomaly and add it to the vector
                
                String anoId = IdGenerator.nextId();
                Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
                xslParams.put("anoId", anoId);
                xslParams.put("presentation", "src");
                String libelleLien = "Invoice " + invoiceId;
                // Identifies the invoice by the ano:unique-id from its start tag; if that
                // attribute is absent, string concatenation puts the text null in the path.
                String path = "@ano:unique-id='" + ID_Invoice_Unique + "'";
                String message = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
                message = message.replace("#INVOICE_ID#",invoiceId);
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
                // Only the Description node is attached.
                ano.addNode(new Node(description_nodeId));
                  anomalies.add(ano);
            }
            
            chars.pop();
						// Anomalies accumulate, and the list is returned only at the Invoice end.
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
