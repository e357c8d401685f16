/*
 * Checks that every EtatsFrais/Invoice/ID value is unique across the whole document, as a
 * SAX-driven control. startElement and endElement keep a stack of text buffers, so the top buffer
 * holds the current element's text. Each closing ID records its value and its ano:node-id, and a
 * value seen a second time goes into a separate error list. When the root EtatsFrais element
 * closes, one anomaly is built per duplicated value, listing every node that carried it. The
 * accumulated anomalies are returned only at that root close; every other endElement returns null.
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

public class M030 extends AbstractUnitControl {

	private static final Logger logger = Logger.getLogger( M030.class );
	public static final String CTRL_ID = "CTL-M030";

	private Hashtable<String,Object> hParams;
	/**
	 * Filled only at the root close and never cleared, so the returned Vector holds every anomaly
	 * this instance has produced.
	 */
	Vector<Anomalie> anomalies = new Vector<Anomalie>();

	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	
	private String ID_Invoice = "";
	private String ID_Invoice_Unique = "";
	private String ID_Invoice_NodeId = "";
	/**
	 * Every distinct ID seen so far, in document order; a value lands in ID_Invoice_values_erreur
	 * at most once, however many times it repeats.
	 */
	private Vector<String> ID_Invoice_values = new Vector<String>();
	private Vector<String> ID_Invoice_values_erreur = new Vector<String>();
	
	/**
	 * Maps each ID value to the node-ids of all ID elements carrying it, first occurrence
	 * included, so a duplicate anomaly can point at every copy.
	 */
	private Hashtable<String, Vector<String>> all_NodeId = new Hashtable<String, Vector<String>>();
	
	private static final String MSG_IDInvoice = "#ID_Invoice#";
	private static final String MSG_ERREUR = "#ERREUR#";
	
	public static final transient String Invoice_PATH = "EtatsFrais/Invoice/";
	public static final transient String ID_Invoice_PATH = "EtatsFrais/Invoice/ID/";
	public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/";
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts, String xpath) throws SAXException {
		
		if(xpath.equals(Invoice_PATH)){
			ID_Invoice = "";
			ID_Invoice_NodeId = "";
			// Overwritten at each Invoice start; the anomaly path built at the root close uses
			// whatever this field holds at that moment.
			ID_Invoice_Unique = atts.getValue( "ano:unique-id" );
		}
		
		if(xpath.equals(ID_Invoice_PATH)){
			ID_Invoice_NodeId = atts.getValue( "ano:node-id" );
		}

		// Pushed for every element and matched by exactly one pop in endElement, so the top always
		// collects the text of the innermost open element.
		chars.push( new StringBuffer() );
	}

	public Vector<Anomalie> endElement(String uri, String localName,
			String qName, String xpath) throws SAXException {
		
		if(xpath.equals(ID_Invoice_PATH)){
			
			ID_Invoice = chars.peek().toString();
			
			if(all_NodeId.containsKey(ID_Invoice)){
				all_NodeId.get(ID_Invoice).add(ID_Invoice_NodeId);
			}
			
			else {
				Vector<String> temp = new Vector<String>();
				temp.add(ID_Invoice_NodeId);
				all_NodeId.put(ID_Invoice, temp);
			}
			
			// Example: IDs A, B, A give values [A, B], errors [A] and A mapped to both of its
			// node-ids, so one anomaly with two nodes is produced.
			if(ID_Invoice_values != null && ID_Invoice_values.contains(ID_Invoice)){ 
				if(!ID_Invoice_values_erreur.contains(ID_Invoice))
					ID_Invoice_values_erreur.add(ID_Invoice);
			}
			
			else {
				ID_Invoice_values.add(ID_Invoice);
			}
			
		}

		
		if (xpath.equals(RETURN_ANOMALIES_PATH)) {
			
		    if(ID_Invoice_values_erreur != null)
		    {
		    	for(int i = 0; i < ID_Invoice_values_erreur.size() ; i++)
		    	{
		    		ID_Invoice = ID_Invoice_values_erreur.get(i);
		    		
					String erreur = "L'element EtatsFrais/Invoice/ID/ doit être unique ";
		    		
		    		
				    // The control's message template has #ID_Invoice# and #ERREUR# replaced by the
				    // duplicated value and the fixed error text.
				    String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent() ;				    
				    msg = msg.replaceAll (MSG_IDInvoice, Matcher.quoteReplacement(ID_Invoice));
				    msg = msg.replaceAll (MSG_ERREUR, erreur);
				    
				    String path = "@ano:unique-id='"+ID_Invoice_Unique+"'";
				    	    
				    String anoId = IdGenerator.nextId();
					String libelleLien = "Invoice "+ID_Invoice;
					Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
					xslParams.put("anoId", anoId);
					xslParams.put("presentation", "src");
		    	    
					Anomalie ano = new Anomalie ( anoId, 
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
							xslParams );
					
					
					// Always true here, since every value in the error list was first recorded in
					// all_NodeId at the same ID close.
					if(all_NodeId.containsKey(ID_Invoice)){
						Vector<String> nodes = all_NodeId.get(ID_Invoice);
						for(int j = 0; j < nodes.size(); j++){
							ano.addNode(new Node(nodes.get(j)));
						}
					}
					
					anomalies.add(ano);
		    	}
		    }
			
			chars.pop();
			
			return anomalies;
		}

		else {
				chars.pop();
		}
		
		return null;
	}

	@Override
	public void endDocument() throws SAXException {
	}

	//	Characters
	@Override
	public void characters(char[] ch, int start, int length,String xpath) throws SAXException {
			chars.peek().append( ch, start, length );
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length,
			String xpath) throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data,
			String xpath) throws SAXException {
		// RAS
	}

	@Override
	public void skippedEntity(String name, String xpath)
			throws SAXException {
	}

	@Override
	public void setParameters(Hashtable<String, Object> params) {
		hParams = params;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		// RAS
	}

	@Override
	public void startDocument() throws SAXException {
		logger.info( "In CTL-M030" );
	}

	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath)
			throws SAXException {
		// RAS
	}

	@Override
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {
		// RAS
	}
}
