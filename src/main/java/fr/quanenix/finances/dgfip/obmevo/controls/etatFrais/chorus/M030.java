/*
 * Flags each EtatsFrais Invoice whose ID text repeats the ID of an earlier Invoice in the same
 * parse. When an Invoice opens, startElement resets the per-invoice fields and records the
 * unique-id attribute, and it takes the node-id from the ID element. Each element pushes its own
 * text buffer, which characters fills and endElement reads and pops. When the ID closes, its text
 * becomes ID_Invoice; when the Invoice closes, that ID is tested against treeIdinvoice and then
 * added to it.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.etatFrais.chorus;

import fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl;
import fr.quanenix.finances.cp.obmevo.controls.Anomalie;
import fr.quanenix.finances.cp.obmevo.controls.IdGenerator;
import fr.quanenix.finances.cp.obmevo.controls.Node;

import java.util.Hashtable;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class M030 extends AbstractUnitControl
{
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(M030.class);
    public static final String CTRL_ID ="CTL-M030";

    private Hashtable<String,Object> hParams;
    /**
     * A single list reused for every invoice: endElement returns this same object and startElement
     * clears it when the next Invoice opens, so its content lasts only until then.
     */
    Vector<Anomalie> anomalies= new Vector<Anomalie>();  
 	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
    private String ID_Invoice="";
    private String Invoice_Unique="";
    private String ID_Invoice_Unique="";
    private String ID_Invoice_NodeId="";
    private Vector<String> ID_Invoice_values= new Vector<String>();  
    private Vector<String> ID_Invoice_values_erreur= new Vector<String>();  
    private Hashtable<String,Vector<String>> all_NodeId= new Hashtable<String,Vector<String>>(); 
    private Hashtable<String,Vector<String>> all_ID_Invoice_Unique= new Hashtable<String,Vector<String>>();  
    /**
     * IDs of the invoices already closed; it is never cleared here, so it covers every invoice
     * this instance reads.
     */
    private TreeSet<String> treeIdinvoice = new TreeSet<String>();

 	private static final String MSG_IDInvoice = "#ID_Invoice#";
 	private static final String MSG_ERREUR = "#ERREUR#";

    public static final transient String Invoice_PATH = "EtatsFrais/Invoice/";
    public static final transient String ID_Invoice_PATH = "EtatsFrais/Invoice/ID/";
    private static final String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {      

         if(xpath.equals(Invoice_PATH)){
  
        	// Reset so that an Invoice without an ID element is checked under the empty string;
        	// two such invoices therefore count as duplicates.
        	ID_Invoice="";
            ID_Invoice_NodeId= "";
        	ID_Invoice_Unique = atts.getValue("ano:unique-id");
        	anomalies.clear();
        }
        if(xpath.equals(ID_Invoice_PATH)){
        	ID_Invoice_NodeId = atts.getValue("ano:node-id") ;
        }
        chars.push(new StringBuffer());
    }

    @Override
    public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
        
        if(xpath.equals(ID_Invoice_PATH)) {  
        	ID_Invoice = chars.peek().toString();

        	if(all_NodeId.containsKey(ID_Invoice))  		{ all_NodeId.get(ID_Invoice).add(ID_Invoice_NodeId); }
			else {
				Vector<String> temp = new Vector<String>();
				temp.add(ID_Invoice_NodeId);
				all_NodeId.put(ID_Invoice, temp);
			}

        	if(all_ID_Invoice_Unique.containsKey(ID_Invoice))  		{ all_ID_Invoice_Unique.get(ID_Invoice).add(ID_Invoice_Unique); }
			else {
				Vector<String> temp = new Vector<String>();
				temp.add(ID_Invoice_Unique);
				all_ID_Invoice_Unique.put(ID_Invoice, temp);
			}
			
			if (ID_Invoice_values != null && ID_Invoice_values.contains(ID_Invoice))
			{
				if (!ID_Invoice_values_erreur.contains(ID_Invoice))
				{
					ID_Invoice_values_erreur.add(ID_Invoice);
				}
			}
			else
			{
				ID_Invoice_values.add(ID_Invoice);
			}
        }
    	if(xpath.equals(RETURN_ANOMALIES_PATH)){
    		// Example: invoices with IDs A, B, A, A give no anomaly for the first two and one
    		// anomaly each for the third and the fourth.
    		if (treeIdinvoice.contains(ID_Invoice) ) {
	    		   	String erreur = "L'element EtatsFrais/Invoice/ID/ doit être unique ";
	
	    		    			String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
	    		    			// replaceAll reads $ and \ in a replacement as group references
	    		    			// and escapes, so quoteReplacement keeps the ID literal; the fixed
	    		    			// erreur text contains neither character.
	    		    			msg = msg.replaceAll(MSG_IDInvoice, Matcher.quoteReplacement(ID_Invoice));
	    		    			msg = msg.replaceAll(MSG_ERREUR, erreur);
	    		    			// The anomaly finds the repeated invoice by its ano:unique-id
	    		    			// attribute and marks its ID element through its node-id.
	    		    			String path = "@ano:unique-id='"+ID_Invoice_Unique+"'";

	    		    			String anoId = IdGenerator.nextId();
	    		    			String libelleLien = "Invoice "+ID_Invoice;

	    		    			Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
	    		    			xslParams.put("anoId", anoId);
	    		    			xslParams.put("presentation", "src");

	    		    			Anomalie ano = new Anomalie(anoId, 
	    		    						getDocumentModel().getControlById(CTRL_ID),
	    		    						getDocumentModel().getDocumentId(), 
	    		    						"EtatFrais", 
	    		    						"invoice", 
	    		    						ID_Invoice, 
	    		    						localName, 
	    		    						libelleLien, msg,
	    		    						getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(), 
	    		    						getDocumentModel().getControlById(CTRL_ID).getSeverity(), 
	    		    						path,
	    		    						xslParams);
	    		    					ano.addNode(new Node(ID_Invoice_NodeId));
	    		    			anomalies.add(ano);
    		}
    		// Added after the test, so an invoice is compared only with earlier ones and never
    		// with itself.
    		treeIdinvoice.add(ID_Invoice);
    		// Popped before the early return, since the common pop below is skipped.
    		chars.pop();
    		return anomalies;
    	}
    	// Elements other than Invoice pop their buffer and return null.
    	chars.pop();
        return null;
    }

    @Override
    public void endDocument() throws SAXException {}

    @Override
    public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
            chars.peek().append(ch,start,length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {}

    @Override
    public void processingInstruction(String target, String data, String xpath) throws SAXException {}

    @Override
    public void skippedEntity(String name, String xpath) throws SAXException {}

    @Override
    public void setParameters(Hashtable<String, Object> params) {
            // Parameters are only stored; no parameter turns this check off.
            this.hParams=params;
    }

    @Override
    public void setDocumentLocator(Locator locator) {}

    @Override
    public void startDocument() throws SAXException {
    	logger.info("In "+CTRL_ID);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {}

    @Override
    public void endPrefixMapping(String prefix, String xpath) throws SAXException {}
}
