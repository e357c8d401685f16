/*
 * Flags each expense-report item property whose Name is CH_CENTRE_COUTS and whose Value text is
 * longer than 10 characters, with one anomaly per such AdditionalItemProperty. The work is scoped
 * to a single property. Its start clears the flag, the counter and the Value node id; the Name end
 * may set the flag; the Value end counts an overlong value; and the property end builds the
 * anomaly. Invoice state and the anomaly vector are reset when an Invoice opens, and the vector is
 * returned only when that Invoice closes. Text is collected through a stack of buffers, one pushed
 * per element and popped on every endElement path.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.etatFrais.chorus;

import fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl;
import fr.quanenix.finances.cp.obmevo.controls.Anomalie;
import fr.quanenix.finances.cp.obmevo.controls.IdGenerator;
import fr.quanenix.finances.cp.obmevo.controls.Node;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Verification sur la longueur de la
 * Value si condition CH_CENTRE_COUTS
 */

public class M038 extends AbstractUnitControl {

    private static final Logger logger = Logger.getLogger(M038.class);

    public static final String CTRL_ID = "CTL-M038";

    private Hashtable<String, Object> hParams;
    Vector<Anomalie> anomalies = null;

    /** Contenu texte des elements en cours */
    private Stack<StringBuffer> chars = new Stack<StringBuffer>();
    /**
     * Node id of the property's Value element; it is attached to the anomaly so the anomaly points
     * at the value itself.
     */
    private String value_NodeId = "";
    /**
     * Number of overlong Values within the current property; any nonzero count yields one anomaly
     * for that property.
     */
    private int compteur_erreur = 0;
    private String STRING_TO_COMPARE = "CH_CENTRE_COUTS";

    private String ID_Invoice = "";
    /**
     * Holds the most recent InvoiceLine ID read; it is assigned only when such an ID element
     * closes.
     */
    private String ID_InvoiceLine = "";
    /**
     * True only after a Name with the exact text CH_CENTRE_COUTS closes inside the current
     * property.
     */
    private boolean is_contralable = false;
    private String ID_Invoice_Unique = "";

    private static final String MSG_IDLINE = "#IDLINE#";
    private static final String MSG_IDInvoice = "#ID_Invoice#";

    private static final String MSG_ERREUR = "#ERREUR#";

    public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
    public static final transient String REQUIRED_PATH = "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Name/";
    public static final transient String VALUE_PATH = "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Value/";
    public static final transient String InvoiceLine_ID =  "EtatsFrais/Invoice/InvoiceLine/ID/";
    public static final transient String RETURN_ANOMALIES_PATH =  "EtatsFrais/Invoice/";
    public static final transient String ID_Invoice_PATH = "EtatsFrais/Invoice/ID/";
    public static final transient String AdditionalItemProperty_PATH =  "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/";



    public M038() {
        super();
    }

    @Override
    public void endDocument() throws SAXException {
    }


    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts, String xPath) throws SAXException {

        if (xPath.equals(VALUE_PATH)) {
            // Taken when the Value opens. The property reset below ran earlier, when the enclosing
            // property opened, so this id is kept.
            value_NodeId = atts.getValue("ano:node-id");
        }

        if (xPath.equals(AdditionalItemProperty_PATH)){
            is_contralable = false;
            value_NodeId = "";
            compteur_erreur = 0;
        }

        // Per-invoice reset. The vector created here receives every anomaly built by the property
        // ends inside this Invoice.
        if (xPath.equals(RETURN_ANOMALIES_PATH)) {
            anomalies = new Vector<Anomalie>();
            ID_Invoice = "";
            ID_Invoice_Unique = atts.getValue("ano:unique-id");
        }
        chars.push(new StringBuffer());
    }

    @Override
    public Vector<Anomalie> endElement(String uri, String localName, String qName, String xPath) throws SAXException {
        String erreur = "";

        /** Savoir si la ligne doit etre controlee */

        if (xPath.equals(REQUIRED_PATH)){
            // Exact, case-sensitive comparison on untrimmed text.
            if (chars.peek().toString().equals(STRING_TO_COMPARE))
                is_contralable = true;
        }

        /** CHECK VALUE SIZE */

        if (xPath.equals(VALUE_PATH)){
            // The flag must already be set, so the Name has to close before the Value inside the
            // property; a Value placed before its Name is not checked. An 11-character Value fails
            // and a 10-character one passes, and length counts the UTF-16 chars of the untrimmed
            // text.
            if ( is_contralable && (chars.peek().toString().length() > 10)  )
                compteur_erreur++;
        }

        if (xPath.equals(InvoiceLine_ID)){
            ID_InvoiceLine = chars.peek().toString();
        }


        // The invoice ID must close before the property does for the message to carry it;
        // otherwise the message gets an empty string.
        if (xPath.equals(ID_Invoice_PATH))
            ID_Invoice = chars.peek().toString();

        /** Construction du message d'erreur si la Value associee a CH_CENTRE_COUTS est trop longue
         *et L'uk identifiant la facture de l'erreur
         */


        if (xPath.equals(AdditionalItemProperty_PATH)) {
            // For example, one property with Name CH_CENTRE_COUTS and a 12-character Value gives a
            // counter of 1 and one anomaly.
            if (compteur_erreur != 0){
                erreur =  "Longueur de AdditionalItemProperty/Value associee a CH_CENTRE_COUTS incorrecte";

                String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
                // quoteReplacement makes a $ or backslash inside an ID insert literally under
                // replaceAll.
                msg = msg.replaceAll(MSG_IDLINE,Matcher.quoteReplacement(String.valueOf(ID_InvoiceLine)));
                msg = msg.replaceAll(MSG_IDInvoice, Matcher.quoteReplacement(ID_Invoice));
                msg = msg.replaceAll(MSG_ERREUR, erreur);


                // The path identifies the invoice by its unique id.
                String path =  "@ano:unique-id='" + ID_Invoice_Unique+"'";
                String anoId = IdGenerator.nextId();
                String libelleLien = "Invoice " + ID_Invoice;
                Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
                xslParams.put("anoId", anoId);
                xslParams.put("presentation", "src");

                Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(CTRL_ID), getDocumentModel()
                        .getDocumentId(), "EtatFrais", "invoice", ID_Invoice, localName, libelleLien, msg,
                        getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(), getDocumentModel().getControlById(
                                CTRL_ID).getSeverity(), path, xslParams);
                // The node points at the offending Value element.
                ano.addNode(new Node(value_NodeId));
                anomalies.add(ano);
            }
            // Pops and returns null; anomalies are delivered only at the Invoice end.
            chars.pop();
            return null;
        }

        if (xPath.equals(RETURN_ANOMALIES_PATH)){
            chars.pop();
            // Returns all overlong values of this invoice, or an empty vector when there are none.
            return anomalies;
        }
        chars.pop();
        return null;

    }

    private void Println(String partyIdentification) {
    }

    @Override
    public void characters(char[] ch, int start, int length, String xPath) throws SAXException {

        // Text chunks accumulate in the buffer of the innermost open element.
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
