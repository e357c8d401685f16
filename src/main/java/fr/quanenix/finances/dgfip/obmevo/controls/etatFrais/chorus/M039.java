/*
 * Checks that every expense-report invoice line has exactly one AdditionalItemProperty Name whose
 * text is CH_CENTRE_FINANCIER, and records an anomaly for each line that does not. An Invoice
 * start resets the invoice state and creates the anomaly vector. An InvoiceLine start resets the
 * counter, the Item node id and the line ID. Closing a Name with the exact text increments the
 * counter, and closing the line compares the counter with 1. Anomalies accumulate during the
 * invoice and are returned together when it closes; every other endElement call returns null after
 * popping the element's text buffer.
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

/** Verification sur le nombre d'occurrence du Name CH_CENTRE_FINANCIER
 * par ligne des EF
 *
 */

public class M039 extends AbstractUnitControl {

    private static final Logger		logger	= Logger.getLogger(M039.class);

    public static final String		CTRL_ID	= "CTL-M039";

    private Hashtable<String, Object>	hParams;
    Vector<Anomalie>			anomalies = null;

    /** Contenu texte des elements en cours */
    private Stack<StringBuffer> chars = new Stack<StringBuffer>();
    /**
     * Node id of the line's Item element; when a line has several Items, the last one opened is
     * kept.
     */
    private String Item_NodeId = "";
    /**
     * Number of Names in the current line whose text is exactly CH_CENTRE_FINANCIER.
     */
    private int compteur_Name = 0;
    /**
     * Compared with equals against untrimmed text, so a difference in case or any whitespace
     * around the value means no match.
     */
    private String STRING_TO_COMPARE = "CH_CENTRE_FINANCIER";

    private String ID_Invoice = "";
    /**
     * Taken from the Invoice's ano:unique-id attribute and used in the anomaly path.
     */
    private String ID_Invoice_Unique = "";
    private String ID_InvoiceLine = "";

    private static final String MSG_IDLINE = "#IDLINE#";

    private static final String MSG_IDInvoice = "#ID_Invoice#";

    private static final String MSG_ERREUR= "#ERREUR#";

    public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
    public static final transient String REQUIRED_PATH = "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Name/";

    public static final transient String InvoiceLine_PATH =  "EtatsFrais/Invoice/InvoiceLine/";
    public static final transient String InvoiceLine_ID =  "EtatsFrais/Invoice/InvoiceLine/ID/";
    public static final transient String InvoiceLine_Item =  "EtatsFrais/Invoice/InvoiceLine/Item/";
    public static final transient String RETURN_ANOMALIES_PATH =  "EtatsFrais/Invoice/";
    public static final transient String ID_Invoice_PATH = "EtatsFrais/Invoice/ID/";

    public M039() {
        super();
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts, String xPath) throws SAXException {


        if (xPath.equals(InvoiceLine_Item)){
            // Set after the line reset, which ran earlier when the enclosing InvoiceLine opened,
            // so this value is kept until the line closes.
            Item_NodeId = atts.getValue("ano:node-id");
        }

        if (xPath.equals(InvoiceLine_PATH)) {

            compteur_Name = 0;
            Item_NodeId = "";
            ID_InvoiceLine = "";
        }

        if (xPath.equals(RETURN_ANOMALIES_PATH)){
            // The vector created here collects the anomalies of every line in this Invoice.
            anomalies = new Vector<Anomalie>();
            ID_Invoice = "";
            ID_Invoice_Unique =atts.getValue("ano:unique-id");
        }
        // One buffer per open element, popped on every return path of endElement.
        chars.push(new StringBuffer());

    }

    @Override
    public Vector<Anomalie> endElement(String uri, String localName, String qName, String xPath) throws SAXException {
        String erreur = "";

        if (xPath.equals(REQUIRED_PATH)){
            // For example, Names CH_CENTRE_FINANCIER and CH_CENTRE_COUTS in one line raise the
            // count to 1 only.
            if (chars.peek().toString().equals(STRING_TO_COMPARE))
                compteur_Name++;
        }

        if (xPath.equals(InvoiceLine_ID)){
            // Raw line ID text, later placed into the #IDLINE# placeholder.
            ID_InvoiceLine = chars.peek().toString();
        }

        // The invoice ID must close before the lines do for the message to carry it; otherwise the
        // message gets an empty string.
        if (xPath.equals(ID_Invoice_PATH))
            ID_Invoice = chars.peek().toString();

        /** Construction du message d'erreur si la ligne n'a pas exactement un AdditionalItemProperty/Name CH_CENTRE_FINANCIER
         *et L'uk identifiant la facture de l'erreur
         */


        if (xPath.equals(InvoiceLine_PATH)) {
            // A count of 0, when the Name is missing, or of 3, when it is repeated three times,
            // produces an anomaly; only exactly 1 passes.
            if ( (compteur_Name != 1)){
                erreur =  "1 et 1 seul AdditionalItemProperty/Name CH_CENTRE_FINANCIER pour chaque ligne d EF";

                String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
                // String.replace substitutes literally, so a $ or backslash in an ID needs no
                // quoting here.
                msg = msg.replace(MSG_IDLINE,String.valueOf(ID_InvoiceLine));
                msg = msg.replace(MSG_IDInvoice, ID_Invoice);
                // replaceAll reads erreur as a regex replacement string, and this fixed text
                // contains no $ or backslash.
                msg = msg.replaceAll(MSG_ERREUR, erreur);


                // The path identifies the invoice by its unique id.
                String path =  "@ano:unique-id='" + ID_Invoice_Unique+"'";
                String anoId = IdGenerator.nextId();
                String libelleLien = "Invoice " +ID_Invoice;
                Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
                xslParams.put("anoId", anoId);
                xslParams.put("presentation", "src");

                Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(CTRL_ID), getDocumentModel()
                        .getDocumentId(), "EtatFrais", "invoice", ID_Invoice, localName, libelleLien, msg,
                        getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(), getDocumentModel().getControlById(
                                CTRL_ID).getSeverity(), path, xslParams);
                // The node attached here points at the failing line's Item element.
                ano.addNode(new Node(Item_NodeId));
                anomalies.add(ano);
            }
            // Pops and returns null; the anomaly waits in the vector until the Invoice closes.
            chars.pop();
            return null;
        }

        if (xPath.equals(RETURN_ANOMALIES_PATH)){
            chars.pop();
            // Holds every failing line of this invoice, and is empty when all lines pass.
            return anomalies;
        }
        chars.pop();
        return null;

    }

    private void Println(String partyIdentification) {
    }

    @Override
    public void characters(char[] ch, int start, int length, String xPath) throws SAXException {

        // Each element's text chunks accumulate in its own buffer, so a Name's text excludes its
        // siblings' text.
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
