/*
 * Checks each invoice in a streamed EtatsFrais document and reports one anomaly for an invoice
 * whose supplier agent PostalAddress has no Country/IdentificationCode element beneath it.
 * startElement clears the per-invoice flags when an Invoice opens. It also records whether
 * PostalAddress and IdentificationCode appear, and keeps the PostalAddress node id. endElement
 * stores the invoice ID text and, when the Invoice closes, builds the anomaly if the rule fails. A
 * stack of text buffers, pushed per element start and popped per element end, gathers character
 * data for each element.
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

public class M079 extends AbstractUnitControl {
    public static final String CTRL_ID = "CTL-M079";

    /* pour réinitialiser l'état à chaque facture */
    public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";

    public static final transient String INVOICEID_PATH = "EtatsFrais/Invoice/ID/";
    /**
     * This path needs Country and IdentificationCode at exactly this nesting. A Country without an
     * IdentificationCode child leaves the flag false, so the anomaly is still raised.
     */
    public static final transient String IdentificationCode_PATH = "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PostalAddress/Country/IdentificationCode/";
    /* noeud PostalAddress marqué par l'anomalie */
    public static final transient String CHEMIN_PostalAddress = "EtatsFrais/Invoice/AccountingSupplierParty/Party/AgentParty/PostalAddress/";
    /* pour la levée des anomalies */
    public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";

    private static final Logger logger = Logger.getLogger(M079.class);
    private Hashtable<String, Object> hParams;
    private String invoiceId = null;

    /* pour le marquage */
    private String ID_Invoice_Unique = "";

    /* pour vérifier l'existence du noeud IdentificationCode */
    private Boolean IdentificationCode_exist = false;

    /* pour la gestion du node-id de PostalAddress*/
    private Boolean PostalAddress_exist = false;
    /**
     * Read from the ano:node-id attribute of PostalAddress. When several PostalAddress elements
     * occur in one invoice, the node id of the last one wins.
     */
    private String PostalAddress_NodeId = "";
    private String PostalAddress = "";

    /**
     * Holds one text buffer per open element, with the innermost element on top.
     */
    private Stack<StringBuffer> chars = new Stack<StringBuffer>();

    /**
     * Rebuilt at each Invoice start, so a returned vector contains only the current invoice's
     * anomaly.
     */
    Vector<Anomalie> anomalies = null;

    public void endDocument() throws SAXException {
    }

    public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {
        // The reset path and the return path are the same Invoice element. State is therefore
        // cleared at the Invoice start and checked at its end, and each invoice is judged alone.
        if (xpath.equals(RESET_COUNTER_PATH)) {
            anomalies = new Vector<Anomalie>();
            invoiceId = "";
            IdentificationCode_exist = false;
            PostalAddress_exist = false;
            PostalAddress_NodeId = "";
            // If the Invoice lacks ano:unique-id, getValue gives null and the path later built
            // reads @ano:unique-id='null'.
            ID_Invoice_Unique = atts.getValue("ano:unique-id");
        }
        if (xpath.equals(IdentificationCode_PATH)) {
            IdentificationCode_exist=true;
        }
        if (xpath.equals(CHEMIN_PostalAddress)) {
            PostalAddress_exist = true;
            PostalAddress_NodeId = atts.getValue("ano:node-id");
        }
        // Every start pushes, and every endElement path pops exactly once. This keeps the stack
        // aligned so characters reaches the innermost open element.
        chars.push(new StringBuffer());
    }

    public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
        if (xpath.equals(INVOICEID_PATH)) {
            // Only text written directly in ID is in this buffer, because nested elements collect
            // into their own buffers.
            invoiceId = chars.peek().toString();
        }
        else if (xpath.equals(CHEMIN_PostalAddress)) {
            PostalAddress = chars.peek().toString();
        }
        else if (xpath.equals(RETURN_ANOMALIES_PATH))  {
            // Example: an invoice with a PostalAddress holding Country but no IdentificationCode
            // gives an anomaly. An invoice without any PostalAddress gives none.
            if ((PostalAddress_exist) && (!IdentificationCode_exist)) {
                // generation de l'anomalie pour la facture
                String anoId = IdGenerator.nextId();
                Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
                xslParams.put("anoId", anoId);
                xslParams.put("presentation", "src");

                String libelleLien = "Invoice " + invoiceId;
                // Locates the invoice through its unique-id attribute. For example, unique-id 7
                // yields @ano:unique-id='7'.
                String path = "@ano:unique-id='" + ID_Invoice_Unique + "'";
                String message = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
                // Replaces the #INVOICE_ID# placeholder in the configured message. The value is
                // the empty string when this invoice had no ID element.
                message = message.replace("#INVOICE_ID#", invoiceId);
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
                // Marks the PostalAddress element whose country code is absent.
                ano.addNode(new Node(PostalAddress_NodeId));
                anomalies.add(ano);
                // Pops before the early return so the stack depth matches the open elements.
                chars.pop();
                return anomalies;
            }
        }
        chars.pop();
        // null signals that nothing is reported for this element.
        return null;
    }

    public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
        // Text of one element can arrive in several calls, so the pieces are appended together.
        chars.peek().append(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {
    }

    public void processingInstruction(String target, String data, String xpath) throws SAXException {
    }

    public void skippedEntity(String name, String xpath) throws SAXException {
    }

    public void setParameters(Hashtable<String, Object> params) {
        hParams = params;
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void startDocument() throws SAXException {
    }

    public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {
    }

    public void endPrefixMapping(String prefix, String xpath) throws SAXException {
    }

}
