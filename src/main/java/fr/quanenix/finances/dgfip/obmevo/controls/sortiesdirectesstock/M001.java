/*
 * Reports each unknown line found inside an SDS element as an anomaly, and returns the anomalies
 * of one SDS together when that SDS closes. startElement pushes one text buffer per open element
 * and resets state at SDS, ENTETE and the outer LIGNE_INCONNUE. characters fills the top buffer.
 * endElement reads ID_AE and the inner LIGNE_INCONNUE text, builds the anomaly, and pops exactly
 * once on each branch. The calls must follow document order, because each element needs its start
 * push before its text or its end.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.sortiesdirectesstock;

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

public class M001 extends AbstractUnitControl {
	
	private static final Logger logger = Logger.getLogger(M001.class);

	public static final transient String CTRL_ID = "CTL-M001";
	
	private Hashtable<String, Object> hParams;

	/**
	 * The same Vector is returned at each SDS end and is cleared when the next SDS starts, so the
	 * caller must use it before then.
	 */
	Vector<Anomalie> anomalies = new Vector<Anomalie>();
	
	private static final String MSG_COMPTEUR = "#NOMBRE_SDS#";
	private static final String MSG_ENTETE_ISDSE = "#ENTETE_ISDSE#";
	private static final String MSG_ENTETE_TYPE_ENR = "#LIGNE_INCONNUE#";
	private static final String MSG_ERREUR = "#ERREUR#";	
	
	private String LIGNE_INCONNUE = "";
	private String LIGNE_INCONNUE_NodeId  = "";
	private String entete_ISDSE = "";
	
	private String ID_SDS_Unique  = "";
	private String generatedId = "";
	
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	/**
	 * Counts SDS elements from 1 over the control's lifetime and is never reset, so the third SDS
	 * of the file reports 3.
	 */
	private int compteur = 0;

	private String numLigneTexte = "";
	private String TYPE_ENR = "";		
	
	// chemin d'accès aux balises
	private static final String CHEMIN_SDS      = "/SDS/";
	/**
	 * Paths start and end with '/', so the endsWith tests match whole element names only.
	 */
	private static final String CHEMIN_ENTETE   = "/ENTETE/";
	private static final String CHEMIN_ENTETE_ISDSE   = "/ENTETE/ID_AE/";
	/**
	 * The inner path does not end with CHEMIN_LIGNE_INCONNUE, so opening the inner element keeps
	 * the node id taken from the outer one.
	 */
	private static final String CHEMIN_LIGNE_INCONNUE_CONTENUE    = "/SDS/LIGNE_INCONNUE/LIGNE_INCONNUE/";
	private static final String CHEMIN_LIGNE_INCONNUE    = "/SDS/LIGNE_INCONNUE/";
	
	private static final String RETURN_ANOMALIES_PATH   = "/SDS/";
			
	public void startDocument() throws SAXException {
		logger.info("In CTL-M001");
	}

	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) {

		//Initialisation d'un SDS
		if(xpath.endsWith(CHEMIN_SDS)){
			anomalies.clear();
			generatedId = atts.getValue("added:generated-id");
			ID_SDS_Unique = atts.getValue("ano:unique-id");
			compteur++;
		}
		
		//Initialisation d'un ENTETE
		if(xpath.endsWith(CHEMIN_ENTETE)){
			// Reset so that an ENTETE without ID_AE does not carry the previous SDS's identifier
			// into the anomaly.
			entete_ISDSE ="";
			// Memo N° de ligne du txte si existant
			if (atts.getValue("txt2xml:LineTxt")!=null){
				numLigneTexte = atts.getValue("txt2xml:LineTxt");
			} else {
				numLigneTexte = "";
			}
		}		
		
		//Initialisation de la LIGNE_INCONNUE
		if(xpath.endsWith(CHEMIN_LIGNE_INCONNUE)){
			// The anomaly points to this outer element's node rather than to the inner text
			// element.
			LIGNE_INCONNUE_NodeId = atts.getValue("ano:node-id");
			LIGNE_INCONNUE ="";
		}			
		// Every branch of endElement pops this buffer once, so nested text never mixes into the
		// parent's value.
		chars.push(new StringBuffer());
		
	}

	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
		String path, anoId, msg;
		Hashtable<String, Object> xslParams;
		String erreur = "";

		//STOCKE LA VALEUR de ID_AE - ENTETE
		if(xpath.endsWith(CHEMIN_ENTETE_ISDSE)){
			// Must be read before the pop at the end of this method.
			entete_ISDSE = chars.peek().toString();
		} 	
		
		//STOCKE LA VALEUR de LIGNE_INCONNUE 
		if(xpath.endsWith(CHEMIN_LIGNE_INCONNUE_CONTENUE)){
			LIGNE_INCONNUE = chars.peek().toString();

			//Récupére le 1er caractére du champ LIGNE_INCONNUE,
			TYPE_ENR = LIGNE_INCONNUE.length() > 0 ? LIGNE_INCONNUE.substring(0, 1) : "";
			
			//CREATION ANOMALIE ****************************************
			msg = (numLigneTexte.length() > 0) ? "Ligne n°"+numLigneTexte+" : " : "";
			msg += this.getDocumentModel().getControlById("CTL-M001").getMessage().getHtmlContent();
			// replaceAll reads the marker as a regex, but it holds no metacharacters, so it
			// matches literally.
			msg = msg.replaceAll(MSG_COMPTEUR, String.valueOf(compteur));	
			msg = msg.replace(MSG_ENTETE_TYPE_ENR, TYPE_ENR);					
			// If the SDS had no unique-id attribute, the predicate reads 'null'.
			path = "@ano:unique-id='" + ID_SDS_Unique + "'";
			anoId = IdGenerator.nextId();
			String libelleLien = "Entete " + entete_ISDSE; 
			xslParams = new Hashtable<String, Object>();
			xslParams.put("anoId", anoId);
			xslParams.put("presentation", "src");
			Anomalie ano = new Anomalie(
					anoId,
					this.getDocumentModel().getControlById("CTL-M001").getId(), 
					this.getDocumentModel().getControlById("CTL-M001").getLibelle(), 
					this.getDocumentModel().getDocumentId(),
					"FEN0071A", "SDS", entete_ISDSE, localName, 
					libelleLien, msg, 
					this.getDocumentModel().getControlById("CTL-M001").getRegle().getHtmlContent(), 
					this.getDocumentModel().getControlById("CTL-M001").getSeverity(), 
					path,
					xslParams
			);

			ano.addNode( new Node(LIGNE_INCONNUE_NodeId));
			
			anomalies.add(ano);
			//FIN CREATION ANOMALIE ****************************************  

			//On dépile le sommet de la pile
			chars.pop();			
			// The early return skips the final pop, so the pop comes first; returning null keeps
			// the anomaly until the SDS closes.
			return null;
		}		
		
		//RENVOIE DES ANOMALIES EN FIN DE SDS ---------------
		if (xpath.endsWith(RETURN_ANOMALIES_PATH)) {
			chars.pop();
			return anomalies;
		} else {
			chars.pop();
			return null;
		}
	}

	public void endDocument() throws SAXException {
		// Nothing to do.
	}

	public void characters(char[] ch, int start, int length, String xpath){
		// SAX may deliver one text node in several chunks; the text is not trimmed, so whitespace
		// alone counts as a value.
		chars.peek().append(ch, start, length);
	}

	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) {
		// Nothing to do.
	}

	public void startPrefixMapping(String prefix, String uri, String xpath) {
		// Nothing to do.
	}

	public void endPrefixMapping(String prefix, String xpath) {
		// Nothing to do.
	}

	public void processingInstruction(String target, String data, String xpath) {
		// Nothing to do.
	}

	public void skippedEntity(String name, String xpath) {
		// Nothing to do.
	}


	@Override
	public void setParameters(Hashtable<String, Object> params) {
		hParams = params;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		// Nothing to do.
	}
}
