/*
 * Flags, per Invoice of an EtatsFrais document, each AdditionalItemProperty whose Name is
 * CH_COMPTE_PCE and whose Value text is longer than 10 characters. The SAX-style callbacks each
 * receive the element's path. startElement pushes a fresh buffer for every element and characters
 * appends text to the top one, so endElement reads the text of the element just closed and then
 * pops it. The Invoice start opens a new anomaly list, the AdditionalItemProperty start clears the
 * per-property flag and counter, and the Value start records the node to point at. Anomalies are
 * added as each property closes, and the list is returned only when the Invoice closes; every
 * other endElement returns null.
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

public class M058 extends AbstractUnitControl {

    private static final Logger logger = Logger.getLogger(M058.class);

    public static final String CTRL_ID = "CTL-M058";
    private Hashtable<String, Object> hParams;

    
    /**
     * Replaced at each Invoice start and returned at its end; it is empty when no property of that
     * invoice fails.
     */
    Vector<Anomalie> anomalies = null;
    /**
     * One text buffer per open element, innermost on top; each push in startElement is matched by
     * one pop on every return path of endElement, so the stack depth follows the element depth.
     */
    private Stack<StringBuffer> chars = new Stack<StringBuffer>();
    /**
     * Node id of the latest Value element, attached to the anomaly so it points at the offending
     * value.
     */
    private String value_NodeId="";
    //nombre de valeurs associees a CH_COMPTE_PCE d'une longueur superieure a 10
    private int compteur_erreur=0;
    //nom de propriete qui rend la valeur controlable
    private String STRING_TO_COMPARE = "CH_COMPTE_PCE";

    private String ID_Invoice = "";
    /**
     * Not reset per invoice: it holds the most recently closed InvoiceLine/ID, so a line's ID must
     * come before its Item to be reported with it.
     */
    private String ID_InvoiceLine = "";
    /**
     * Set when a Name reads exactly CH_COMPTE_PCE and cleared at each AdditionalItemProperty
     * start.
     */
    private boolean is_contralable = false;
    private String ID_Invoice_Unique = "";

    /**
     * Placeholders in the control's message template, replaced when an anomaly is built.
     */
    private static final String MSG_IDLINE = "#IDLINE#";
    private static final String MSG_IDInvoice = "#ID_Invoice#";
    private static final String MSG_ERREUR = "#ERREUR#";

    public static final transient String  RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
    /**
     * Paths end with a slash and are compared with equals, so each one matches only that exact
     * element and none of its descendants.
     */
    public static final transient String  REQUIRED_PATH = "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Name/";
    public static final transient String  VALUE_PATH = "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/Value/";
    public static final transient String InvoiceLine_ID = "EtatsFrais/Invoice/InvoiceLine/ID/";
    public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";
    public static final transient String  ID_Invoice_PATH ="EtatsFrais/Invoice/ID/";
    public static final transient String AdditionalItemProperty_PATH = "EtatsFrais/Invoice/InvoiceLine/Item/AdditionalItemProperty/";

    @Override
    public void endDocument() throws SAXException {

    }

    @Override
    public void startElement(String uri, String localName, String qName,Attributes atts, String xpath) throws SAXException {

            if (xpath.equals(VALUE_PATH))     
            {
                // SAX getValue gives null when the attribute is absent.
                value_NodeId=atts.getValue("ano:node-id");
            }
            if(xpath.equals(AdditionalItemProperty_PATH)) 
            {
                is_contralable=false;
                value_NodeId="";
                compteur_erreur=0; 
            }
            if(xpath.equals(RETURN_ANOMALIES_PATH)){
                anomalies = new Vector<Anomalie>();
                ID_Invoice="";
                ID_Invoice_Unique = atts.getValue("ano:unique-id");
            }
            chars.push(new StringBuffer());  
        }


    @Override
    public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
    
    String erreur="";
   
    // Exact comparison with no trimming, so " CH_COMPTE_PCE" does not match; the flag must be set
    // before the Value closes, so Name has to precede Value within the property.
    if (xpath.equals(REQUIRED_PATH) &&
    										   chars.peek().toString().equals(STRING_TO_COMPARE))
    {
        is_contralable=true;
    }

    // Strictly greater than 10: "12345678901" (11 characters) is counted, "1234567890" (10) is
    // not.
    if(xpath.equals(VALUE_PATH) && is_contralable && (chars.peek().toString().length() > 10))
    {
        compteur_erreur = compteur_erreur + 1;
    }    
       
    if (xpath.equals(InvoiceLine_ID)){
        ID_InvoiceLine= chars.peek().toString();
    }
    
    if (xpath.equals(ID_Invoice_PATH)){
        ID_Invoice= chars.peek().toString();
    }

    // A property yields one anomaly however many Values failed; a counter of 2 still gives a
    // single entry.
    if (xpath.equals(AdditionalItemProperty_PATH) && (compteur_erreur != 0)) 
    {
        erreur="Longueur de AdditionalItemProperty/Value associee a CH_COMPTE_PCE incorrecte";
        String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
        // quoteReplacement makes any $ or \ in the IDs literal for replaceAll.
        msg = msg.replaceAll(MSG_IDLINE, Matcher.quoteReplacement(String.valueOf(ID_InvoiceLine)));
        msg = msg.replaceAll(MSG_IDInvoice, Matcher.quoteReplacement(ID_Invoice));
        msg = msg.replaceAll(MSG_ERREUR, erreur);
        // Selects the Invoice by its unique-id attribute, while the node added below points at the
        // Value itself.
        String path = "@ano:unique-id='" + ID_Invoice_Unique + "'";        
        String anoId = IdGenerator.nextId();
		String libelleLien = "Invoice " + ID_Invoice;
		Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
		xslParams.put("anoId", anoId);
		xslParams.put("presentation", "src");

		Anomalie ano = new Anomalie(
				anoId,
				getDocumentModel().getControlById(CTRL_ID), 
				getDocumentModel().getDocumentId(),
                                "EtatFrais",
				"invoice",
				ID_Invoice,
				localName,
                libelleLien,
				msg,
				getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
				getDocumentModel().getControlById(CTRL_ID).getSeverity(),
				path,
                xslParams
				);
		ano.addNode(new Node(value_NodeId));
        anomalies.add(ano);
        // The anomaly waits in the list; the caller receives it only at the Invoice end.
        chars.pop();
        return null;
    }
    if(xpath.equals(RETURN_ANOMALIES_PATH))
    {
        chars.pop();
        return anomalies;
    }
    chars.pop();
    return null;
    }


    private void Println(String partyIdentification) {
            
    }


    @Override
    public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
        // Text goes only into the innermost element's buffer, so child text never mixes into a
        // parent; chunks delivered in several calls are joined here.
        chars.peek().append(ch, start, length);

    }


    @Override
    public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {
            
    }


    @Override
    public void processingInstruction(String target, String data, String xpath) throws SAXException {
            
    }


    @Override
    public void skippedEntity(String name, String xpath) throws SAXException {
            
    }

    @Override
    public void setParameters(Hashtable<String, Object> params) {
            this.hParams = params;
        }
    
        @Override
	public void setDocumentLocator(Locator locator) {
		
	}

	@Override
	public void startDocument() throws SAXException {
        logger.info("In CTL-M058");

	}

	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {
		
	}

	@Override
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {
		
	}    
    
}
