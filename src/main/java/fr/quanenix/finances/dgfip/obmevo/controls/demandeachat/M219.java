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

/**
 * Contrôle M219 : vérifie qu'un poste de DA a une catégorie ou un produit Chorus.
 * 
 */
public class M219 extends AbstractUnitControl {
	
	/** Constante CTRL_ID */
	public static final String CTRL_ID = "CTL-M219";
	
	/** Constante RESET_COUNTER_PATH */
	public static final transient String RESET_COUNTER_PATH = "FEN0067A/DA/"; 
	/** Constante CHEMIN_ENTETE_IDAE */
	public static final transient String CHEMIN_ENTETE_IDAE = RESET_COUNTER_PATH.concat("ENTETE/ID_AE/");	
	/** Constante CHEMIN_CATEGORY_ID */
	public static final transient String CHEMIN_CATEGORY_ID = RESET_COUNTER_PATH.concat("POSTE/CATEGORY_ID/");
	/** Constante CHEMIN_ID_CHORUS_PROD */
	public static final transient String CHEMIN_ID_CHORUS_PROD = RESET_COUNTER_PATH.concat("POSTE/ID_CHORUS_PROD/");
	/** Constante CHEMIN_ID_LIG */
	public static final transient String CHEMIN_ID_LIG = RESET_COUNTER_PATH.concat("POSTE/ID_LIG/");
	/** Constante CHEMIN_IDPOSTE */
	public static final transient String CHEMIN_IDPOSTE = RESET_COUNTER_PATH.concat("POSTE/ID_AE/");
	/** Constante CHEMIN_POSTE */
	public static final transient String CHEMIN_POSTE = RESET_COUNTER_PATH.concat("POSTE/");

	/** Constante RETURN_ANOMALIES_PATH */
	public static final transient String RETURN_ANOMALIES_PATH = RESET_COUNTER_PATH;	
	
	// *** Attributs

	/** Constante logger */	
	private static final Logger logger = Logger.getLogger(M219.class);
	/** Attribut hParams */	
	private Hashtable<String, Object> hParams;
	/** Attribut ID_DA */	
	private String ID_DA = null;
	/** Attribut essentiel pour l'identification du noeud */
	private String ID_DA_Unique = "";

	/**  Attribut category_id */	
	private String category_id = "";
	/** Attribut idPOSTE */
	private String idPOSTE = "";
	/** Attribut numLigneTexte*/
	private String numLigneTexte = "";
	/** Attribut poste_Nod */
	private String poste_Nod = "";
	/**  Attribut id_chourus_prod */	
	private String id_chourus_prod = "";	
	/**  Attribut id lig */	
	private String id_lig = "";	
	
	/**  Constante MSG_IDPOSTE */	
	private static final String MSG_IDPOSTE = "#IDPOSTE#";
	/**  Constante MSG_ID_LIG */	
	private static final String MSG_ID_LIG = "#ID_LIG#";
	
	/** Attribut chars */	
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();

	Vector<Anomalie> anomalies = null;

	/**
	 * @see fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl#endDocument()
	 */
	public void endDocument() throws SAXException {

	}

	/**
	 * @see fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes, java.lang.String)
	 */
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
			throws SAXException {

		// RESET_COUNTER_PATH equals RETURN_ANOMALIES_PATH, so the list created here is the one
		// returned when this DA closes. All POSTE paths sit under this prefix, so anomalies is not
		// null when a poste ends.
		if (xpath.equals(RESET_COUNTER_PATH)) { // Bloc DA
			anomalies = new Vector<Anomalie>();
			ID_DA = "";
			// The DA's unique-id forms the path of every anomaly raised for its postes.
			ID_DA_Unique = atts.getValue("ano:unique-id");
		} else if (xpath.equals(CHEMIN_POSTE)) { // *** CHEMIN_POSTE
			// Poste fields, including the line id, are reset when each POSTE opens, so a poste
			// without CATEGORY_ID or ID_CHORUS_PROD sees them as empty rather than inheriting the
			// previous poste's values.
			id_chourus_prod = "";
			category_id = "";
			id_lig = "";
			idPOSTE = "";
			// The node id is only available from the start-tag attributes, so it is kept here for
			// the anomaly raised at the poste's end.
			poste_Nod = atts.getValue("ano:node-id");
		}
		// One buffer per element, popped on every return path of endElement, so the stack depth
		// follows element depth.
		chars.push(new StringBuffer());
	}

	/**
	 * @see fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl#endElement(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {

		// The header path never equals any path tested below, so this separate test gives the same
		// result as chaining it with them.
		if (xpath.equals(CHEMIN_ENTETE_IDAE)) {
			ID_DA = chars.peek().toString();
		}
		
		if (xpath.equals(CHEMIN_ID_LIG)) {
			id_lig = chars.peek().toString();
		} 
		else if (xpath.equals(CHEMIN_IDPOSTE)) {
			idPOSTE = chars.peek().toString();
		} else if (xpath.equals(CHEMIN_CATEGORY_ID)) {
			category_id = chars.peek().toString();
		} else if (xpath.equals(CHEMIN_ID_CHORUS_PROD)) {
			id_chourus_prod = chars.peek().toString();
		} else if (xpath.equals(CHEMIN_POSTE)) {
			// An anomaly is raised only when both values are empty. Unlike the partner check in
			// M216, a single space counts as present here: CATEGORY_ID " " with no ID_CHORUS_PROD
			// raises nothing.
			if ((category_id.length() == 0) && (id_chourus_prod.length() == 0)) {
				
				// Generation des anos
				String anoId = IdGenerator.nextId();
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");
				String libelleLien = "DA_ID " + ID_DA;
				String path = "@ano:unique-id='" + ID_DA_Unique + "'";

				// générer le message
				String msg = "";
				if(numLigneTexte.length() > 0) {
					msg += "Ligne n°" + numLigneTexte + " : ";
				}

				msg += getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				msg = msg.replace("#DA_ID#", ID_DA);
				msg = msg.replace(MSG_IDPOSTE, idPOSTE);
				msg = msg.replace(MSG_ID_LIG, id_lig);
				
				// créer une anomalie
				Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(CTRL_ID),
						getDocumentModel().getDocumentId(), "FEN0067A", "DA", ID_DA, localName, libelleLien, msg,
						getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
						getDocumentModel().getControlById(CTRL_ID).getSeverity(), path, xslParams);
				// ajouter l'identification du noeud en erreur
				ano.addNode(new Node(poste_Nod));
				anomalies.add(ano);

			}
			chars.pop();
			// Returning null lets anomalies build up until the DA closes.
			return null; // poursuivre la recherche d'anomalies
		} else if (xpath.equals(RETURN_ANOMALIES_PATH)) { // on a fini avec le bloc DA
			chars.pop();
			// A new list is created at the next DA start, so the returned list is not added to
			// afterwards.
			return anomalies; // on renvoie toutes les anomalies
		}
		chars.pop();
		return null; // poursuivre la recherche d'anomalies
	}

	/**
	 * @see fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl#characters(char[], int, int, java.lang.String)
	 */
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
		// Text may arrive in several chunks; appending to the innermost buffer collects the whole
		// element text.
		chars.peek().append(ch, start, length);
	}

	/**
	 * @see fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl#ignorableWhitespace(char[], int, int, java.lang.String)
	 */
	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {

	}

	/**
	 * @see fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl#processingInstruction(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void processingInstruction(String target, String data, String xpath) throws SAXException {

	}

	/**
	 * @see fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl#skippedEntity(java.lang.String, java.lang.String)
	 */
	public void skippedEntity(String name, String xpath) throws SAXException {

	}

	/**
	 * @see fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl#setParameters(java.util.Hashtable)
	 */
	public void setParameters(Hashtable<String, Object> hParams) {
		this.hParams = hParams;
	}

	/**
	 * @see fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl#setDocumentLocator(org.xml.sax.Locator)
	 */
	public void setDocumentLocator(Locator l) {

	}

	/**
	 * @see fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl#startDocument()
	 */
	public void startDocument() throws SAXException {

	}

	/**
	 * @see fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl#startPrefixMapping(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {

	}

	/**
	 * @see fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl#endPrefixMapping(java.lang.String, java.lang.String)
	 */
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {

	}

}
