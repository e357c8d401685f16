/*
 * Checks each POSTE of an SDS block in a streamed FEN0071A document and collects an anomaly for
 * each POSTE whose functional identifier fields don't match. startElement pushes a text buffer for
 * every element and resets the SDS or POSTE state. characters appends text to the top buffer, and
 * endElement copies that buffer into a field before popping it. The check runs when a POSTE
 * closes, and the SDS close returns the list it gathered.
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

public class M104 extends AbstractUnitControl {
	public static final String CTRL_ID = "CTL-M104";
	/**
	 * The reset path and RETURN_ANOMALIES_PATH are the same SDS path, so the anomaly list is
	 * created when an SDS opens and handed back when it closes.
	 */
	public static final transient String RESET_COUNTER_PATH = "FEN0071A/SDS/";	
	public static final transient String CHEMIN_ENTETE_IDAE = "FEN0071A/SDS/ENTETE/ID_AE/";
	public static final transient String CHEMIN_TYPE_ID_FONC = "FEN0071A/SDS/POSTE/TYPE_ID_FONC/";
	public static final transient String CHEMIN_ID_FONC_PROD = "FEN0071A/SDS/POSTE/ID_FONC_PROD/";
	public static final transient String CHEMIN_ID_CHORUS_PROD = "FEN0071A/SDS/POSTE/ID_CHORUS_PROD/";
	public static final transient String CHEMIN_ID_LIG = "FEN0071A/SDS/POSTE/ID_LIG/";
	public static final transient String CHEMIN_IDPOSTE = "FEN0071A/SDS/POSTE/ID_AE/";
	public static final transient String CHEMIN_POSTE = "FEN0071A/SDS/POSTE/";
	public static final transient String RETURN_ANOMALIES_PATH = "FEN0071A/SDS/";
	
	private static final Logger logger = Logger.getLogger(M104.class);

	private Hashtable<String, Object> hParams;
	private String ID_SDS = null;
	private String ID_SDS_Unique = "";
	private String type_id_fonc = "";
	private String idPOSTE= "";
	private String numLigneTexte = "";
	private String poste_Nod = "";
	private String id_fonc_prod = "";
	private String id_chourus_prod = "";
	private String id_lig = "";
	
	private static final String MSG_IDPOSTE = "#IDPOSTE#";
	private static final String MSG_ID_LIG = "#ID_LIG#";
	/**
	 * One buffer per open element: every startElement pushes once and every endElement branch pops
	 * once, so the top buffer belongs to the element being closed.
	 */
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	Vector<Anomalie> anomalies = null;
	
	public void endDocument() throws SAXException {
		// Nothing to do.
	}

	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
			throws SAXException {
		//Initialisation d'un SDS
		if(xpath.equals(RESET_COUNTER_PATH)){
			anomalies = new Vector<Anomalie> ();
			ID_SDS = "";
			ID_SDS_Unique = atts.getValue("ano:unique-id");
		}
		
		//Initialisation d'un POSTE
		else if(xpath.equals("FEN0071A/SDS/POSTE/")){
			// Cleared so that a POSTE lacking a child element is judged on empty values, not on
			// those of the previous POSTE.
			id_chourus_prod = "";
			id_fonc_prod = "";
			type_id_fonc = "";
			id_lig = "";
			idPOSTE = "";
			poste_Nod = atts.getValue("ano:node-id");
		}
		chars.push(new StringBuffer());
	}

	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath)
			throws SAXException {
		//STOCKE LA VALEUR de ID_SDS
		if(xpath.equals(CHEMIN_ENTETE_IDAE)){
			// ID_SDS is reset to empty at SDS start, so a POSTE that closes before the header
			// ID_AE has been read reports an empty SDS_ID.
			ID_SDS = chars.peek().toString();
		}
		
		//STOCKE LA VALEUR de ID_LIG
		if(xpath.equals(CHEMIN_ID_LIG)){
			id_lig = chars.peek().toString();
		}		
		
		//STOCKE LA VALEUR de POSTE     
		//ou Affectation de la variable ID_AE
		else if(xpath.equals(CHEMIN_IDPOSTE)){
			idPOSTE = chars.peek().toString();
		} 
		else if(xpath.equals(CHEMIN_TYPE_ID_FONC)){
			type_id_fonc = chars.peek().toString();
		} 
		else if(xpath.equals(CHEMIN_ID_FONC_PROD)){
			id_fonc_prod = chars.peek().toString();
		}
		else if(xpath.equals(CHEMIN_ID_CHORUS_PROD)){
			id_chourus_prod = chars.peek().toString();
		} 		
			
		
		//RENVOIE DES ANOMALIES SI ERREUR ---------------
		if (xpath.equals(CHEMIN_POSTE)) {
			//---- CLE DE RUPTURE ------
			//Si l'un des deux champs est non renseigné
			if (type_id_fonc.length() != 0 && id_fonc_prod.length() == 0 
					|| type_id_fonc.length() == 0 && id_chourus_prod.length() == 0) {
				
				//CREATION ANOMALIE ****************************************
				String anoId = IdGenerator.nextId();
				// Reached when a typed POSTE lacks ID_FONC_PROD or an untyped one lacks
				// ID_CHORUS_PROD. For example, type "A" with an empty ID_FONC_PROD fails, while an
				// empty type with ID_CHORUS_PROD "42" passes whatever ID_FONC_PROD holds.
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");				
				
				String libelleLien = "SDS_ID " + ID_SDS;
				String path = "@ano:unique-id='" + ID_SDS_Unique+ "'";
				// The line prefix is added only when numLigneTexte is non-empty; otherwise the
				// message starts with the control's own HTML text.
				String msg = (numLigneTexte.length() > 0) ? "Ligne n°"+numLigneTexte+" : " : "";
				msg += this.getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				// Placeholders are replaced by the SDS header id, the POSTE ID_AE and its ID_LIG,
				// and an absent child leaves an empty string in its place.
				msg = msg.replace("#SDS_ID#", ID_SDS);
				msg = msg.replace(MSG_IDPOSTE, idPOSTE);
				msg = msg.replace(MSG_ID_LIG, id_lig);
				
				
				Anomalie ano = new Anomalie(anoId,
						this.getDocumentModel().getControlById(CTRL_ID), this.getDocumentModel().getDocumentId(),
						"FEN0071A", "SDS", ID_SDS, localName, libelleLien, msg,
						this.getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
						this.getDocumentModel().getControlById(CTRL_ID).getSeverity(), path, xslParams);
				
				// The node id captured at POSTE start ties the anomaly to this POSTE element.
				ano.addNode(new Node(poste_Nod));
				
				//Ajoute l'anomalie à la collection anomalies 
				anomalies.add(ano);			
				//FIN CREATION ANOMALIE ****************************************  
				
			}
			//FIN CLE DE RUPTURE   ------------
			//On dépile le sommet de la pile
			chars.pop();			
			// A POSTE end returns null, because anomalies are handed back only once, when the SDS
			// closes.
			return null;
		} else if (xpath.equals(RETURN_ANOMALIES_PATH)) {
			chars.pop();
			return anomalies;
		} else {
			chars.pop();
			return null;
		}
	}

	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
		// An element's text can arrive in several chunks, so it is appended rather than replaced.
		chars.peek().append(ch, start, length);
	}

	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {
		// Nothing to do.
	}

	public void processingInstruction(String target, String data, String xpath) throws SAXException {
		// Nothing to do.
	}

	public void skippedEntity(String name, String xpath) throws SAXException {
		// Nothing to do.
	}

	@Override
	public void setParameters(Hashtable<String, Object> params) {
		hParams = params;
	}

	@Override
	public void setDocumentLocator(Locator locator) {}

	@Override
	public void startDocument() throws SAXException {
		// Nothing to do.
	}
	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {
		// Nothing to do.
	}

	@Override
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {
		// Nothing to do.
	}	
}
