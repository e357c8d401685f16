/*
 * Checks that an Invoice whose AgentChorus/TypeTiers is ZCPD has at least one non-empty
 * AgentChorus/IdChorusTiers, and raises one anomaly otherwise. It runs only when the "secteur"
 * parameter equals Etat. setParameters must run before startDocument, which reads that parameter
 * into isSecteurEtat. When the flag is false, startElement, characters and endElement return at
 * once, so the buffer stack is neither pushed nor popped and no list is returned. Otherwise the
 * Invoice start resets the counter and fields, each IdChorusTiers end may raise the counter, the
 * TypeTiers and Invoice/ID ends record their text, and the Invoice end decides.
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

public class M060  extends AbstractUnitControl {
    public static final String CTRL_ID = "CTL-M060";
    public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
    public static final transient String REQUIRED_PATH = "EtatsFrais/Invoice/UBLExtensions/UBLExtension/ExtensionContent/EtatFraisExtension/OrdreMission/Agent/AgentChorus/IdChorusTiers/";
    public static final transient String CHEMIN_TYPETIERS = "EtatsFrais/Invoice/UBLExtensions/UBLExtension/ExtensionContent/EtatFraisExtension/OrdreMission/Agent/AgentChorus/TypeTiers/";
    public static final transient String INVOICEID_PATH = "EtatsFrais/Invoice/ID/";
    public static final transient String ANO_PATH = "EtatsFrais/Invoice/UBLExtensions/UBLExtension/ExtensionContent/EtatFraisExtension/OrdreMission/Agent/AgentChorus/";
    public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";

    private static final Logger logger = Logger.getLogger(M060.class);
    private Hashtable<String, Object> hParams;

    /**
     * Number of non-empty IdChorusTiers seen in the current invoice.
     */
    private int idChorusTiersCounter = 0;
    private String invoiceId = null;
    private String ID_Invoice_Unique="";
    /**
     * Set to "" at each Invoice start, so the ZCPD comparison in endElement gets a string even
     * when TypeTiers is absent.
     */
    private String typeTiers = null;

    private Stack<StringBuffer> chars = new Stack<StringBuffer>();
    Vector<Anomalie> anomalies = null;
    
    /**
     * Overwritten in startDocument from the "secteur" parameter.
     */
    boolean isSecteurEtat = true;
    /**
     * Node id of the AgentChorus start, used to point the anomaly at that element.
     */
    private String anoNodeId = null;

    @Override
    public void endDocument() throws SAXException {

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
            throws SAXException {

        // Skips the push too, which keeps the stack balanced with the skipped pop in endElement.
        if (!isSecteurEtat) {
            return;
        }

        // Per-invoice reset; the anomaly list is rebuilt here.
        if (xpath.equals(RETURN_ANOMALIES_PATH)) {
            this.idChorusTiersCounter = 0;
            this.anomalies = new Vector<>();
            this.invoiceId = "";
            this.typeTiers = "";
            ID_Invoice_Unique = atts.getValue("ano:unique-id");
            
        } else if (xpath.equals(ANO_PATH)) {
            anoNodeId = atts.getValue("ano:node-id");
        }
        
        chars.push(new StringBuffer());
    }


    @Override
    public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {

        if (!isSecteurEtat) {
            return null;
        }

        if (xpath.equals(REQUIRED_PATH)) 
        {
            // Only exactly empty text is ignored; a single space still counts. With IdChorusTiers
            // "A1" and "", the counter ends at 1 and no anomaly is raised.
            if(!chars.peek().toString().equals(""))
            {
                this.idChorusTiersCounter++;
                String idChorusTiers = chars.peek().toString();
            }
           

        }else if(xpath.equals(CHEMIN_TYPETIERS))
        {
            // Stored as written and compared below with ZCPD, case-sensitively and without
            // trimming.
            this.typeTiers=chars.peek().toString();
        }
        
        else if(xpath.equals(INVOICEID_PATH))
        {
            this.invoiceId=chars.peek().toString();
        }

        else if (xpath.equals(RETURN_ANOMALIES_PATH) && this.typeTiers.equals("ZCPD")) 
        {
            // A count of 0 raises the anomaly; any positive count leaves the list empty.
            switch (this.idChorusTiersCounter) {
            case 0:
            {
                String anoId = IdGenerator.nextId();
                Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
                xslParams.put("anoId", anoId);
                xslParams.put("presentation", "src");

                String libelleLien = "Invoice " + invoiceId;
                // Selects the Invoice by its unique-id attribute for the anomaly's link.
                String path = "@ano:unique-id='" + ID_Invoice_Unique + "'";
     
    
                String message = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
                // Literal replacement of the invoice id placeholder in the control's message.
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
                // ZCPD can only be read from TypeTiers inside AgentChorus, so anoNodeId was set by
                // this invoice's AgentChorus before this point.
                ano.addNode(new Node(anoNodeId));
                anomalies.add(ano);
            }    
            
            default:
                
            }
            // The Invoice buffer is popped here because this branch returns before the common pop
            // below.
            this.chars.pop(); 
            return this.anomalies;
                      
        }
        this.chars.pop();    
        return null;  
		              
    }


    @Override
    public void characters(char[] ch, int start, int length, String xpath) throws SAXException {

        if (!isSecteurEtat) {
            return;
        }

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
        // Precondition: setParameters has run with a map holding a "secteur" entry, since its
        // value is read and compared here.
        isSecteurEtat = hParams.get("secteur").equals("Etat");

    }

	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {
		
	}

	@Override
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {
		
	}

}
