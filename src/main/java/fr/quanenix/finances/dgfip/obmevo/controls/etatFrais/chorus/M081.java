/*
 * Checks each invoice in a streamed EtatsFrais document and reports one anomaly for an invoice
 * whose supplier Person FamilyName text exceeds 35 characters. When an Invoice opens, startElement
 * clears the per-invoice state and later keeps the FamilyName node id. endElement captures the
 * invoice ID and FamilyName texts, and when the Invoice closes it applies the length test.
 * Character data of each element is gathered in a stack of buffers, pushed at each element start
 * and popped at each end.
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

public class M081 extends AbstractUnitControl {
    public static final String CTRL_ID = "CTL-M081";

    /* pour réinitialiser l'état à chaque facture */
    public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";

    public static final transient String INVOICEID_PATH = "EtatsFrais/Invoice/ID/";
    /**
     * Only a FamilyName at exactly this nesting matches, since the slash-terminated xpath is
     * compared by exact equality.
     */
    public static final transient String FAMILYNAME = "EtatsFrais/Invoice/AccountingSupplierParty/Party/Person/FamilyName/";
    /* pour la levée des anomalies */
    public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";

    private static final Logger logger = Logger.getLogger(M081.class);
    private Hashtable<String, Object> hParams;
    private String invoiceId = null;

    /* pour le marquage */
    private String ID_Invoice_Unique = "";

    /* pour la gestion du node-id de FamilyName*/
    private String name_NodeId = "";
    /**
     * Reset to the empty string per invoice. An invoice with no FamilyName has length 0 and
     * passes.
     */
    private String name = "";

    /**
     * Holds one text buffer per open element, with the top belonging to the innermost element.
     */
    private Stack<StringBuffer> chars = new Stack<StringBuffer>();

    /**
     * Made fresh at each Invoice start, so a returned vector holds one invoice's anomaly only.
     */
    Vector<Anomalie> anomalies = null;

    public void endDocument() throws SAXException {
    }

    public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {
        // Clearing happens at the Invoice start and checking at its end, because the reset and
        // return paths are the same string.
        if (xpath.equals(RESET_COUNTER_PATH)) {
            anomalies = new Vector<Anomalie>();
            invoiceId = "";
            name_NodeId = "";
            name = "";
            ID_Invoice_Unique = atts.getValue("ano:unique-id");
        }
        else if (xpath.equals(FAMILYNAME)) {
            // If ano:node-id is absent, getValue returns null and that value is used for the
            // anomaly's Node.
            name_NodeId = atts.getValue("ano:node-id");
        }
        // A push here is matched by one pop on every path of endElement, so characters always
        // targets the current element.
        chars.push(new StringBuffer());
    }

    public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
        if (xpath.equals(INVOICEID_PATH)) {
            invoiceId = chars.peek().toString();
        }
        else if (xpath.equals(FAMILYNAME)) {
            // The text is kept untrimmed, so spaces around the name count toward the length. A
            // second FamilyName in the same invoice overwrites the first.
            name = chars.peek().toString();
        }
        else if (xpath.equals(RETURN_ANOMALIES_PATH))  {
            // Example: a family name of 40 characters raises the anomaly. One of 35 characters
            // does not. Length is counted in UTF-16 code units.
            if (name.length() > 35) {
                // generation de l'anomalie pour la facture
                String anoId = IdGenerator.nextId();
                Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
                xslParams.put("anoId", anoId);
                xslParams.put("presentation", "src");

                String libelleLien = "Invoice " + invoiceId;
                // Addresses the invoice through its unique-id attribute. For example, unique-id 3
                // gives @ano:unique-id='3'.
                String path = "@ano:unique-id='" + ID_Invoice_Unique + "'";
                String message = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
                // Fills the #INVOICE_ID# placeholder. The value is empty if the invoice carried no
                // ID element.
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
                // Marks the FamilyName element as the node in fault.
                ano.addNode(new Node(name_NodeId));
                anomalies.add(ano);
                // Pops before the early return so push and pop counts stay equal.
                chars.pop();
                return anomalies;
            }
        }
        chars.pop();
        // Returns null when this element raises nothing.
        return null;
    }

    public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
        // Text may come in several calls per element, so each piece is appended.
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
