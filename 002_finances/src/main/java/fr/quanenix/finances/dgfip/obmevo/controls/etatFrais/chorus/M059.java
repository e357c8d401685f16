/*
 * Checks, per Invoice, that OrdreMission/Agent/AgentChorus is present and holds text other than
 * whitespace. While an AgentChorus element is open, characters copies all incoming text into a
 * separate buffer. Its close strips newlines, tabs and spaces from that text and marks the element
 * as seen. At each Invoice close the control returns a fresh anomaly list: it holds one anomaly
 * pointing at the Invoice ID node when the element was missing or blank, and is empty otherwise.
 * Other elements return null.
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

public class M059 extends AbstractUnitControl {

	private static final Logger logger = Logger.getLogger( M059.class );
	public static final String CTRL_ID = "CTL-M059";

	private Hashtable<String,Object> hParams;
	Vector<Anomalie> anomalies = null;
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	
	private String ID_Invoice = "";
	/**
	 * Set true only when an AgentChorus element closes and cleared at each Invoice start, so false
	 * at the Invoice close means no AgentChorus appeared in that Invoice.
	 */
	private boolean AgentChorus_exist = false;
	private String ID_Invoice_NodeId = "";
	private String ID_Invoice_Unique = "";
		
	String contenu_AgentChorus = "" ; 
	/**
	 * True between AgentChorus start and end; while it is set, the text of nested elements is also
	 * collected into charsAgentChorus.
	 */
	private boolean INAgentChorus = false;
	
	private static final String MSG_IDInvoice = "#ID_Invoice#";
	private static final String MSG_ERREUR = "#ERREUR#";
	
	/**
	 * Replaced at each AgentChorus start, so with several AgentChorus in one Invoice only the last
	 * one's text is checked.
	 */
	private StringBuffer charsAgentChorus = new StringBuffer();
	
	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	
	
	public static final transient String REQUIRED_PATH = "EtatsFrais/Invoice/UBLExtensions/UBLExtension/ExtensionContent/EtatFraisExtension/OrdreMission/Agent/AgentChorus/" ;

	public static final transient String ID_Invoice_PATH = "EtatsFrais/Invoice/ID/";
	public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";
	
	
	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement( String nsUri, String localName, String name, Attributes atts, String xpath ) throws SAXException{

		if(xpath.equals(ID_Invoice_PATH)){
			// Node the anomaly points at; it is cleared at the Invoice start, which comes before
			// this ID child.
			ID_Invoice_NodeId = atts.getValue( "ano:node-id" );
		}
		
		if(xpath.equals(REQUIRED_PATH)){
			charsAgentChorus = new StringBuffer();
			INAgentChorus = true;
		}

		
		if(xpath.equals(RESET_COUNTER_PATH)){
			AgentChorus_exist = false;
			anomalies = new Vector<Anomalie>();
			
			ID_Invoice = "";
			ID_Invoice_NodeId = "";
			ID_Invoice_Unique = atts.getValue( "ano:unique-id" );
			contenu_AgentChorus = "";
		}
		
		chars.push( new StringBuffer() );
	}

	@Override
	public Vector<Anomalie> endElement( String namesp, String localName, String qName, String xpath ) throws SAXException{
	
		String erreur = "";
		
		if ( xpath.equals(REQUIRED_PATH) ){
			
			// Only newline, tab and space are removed; example: '\n\t  ' becomes empty and
			// triggers the anomaly at the Invoice close, while ' 12 3 ' becomes '123' and passes.
			contenu_AgentChorus = charsAgentChorus.toString().replace("\n", "").replace("\t", "").replace(" ", "");
			INAgentChorus = false;
			
			AgentChorus_exist = true;
		}
		
		else if (xpath.equals( ID_Invoice_PATH )){
			ID_Invoice= chars.peek().toString();
		}
		
		if(xpath.equals(RESET_COUNTER_PATH)){
					
			// Either condition is enough: a missing element leaves contenu_AgentChorus empty too,
			// and a present but blank one leaves the flag true with empty content.
			if(contenu_AgentChorus.equals("") || !AgentChorus_exist){
			
				erreur = ".../UBLExtension/ExtentionContent/EtatFraisExtension/OrdreMission/Agent/AgentChorus obligatoire";
				
				String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent() ;
				
				msg = msg.replace(MSG_IDInvoice, ID_Invoice);
				msg = msg.replaceAll(MSG_ERREUR, erreur);
				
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
				
				// Attached to the Invoice ID element, whose node-id was captured at its start; if
				// no ID appeared in this Invoice, the empty value set at the Invoice start is
				// used.
				ano.addNode(new Node(ID_Invoice_NodeId));
				
				anomalies.add(ano);
			}
			
			chars.pop();
			
			// Returned even when no anomaly was added, so every Invoice close yields a non-null
			// list.
			return anomalies;
			
		}
		else {
				chars.pop();
		}
		
		return null;
		
		
	}

	@Override
	public void characters( char[] ch, int start, int length, String xpath ) throws SAXException {
		chars.peek().append(ch, start, length);
		if(INAgentChorus)
			charsAgentChorus.append(new String( ch, start, length ));
	}

	@Override
	public void ignorableWhitespace( char[] ch, int start, int length, String xpath ) throws SAXException {
	}
	
	@Override
	public void processingInstruction( String target, String data, String xpath ) throws SAXException {
		// RAS
	}

	@Override
	public void skippedEntity( String name, String xpath ) throws SAXException {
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
		logger.info( "In CTL-M059" );
	}

	/**
	 *	PREFIX MAPPING NON TRAITES
	 */
	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath)
			throws SAXException {
		// RAS
	}

	@Override
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {
		//RAS
	}
}
