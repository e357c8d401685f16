/*
 * Reports anomaly CTL-M033 for an EtatsFrais/Invoice when any Valideur/PartyIdentification/ID text
 * inside its UBL extension is empty or longer than 12 characters. When an Invoice opens,
 * startElement resets the per-invoice state, and it records the node-id of each such ID as it
 * opens. endElement tests each ID's text as it closes, collects the node-ids of failing ones, and
 * captures the invoice ID. When the Invoice closes with at least one failure, one anomaly listing
 * every failing node is returned; otherwise null is returned. characters feeds the buffer of the
 * innermost open element.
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

	private static final Logger logger = Logger.getLogger(M033.class);
	public static final String CTRL_ID = "CTL-M033";

	private Hashtable<String, Object> hParams;
	Vector<Anomalie> anomalies = null;
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	private String ID_Invoice = "";
	private String ID_PartyIdentification_NodeId = "";
	/**
	 * Node-ids of every failing ID in the current Invoice. It is cleared only when an Invoice
	 * opens, so a single anomaly carries all of that invoice's failures.
	 */
	private Vector<String> vecteur_nodeId = new Vector<String>();
	/**
	 * True once any ID in the current Invoice fails. It decides whether the Invoice end produces
	 * an anomaly.
	 */
	boolean anomalie = false;
	
	private String ID_Invoice_Unique = "";
	/**
	 * Read only when anomalie is true, and each failure that sets anomalie also sets this field.
	 * It therefore holds the last failing text of the current invoice.
	 */
	private String ID_PartyIdentification = "";
	
	private static final String MSG_ID_PartyIdentification = "#ID_PartyIdentification#";
	private static final String MSG_ERREUR = "#ERREUR#";
	
	public static final transient String RESET_COUNTER_PATH = "EtatsFrais/Invoice/";
	public static final transient String REQUIRED_PATH = "EtatsFrais/Invoice/UBLExtensions/UBLExtension/ExtensionContent/EtatFraisExtension/EtatFrais/Valideur/PartyIdentification/ID/";
	public static final transient String UBLExtension_PATH = "EtatsFrais/Invoice/UBLExtensions/UBLExtension/";
	public static final transient String ID_Invoice_PATH = "EtatsFrais/Invoice/ID/";
	public static final transient String RETURN_ANOMALIES_PATH = RESET_COUNTER_PATH ;


	public void endDocument() throws SAXException {
		
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts, String xpath) throws SAXException {

		
		if (xpath.equals(UBLExtension_PATH)) {

			// Cleared when an extension opens, so a node-id from an earlier extension is not
			// reused.
			ID_PartyIdentification_NodeId = "";
		}
		
		
		if (xpath.equals(REQUIRED_PATH)) {
			ID_PartyIdentification_NodeId = atts.getValue("ano:node-id");	
		}
		
	    if (xpath.equals(RESET_COUNTER_PATH)) {
	    	 anomalies = new Vector<Anomalie>();
	    	 ID_Invoice = "";
	    	 anomalie = false; 
	    	 vecteur_nodeId.clear();
	    	 ID_Invoice_Unique = atts.getValue("ano:unique-id");
	    }
		chars.push(new StringBuffer());
	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName,
			String qName, String xpath) throws SAXException {

		// Declaration des variables pour appels aux Anomalies
		String erreur = "";
		String msg = "";
		String path = "";
		String anoId = "";
		String libelleLien = "";
		Hashtable<String, Object> xslParams;
		Anomalie ano;

		
		
		if (xpath.equals(REQUIRED_PATH)) {
			// Length counts raw, untrimmed characters: 12 passes, 13 fails, and an ID element with
			// no text (length 0) fails. An absent ID element is never tested.
			if (chars.peek().toString().length()>12 || chars.peek().toString().length()==0) {
				anomalie = true;
				vecteur_nodeId.add(ID_PartyIdentification_NodeId);
				ID_PartyIdentification = chars.peek().toString();
			}
		}

		 else if (xpath.equals(ID_Invoice_PATH)) {

			ID_Invoice = chars.peek().toString();
				
		}
		
		// Without any failure, the Invoice end skips this block and returns null rather than an
		// empty list.
		if (anomalie && xpath.equals(RESET_COUNTER_PATH)) {
	    			
	 		erreur = "Longueur du texte de l'élément   .../EtatFrais/Valideur/PartyIdentification/ID doit etre de 12 car. maxi.";
	    			// recherche le message
	    			msg	= getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
	  
	    			// Remplacement du marqueur ID_PartyIdentification par l'identifiant du valideur
	    			msg	= msg.replaceAll(MSG_ID_PartyIdentification, Matcher.quoteReplacement(ID_PartyIdentification));
	    	
	    			
	    	 
	    			
	    			// The fixed error text holds no $ or \, so it is inserted unquoted.
	    			msg	= msg.replaceAll(MSG_ERREUR, erreur);
	    			
	    			// Genere le xpath qui servira a afficher l anomalie avec l id de la facture comme critères
	    			path = "@ano:unique-id='"+ ID_Invoice_Unique+"'";
	    	
	    			anoId = IdGenerator.nextId();
	    			libelleLien = "Invoice " + ID_Invoice;
	    			xslParams = new Hashtable();
	    			xslParams.put("anoId", anoId);
	    			xslParams.put("presentation", "src");
	    			
	    			ano = new Anomalie(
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
	    			xslParams);

	    			
	    			
			    	/*
			    	 * Attribue aux anomalies les nodeId du/des  
			    	 * elements 'Valideur/PartyIdentification/ID' incorrects
			    	 */
			    	
			    	for (int i = 0; i < vecteur_nodeId.size(); i++) {
			    		// One node per failing ID, in document order: two failing IDs give one
			    		// anomaly with two nodes.
			    		ano.addNode(new Node(vecteur_nodeId.get(i)));					    		
					}

			    	
					anomalies.add(ano);
					
					// The buffer is popped before returning so the stack stays balanced with
					// startElement's push.
					chars.pop();
	    	      return anomalies;           
	    	    }
	    		chars.pop();
	    	return null;
	    	}


	private void Println(String partyIdentification) {
		
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath)
			throws SAXException {
		chars.peek().append(ch, start, length);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length,
			String xpath) throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data, String xpath)
			throws SAXException {
	}

	@Override
	public void skippedEntity(String name, String xpath) throws SAXException {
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
		
		logger.info("In " + CTRL_ID);
	}

	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath)
			throws SAXException {
	}

	@Override
	public void endPrefixMapping(String prefix, String xpath)
			throws SAXException {
	}

}
