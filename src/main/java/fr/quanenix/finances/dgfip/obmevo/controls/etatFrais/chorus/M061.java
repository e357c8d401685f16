/*
 * Raises one anomaly per Invoice whose AgentChorus/TypeTiers is not ZCPD, including invoices with
 * no TypeTiers, when neither AgentChorus/IdChorusTiers nor AgentChorus/IdFoncTiers holds a usable
 * value. Each element gets its own text buffer, pushed in startElement, filled by characters, then
 * read and popped in endElement. The Invoice start clears every per-invoice field, and the ends of
 * the identifier, TypeTiers and Invoice/ID elements record their text and presence. The Invoice
 * end applies the rule. There is no sector filter here, and for ZCPD invoices the Invoice end
 * returns null rather than a list.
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

public class M061  extends AbstractUnitControl {
    
    public static final String CTRL_ID = "CTL-M061";
    public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
    public static final transient String CHEMIN_IDCHORUSTIERS = "EtatsFrais/Invoice/UBLExtensions/UBLExtension/ExtensionContent/EtatFraisExtension/OrdreMission/Agent/AgentChorus/IdChorusTiers/";
    public static final transient String CHEMIN_IDFONCTIERS = "EtatsFrais/Invoice/UBLExtensions/UBLExtension/ExtensionContent/EtatFraisExtension/OrdreMission/Agent/AgentChorus/IdFoncTiers/";
    public static final transient String CHEMIN_TYPETIERS = "EtatsFrais/Invoice/UBLExtensions/UBLExtension/ExtensionContent/EtatFraisExtension/OrdreMission/Agent/AgentChorus/TypeTiers/";
    public static final transient String INVOICEID_PATH = "EtatsFrais/Invoice/ID/";
    public static final transient String ANO_PATH = "EtatsFrais/Invoice/UBLExtensions/UBLExtension/ExtensionContent/EtatFraisExtension/OrdreMission/Agent/AgentChorus/";
    public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";

    private static final Logger logger = Logger.getLogger(M061.class);
    private Hashtable<String, Object> hParams;

    private String invoiceId = null;
    private String ID_Invoice_Unique="";
    /**
     * "" when the invoice has no TypeTiers, which the rule treats as not ZCPD.
     */
    private String typeTiers = "";
    /**
     * Presence flags, kept apart from the text so an absent element and an empty one are both
     * recognised as unusable.
     */
    private boolean idChorus=false;
    private boolean idFonc=false;
    private String idChorusTiers="";
    private String idFoncTiers="";
    private Stack<StringBuffer> chars = new Stack<StringBuffer>();
    Vector<Anomalie> anomalies = null;
    /**
     * Node id of Invoice/ID; the anomaly points at it.
     */
    private String anoNodeId = null;
    
    
    @Override
    public void endDocument() throws SAXException {

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {
        // Per-invoice reset; without it, identifiers from a previous invoice could satisfy this
        // one.
        if (xpath.equals(RETURN_ANOMALIES_PATH)) {
            this.anomalies = new Vector<>();
            this.anoNodeId="";
            this.invoiceId = "";
            this.idFoncTiers="";
            this.idChorusTiers="";
            this.typeTiers = ""; 
            this.idFonc=false;
            this.idChorus=false;
            ID_Invoice_Unique = atts.getValue("ano:unique-id");
        } 
        else if (xpath.equals(INVOICEID_PATH)) {
            // SAX getValue gives null when the invoice ID element lacks this attribute.
            this.anoNodeId = atts.getValue("ano:node-id");
        }
        chars.push(new StringBuffer());
    }


    @Override
    public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {

        // If the element repeats, the last occurrence's text is the one kept.
        if (xpath.equals(CHEMIN_IDCHORUSTIERS)){
            this.idChorus=true;
            this.idChorusTiers=chars.peek().toString();
        }else if(xpath.equals(CHEMIN_IDFONCTIERS)){
            this.idFonc=true;
            this.idFoncTiers=chars.peek().toString();
        }else if(xpath.equals(CHEMIN_TYPETIERS)){
            this.typeTiers=chars.peek().toString();
        }        
        else if(xpath.equals(INVOICEID_PATH)){
            this.invoiceId=chars.peek().toString();
        }
        else if (xpath.equals(RETURN_ANOMALIES_PATH) && !this.typeTiers.equals("ZCPD")) {
            // Each side is true when its element is absent, empty or exactly one space. No
            // IdChorusTiers and IdFoncTiers " " raises the anomaly. IdFoncTiers of two spaces is
            // usable, and so is an IdChorusTiers "X"; either one avoids it.
            if ((!(idChorus) || this.idChorusTiers.equals("") || this.idChorusTiers.equals(" ")) && (!(this.idFonc) || this.idFoncTiers.equals("") || this.idFoncTiers.equals(" "))) {
                String anoId = IdGenerator.nextId();
                Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
                xslParams.put("anoId", anoId);
                xslParams.put("presentation", "src");
    
                String libelleLien = "Invoice " + invoiceId;
                // Selects the Invoice by its unique-id attribute for the anomaly's link.
                String path = "@ano:unique-id='" + ID_Invoice_Unique + "'";
                String message = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
                // Literal replacement of the invoice id placeholder.
                message = message.replace("#INVOICE_ID#", invoiceId);
                Anomalie ano = new Anomalie(
                        anoId,
                        getDocumentModel().getControlById(CTRL_ID),
                        getDocumentModel().getDocumentId(),
                        "EtatFrais",
                        "invoice",
                        invoiceId,
                        localName,
                        libelleLien,
                        message,
                        getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
                        getDocumentModel().getControlById(CTRL_ID).getSeverity(), path, xslParams);
                // Empty when the invoice has no ID element, since anoNodeId is cleared at the
                // Invoice start.
                ano.addNode(new Node(anoNodeId));
                anomalies.add(ano); 
            }           
            chars.pop();   
            // The list is returned for every non-ZCPD invoice, empty when an identifier is
            // present.
            return this.anomalies;       
        } 
        chars.pop();         
        return null;
    }


    @Override
    public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
        // Chunks for the same element are joined in its own buffer, so parent text never includes
        // child text.
        this.chars.peek().append(ch, start, length);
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

	}

	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {
		
	}

	@Override
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {
		
	}
}
