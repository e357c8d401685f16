/*
 * Reports each expense-report invoice that lacks the EtatFraisChorus extension element. It works
 * as a path-driven SAX-style handler. When an Invoice opens, startElement resets the per-invoice
 * state, and every startElement pushes one text buffer; characters appends to the top buffer, and
 * endElement reads that buffer and then pops it. Closing the EtatFraisChorus element sets a flag,
 * and closing the invoice ID records its text. Closing the Invoice builds at most one Anomalie,
 * when the flag is still false, and returns the anomaly vector; every other endElement returns
 * null.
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
 *
 * Verif si l'element EtatFraisChorus existe dans une facture
 */

public class M036 extends AbstractUnitControl {

    private static final Logger logger = Logger.getLogger(M036.class);

    public static final String CTRL_ID = "CTL-M036";

    private Hashtable<String, Object> hParams;
    /**
     * Created anew each time an Invoice opens and returned when it closes, so each invoice gets
     * its own vector; it stays null until the first Invoice starts.
     */
    Vector<Anomalie> anomalies = null;

    /** Contenu texte des elements en cours */
    private Stack<StringBuffer> chars = new Stack<StringBuffer>();
    private String ID_Invoice = "";
    /**
     * Set when the full EtatFraisChorus path closes. The check waits for the Invoice end, so the
     * extension may appear before or after the invoice ID.
     */
    private boolean EtatFraisChorus_exist = false;

    /** Sauvegarde des node-id et unique-id */
    private String ID_Invoice_NodeId = "";
    /**
     * Copied from the Invoice's ano:unique-id attribute. Standard SAX Attributes return null for a
     * missing attribute, and string concatenation then writes 'null' into the anomaly path.
     */
    private String ID_Invoice_Unique = "";

    private static final String MSG_IDInvoice = "#ID_Invoice#";

    private static final String MSG_ERREUR = "#ERREUR#";

    public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
    /**
     * Paths are compared with equals, so only this exact nesting, with its trailing slash, counts;
     * an EtatFraisChorus element anywhere else leaves the flag false.
     */
    public static final transient String REQUIRED_PATH = "EtatsFrais/Invoice/UBLExtensions/UBLExtension/ExtensionContent/EtatFraisExtension/EtatFrais/EtatFraisChorus/";

    public static final transient String ID_Invoice_PATH = "EtatsFrais/Invoice/ID/";

    public static final transient String RETURN_ANOMALIES_PATH =  "EtatsFrais/Invoice/";


    public M036() {
        super();
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts, String xPath) throws SAXException {

        // Remise a zero
        if (xPath.equals(RETURN_ANOMALIES_PATH)) {

            // Clearing all invoice state here keeps one invoice's flag, ID and node id from
            // carrying into the next invoice.
            EtatFraisChorus_exist = false;
            anomalies = new Vector<Anomalie>();
            ID_Invoice = "";
            ID_Invoice_NodeId = "";
            ID_Invoice_Unique = atts.getValue("ano:unique-id");
        }

        else if (xPath.equals(ID_Invoice_PATH)) {
            // Node id of the invoice ID element; it is attached to the anomaly so the anomaly
            // points at that element.
            ID_Invoice_NodeId= atts.getValue("ano:node-id");
        }
        // One buffer is pushed for every element and popped on each return path of endElement, so
        // peek there reads the closing element's own text.
        chars.push(new StringBuffer());

    }

    @Override
    public Vector<Anomalie> endElement(String uri, String localName, String qName, String xPath) throws SAXException {
        String erreur = "";

        if (xPath.equals(REQUIRED_PATH)){
            EtatFraisChorus_exist = true;
        }

        else if (xPath.equals(ID_Invoice_PATH)){
            // Raw, untrimmed text; it is empty when the ID element has no text.
            ID_Invoice = chars.peek().toString();
        }

        // Return Anomalies

        if (xPath.equals(RETURN_ANOMALIES_PATH)){

            if (!EtatFraisChorus_exist){
                erreur =  ".../UBLExtension/ExtentionContent/EtatFraisExtension/EtatFrais/EtatFraisChorus obligatoire";

                // The control's HTML message template supplies the #ID_Invoice# and #ERREUR#
                // placeholders filled below.
                String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
                msg = msg.replace(MSG_IDInvoice, ID_Invoice);
                // replaceAll reads erreur as a regex replacement string, and this fixed text holds
                // no $ or backslash.
                msg = msg.replaceAll(MSG_ERREUR, erreur);

                // Locates the invoice by an attribute test on its unique id; for example, unique
                // id 42 gives @ano:unique-id='42'.
                String path =  "@ano:unique-id='" + ID_Invoice_Unique+"'";
                // The same generated id goes into both the Anomalie and xslParams.
                String anoId = IdGenerator.nextId();
                String libelleLien = "Invoice " + ID_Invoice;
                Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
                xslParams.put("anoId", anoId);
                xslParams.put("presentation", "src");

                Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(CTRL_ID), getDocumentModel()
                        .getDocumentId(), "EtatFrais", "invoice", ID_Invoice, localName, libelleLien, msg,
                        getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(), getDocumentModel().getControlById(
                                CTRL_ID).getSeverity(), path, xslParams);
                ano.addNode(new Node(ID_Invoice_NodeId));
                anomalies.add(ano);

            }
            // Popping before the return keeps the stack balanced for the next invoice.
            chars.pop();
            // An invoice that has the extension returns an empty vector, not null.
            return anomalies;

        }
        chars.pop();
        return null;

    }

    @Override
    public void characters(char[] ch, int start, int length, String xPath) throws SAXException {
        // A parser may deliver an element's text in several chunks; appending them keeps the whole
        // text in the current element's buffer.
        chars.peek().append(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length, String xPath) throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data, String xPath) throws SAXException {
    }

    @Override
    public void skippedEntity(String name, String xPath) throws SAXException {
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
        // Logs entry into this control once per document.
        logger.info("In " + CTRL_ID);
    }

    public void startPrefixMapping(String prefix, String uri, String xPath) throws SAXException {

    }

    public void endPrefixMapping(String prefix, String xPath) throws SAXException {
    }
}
