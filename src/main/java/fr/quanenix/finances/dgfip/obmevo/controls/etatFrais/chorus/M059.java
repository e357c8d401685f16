/*
 * Raises one anomaly per Invoice that has no AgentChorus element under UBLExtensions/.../Agent, or
 * whose AgentChorus contains only whitespace. Text is gathered in two ways. The per-element buffer
 * stack gives the direct text of Invoice/ID. A separate buffer, switched on between the
 * AgentChorus start and end, collects every character inside AgentChorus, including those of its
 * child elements. The Invoice start resets the state, the AgentChorus end records what was found,
 * and the Invoice end decides and returns the list, which is empty when the check passes; every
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

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class M059  extends AbstractUnitControl {
 
    private static final Logger logger = Logger.getLogger(M059.class);

    public static final String CTRL_ID = "CTL-M059";
    private Hashtable<String, Object> hParams;
    
    /**
     * Replaced at each Invoice start; holds at most one anomaly, added at the Invoice end.
     */
    Vector<Anomalie> anomalies = null;
    private Stack<StringBuffer> chars = new Stack<StringBuffer>();
    private String ID_Invoice = "";
    /**
     * Becomes true when an AgentChorus element closes within the current invoice.
     */
    private boolean AgentChorus_exist = false;
    /**
     * Node id of Invoice/ID; the anomaly points at it, since a missing AgentChorus has no node of
     * its own.
     */
    private String ID_Invoice_NodeId="";
    //identifiant unique de l'Invoice
    private String ID_Invoice_Unique="";

    /**
     * AgentChorus text with newlines, tabs and spaces removed; an empty string means blank or
     * absent.
     */
    String contenu_AgentChorus="";
    /**
     * True only between the AgentChorus start and end, so text of nested children such as
     * IdChorusTiers is captured too.
     */
    private boolean INAgentChorus = false;

    private static final String MSG_IDInvoice = "#ID_Invoice#";
    private static final String MSG_ERREUR = "#ERREUR#";
    
    //texte cumule du contenu de AgentChorus
    private StringBuffer charsAgentChorus = new StringBuffer();

    
    public static final transient String  RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
    public static final transient String  REQUIRED_PATH = "EtatsFrais/Invoice/UBLExtensions/UBLExtension/ExtensionContent/EtatFraisExtension/OrdreMission/Agent/AgentChorus/";
    public static final transient String  ID_Invoice_PATH = "EtatsFrais/Invoice/ID/";
    public static final transient String  RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";

    @Override
    public void endDocument() throws SAXException 
    {
        
    }

    @Override
    public void startElement(String uri, String localName, String qName,Attributes atts, String xpath) throws SAXException {

        if(xpath.equals(ID_Invoice_PATH))
        {
            ID_Invoice_NodeId=atts.getValue("ano:node-id");
        }

        if (xpath.equals(REQUIRED_PATH)) {
            // A fresh buffer per AgentChorus, so a second AgentChorus in the same invoice replaces
            // the first one's text.
            charsAgentChorus = new StringBuffer();
            INAgentChorus=true;
        }
        if (xpath.equals(RETURN_ANOMALIES_PATH)) 
        {
            
            AgentChorus_exist=false;
            anomalies = new Vector<Anomalie>();
            ID_Invoice = "";
            ID_Invoice_NodeId = "";

            // Used to build the anomaly's link path back to this Invoice.
            ID_Invoice_Unique = atts.getValue("ano:unique-id");
            // Cleared so an invoice without AgentChorus is judged on an empty string and not on
            // the previous invoice's content.
            contenu_AgentChorus="";
        }
        chars.push(new StringBuffer());   
    }


    @Override
    public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
    String erreur="";
    if (xpath.equals(REQUIRED_PATH)){
        // Only \n, \t and spaces are stripped: "\n\t 12 34 \n" becomes "1234", which passes, while
        // "\n\t \n" becomes "" and fails.
        contenu_AgentChorus=charsAgentChorus.toString().replace("\n", "").replace("\t", "").replace(" ", "");
        INAgentChorus=false;
        AgentChorus_exist=true;
    }else if(xpath.equals(ID_Invoice_PATH))
    {
        ID_Invoice=chars.peek().toString();
    }
    if (xpath.equals(RETURN_ANOMALIES_PATH))
    {    
        // Either condition alone raises the anomaly: element absent, or present with only
        // whitespace.
        if(contenu_AgentChorus.equals("") || !AgentChorus_exist)
        {
            erreur="ne contient pas l'élément.../UBLExtension/ExtentionContent/EtatFraisExtension/OrdreMission/Agent/AgentChorus";
            String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
            // replace treats the ID literally, whereas replaceAll is used for the fixed error
            // text.
            msg = msg.replace(MSG_IDInvoice, ID_Invoice);
            msg = msg.replaceAll(MSG_ERREUR, erreur);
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
            // Empty when the invoice had no Invoice/ID start, since that id is cleared at the
            // Invoice start.
            ano.addNode(new Node(ID_Invoice_NodeId));
            anomalies.add(ano);
        }
        chars.pop();
        // The list is returned at every Invoice end, empty when AgentChorus has content.
        return anomalies;      
        }
        chars.pop();  
        return null;                
    }


    @Override
    public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
        chars.peek().append(ch, start, length);
        if(INAgentChorus)
        {
            // Each chunk goes both to the innermost buffer and, inside AgentChorus, to the
            // cumulative buffer.
            charsAgentChorus.append(new String(ch, start, length));
        }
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
        logger.info("In CTL-M059");

	}

	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {
		
	}

	@Override
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {
		
	}
    
    
}
