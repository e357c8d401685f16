/*
 * Checks, per Invoice, that each Valideur/PartyIdentification/ID text is between 1 and 12
 * characters long. A stack of text buffers tracks the current element's text, and the Invoice
 * start clears the per-invoice state. Each failing ID adds its ano:node-id, and the Invoice ID
 * value is captured for the message. When the Invoice closes with at least one failure, a single
 * anomaly listing all failing nodes is returned. Every other endElement returns null, including an
 * Invoice close with no failure.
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

public class M033 extends AbstractUnitControl {

	private static final Logger logger = Logger.getLogger( M033.class );
	public static final String CTRL_ID = "CTL-M033";

	private Hashtable<String,Object> hParams;
	/**
	 * Null until the first Invoice starts; a fresh Vector is created at each Invoice start, so a
	 * returned list never carries anomalies from an earlier invoice.
	 */
	Vector<Anomalie> anomalies = null;
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	private String ID_Invoice = "";
	/**
	 * Cleared at each UBLExtension start, then set from the ano:node-id of the PartyIdentification
	 * ID.
	 */
	private String ID_PartyIdentification_NodeId = "";

	private Vector<String> vecteur_nodeId = new Vector<String>();
	/**
	 * Set once any ID in the current Invoice fails the length rule; reset only at the next Invoice
	 * start.
	 */
	boolean anomalie = false;
	private String ID_Invoice_Unique = "";
	
	private static final String MSG_IDInvoice = "#ID_Invoice#";
	private static final String MSG_ERREUR = "#ERREUR#";
	
	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";

	
	public static final transient String REQUIRED_PATH = "EtatsFrais/Invoice/UBLExtensions/UBLExtension/ExtensionContent/EtatFraisExtension/EtatFrais/Valideur/PartyIdentification/ID/";
	public static final transient String UBLExtension_PATH = "EtatsFrais/Invoice/UBLExtensions/UBLExtension/";
	public static final transient String ID_Invoice_PATH = "EtatsFrais/Invoice/ID/";
	/**
	 * Same path as RESET_COUNTER_PATH: the Invoice element both resets the state on start and
	 * reports on end.
	 */
	public static final transient String RETURN_ANOMALIES_PATH = "EtatsFrais/Invoice/";
	
	
	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement( String nsUri, String localName, String name, Attributes atts, String xpath ) throws SAXException{
		
	if(xpath.equals(UBLExtension_PATH)){
		ID_PartyIdentification_NodeId ="";
	}
			
		if(xpath.equals(REQUIRED_PATH)){
			ID_PartyIdentification_NodeId =  atts.getValue( "ano:node-id" );
		}
		
		if(xpath.equals(RESET_COUNTER_PATH)){
			anomalies = new Vector<Anomalie>();
			ID_Invoice = "";
			anomalie = false;
			vecteur_nodeId.clear();
			ID_Invoice_Unique = atts.getValue( "ano:unique-id" );
		}
		
		chars.push( new StringBuffer() );
	}

	@Override
	public Vector<Anomalie> endElement( String namesp, String localName, String qName, String xpath ) throws SAXException{
	
		String erreur = "";

		if ( xpath.equals( REQUIRED_PATH ) ){
			
			// Length is taken on the raw text, whitespace included; example: 15 characters or
			// empty text fail, while 'ABC' (3) passes.
			if(chars.peek().toString().length() > 12 || chars.peek().toString().length() == 0){
				anomalie = true;
				vecteur_nodeId.add(ID_PartyIdentification_NodeId);
			}
		}

		if ( xpath.equals( ID_Invoice_PATH ) ){
			
			// Captured whenever Invoice/ID closes and read only at the Invoice close, after every
			// child element has ended.
			ID_Invoice= chars.peek().toString();

		}
		
		if(anomalie && xpath.equals(RESET_COUNTER_PATH)){
			
			erreur = "Longueur du texte de l'élément   .../EtatFrais/Valideur/PartyIdentification/ID doit etre de 12 car. maxi.";
			
			String msg = getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent() ;
			
			msg = msg.replaceAll(MSG_IDInvoice, Matcher.quoteReplacement(ID_Invoice));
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
			
			// One node per failing ID, in document order, so an Invoice with two bad IDs yields
			// one anomaly with two nodes.
			for(int i = 0; i < vecteur_nodeId.size(); i++){
				ano.addNode(new Node(vecteur_nodeId.get(i)));
			}
			
			anomalies.add(ano);
			
						
			// The pop happens on both branches, so the stack stays balanced with the push in
			// startElement.
			chars.pop();	
			
			return anomalies;
		}
			
		else {
				chars.pop();
				
		}
		return null;
	}
	
	private void Println(String partyIdentification) {
	}

	@Override
	public void characters( char[] ch, int start, int length, String xpath ) throws SAXException {
		chars.peek().append(ch, start, length);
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
		logger.info( "In CTL-M033" );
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
