/*
 * Checks each POSTE block of a DA document, fed as SAX events with an element path, and flags
 * blocks missing the identifier that TYPE_ID_FONC calls for. startElement pushes one text buffer
 * per element and resets state when a DA or POSTE opens. characters fills the top buffer.
 * endElement stores leaf values, applies the rule when a POSTE closes, and pops. The anomaly list
 * is created when DA opens and returned only when DA closes.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.demandeachat;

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
	 	
	public static final String CTRL_ID="CTL-M104";
	
	
	public static final transient String RESET_COUNTER_PATH="FEN0067A/DA/";
	public static final transient String CHEMIN_ENTETE_IDAE="FEN0067A/DA/ENTETE/ID_AE/";
	public static final transient String CHEMIN_TYPE_ID_FONC="FEN0067A/DA/POSTE/TYPE_ID_FONC/";
	public static final transient String CHEMIN_ID_FONC_PROD="FEN0067A/DA/POSTE/ID_FONC_PROD/";
	public static final transient String CHEMIN_ID_CHORUS_PROD="FEN0067A/DA/POSTE/ID_CHORUS_PROD/";
	public static final transient String CHEMIN_ID_LIG="FEN0067A/DA/POSTE/ID_LIG/";
	public static final transient String CHEMIN_IDPOSTE="FEN0067A/DA/POSTE/ID_AE/";
	public static final transient String CHEMIN_POSTE="FEN0067A/DA/POSTE/";
	public static final transient String RETURN_ANOMALIES_PATH="FEN0067A/DA/";
	
	private static final Logger logger = Logger.getLogger(M104.class);
	private Hashtable<String, Object> hParams;
	
	private String ID_DA = null;
	private String ID_DA_Unique = "";
	private String type_id_fonc = "";
	private String idPOSTE = "";
	private String numLigneTexte ="";
	private String poste_Nod="";
	private String id_fonc_prod="";
	private String id_chourus_prod="";
	private String  id_lig="";


	private static final String MSG_IDPOSTE = "#IDPOSTE#";
	private static final String MSG_ID_LIG = "#ID_LIG#";

	
	/**
	 * Exactly one buffer per open element: pushed on start, popped on every path of endElement, so
	 * peek yields only the closing element's own text.
	 */
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	
	/**
	 * Null until a DA start; a POSTE end before that would fail on add.
	 */
	Vector<Anomalie> anomalies = null;
	
	public void endDocument() throws SAXException {
		// rien a faire ici
	}

	public void startElement(
			String uri, 
			String localName, 
			String qName,
			Attributes atts, 
			String xpath) 
	throws SAXException {
		
		// A fresh list for each DA keeps a vector already returned for the previous DA unchanged.
		if (xpath.equals(RESET_COUNTER_PATH)) {		
			anomalies = new Vector<Anomalie>();
			this. ID_DA = "";
			this. ID_DA_Unique = atts.getValue("ano:unique-id");
		
		}else if (xpath.equals(CHEMIN_POSTE)) {
			// Clear captured values so an element absent from this POSTE counts as empty in the
			// rule, not as the previous block's value.
			id_chourus_prod="" ;
			id_fonc_prod="";
			 type_id_fonc="";
			id_lig="";
			this.idPOSTE="";
			this.poste_Nod = atts.getValue("ano:node-id");
		}
		
	
		// nouveau buffer en pile pour les caracteres secondaires
		chars.push(new StringBuffer());
	}

	public Vector<Anomalie> endElement(
			String uri, 
			String localName,
			String qName, 
			String xpath) 
	throws SAXException {
		
	
		// This test stands apart from the chain below; for the header path none of those branches
		// match, so control still reaches the common pop.
		if (xpath.equals(CHEMIN_ENTETE_IDAE)) {
			ID_DA = chars.peek().toString();			
		}
		if (xpath.equals(CHEMIN_ID_LIG))  {
			this. id_lig =  chars.peek().toString();
		}
		else if (xpath.equals(CHEMIN_IDPOSTE)) {
			idPOSTE = chars.peek().toString();
		
		}
		else if (xpath.equals(CHEMIN_TYPE_ID_FONC)) 
		{
			type_id_fonc = chars.peek().toString();
		
		}
		else if (xpath.equals(CHEMIN_ID_FONC_PROD)) 
		{
			id_fonc_prod = chars.peek().toString();
		
		}
		else if (xpath.equals(CHEMIN_ID_CHORUS_PROD)) 
		{
			id_chourus_prod = chars.peek().toString();
		
		}
		else if (xpath.equals(CHEMIN_POSTE)) 
		{
			// A non-empty TYPE_ID_FONC requires ID_FONC_PROD; an empty one requires
			// ID_CHORUS_PROD. E.g. type "X" with empty ID_FONC_PROD gives an anomaly; empty type
			// with Chorus id "123" gives none. In each case the other identifier is not looked at.
			if( ( type_id_fonc.length() != 0  &&  id_fonc_prod.length() == 0)  ||
				( type_id_fonc.length() == 0  &&  id_chourus_prod.length() == 0) )
			{
				String anoId = IdGenerator.nextId();
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");
				String libelleLien = "DA_ID " + ID_DA;
				// Identifies the DA by its unique-id attribute; the POSTE itself is attached
				// through its node id below.
				String path = "@ano:unique-id='" + ID_DA_Unique + "'";

				// construction du message (numero de ligne et message unitaire du controle)
				String msg = "";
				if(numLigneTexte.length() > 0){
					msg = "Ligne n°"+ numLigneTexte + " : ";
				}
				// Each placeholder in the control's message template is replaced, at every
				// occurrence, by the captured value.
				msg += this.getDocumentModel().getControlById(M104.CTRL_ID).getMessage().getHtmlContent(); 
				msg = msg.replace("#DA_ID#", ID_DA);
				msg = msg.replace(MSG_IDPOSTE, idPOSTE);
				msg = msg.replace(MSG_ID_LIG, id_lig);

				Anomalie ano = new Anomalie(anoId, this.getDocumentModel()
						.getControlById(CTRL_ID), this.getDocumentModel()
						.getDocumentId(), "FEN0067A", "DA", ID_DA,
						// libellé de l'element qui a provoqué le control
						localName, libelleLien, msg, this.getDocumentModel()
								.getControlById(CTRL_ID).getRegle()
								.getHtmlContent(), this.getDocumentModel()
								.getControlById(CTRL_ID).getSeverity(), path,
						xslParams);

				// mise en place de l intra educe
				ano.addNode(new Node(this.poste_Nod));

				// ajout de l'anomalie à la liste des anomalies
				this.anomalies.add(ano);
			}

			// Popped here because this branch returns before the shared pop.
			chars.pop();
			return null;
		} 
		else if(xpath.equals(RETURN_ANOMALIES_PATH))
		{
			// on depile et on sort!
			// plus d'anomalies pour ce controle
			chars.pop();
			return this.anomalies;
		}
		// rien n'a été trouve
		// retour vide
		// mais on depile!
		chars.pop();
		return null;
	}

	public void characters(
			char[] ch, 
			int start, 
			int length,
	String xpath) 
	throws SAXException {
		
		// Text may arrive in several chunks, so chunks are appended to the current element's
		// buffer.
		chars.peek().append(ch, start, length);
	}

	public void ignorableWhitespace(
			char[] ch, 
			int start, 
			int length,
	String xpath) 
	throws SAXException {
		
	}

	public void processingInstruction(
			String target, 
			String data,
	String xpath) 
	throws SAXException {
		
	}

	public void skippedEntity(
			String name,
	String xpath) 
	throws SAXException {
		
	}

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
	public void startPrefixMapping(
			String prefix, 
			String uri, 
			String xpath)
			throws SAXException {

	}

	@Override
	public void endPrefixMapping(
			String prefix,
			String xpath) 
	throws SAXException {

	}	

}
