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
 * Contrôle M216 : vérifie la présence des identifiants des partenaires d'une DA.
 * 
 */
public class M216 extends AbstractUnitControl {
	
	/** Constante CTRL_ID */
	public static final String CTRL_ID = "CTL-M216";
	
	/** Constante RESET_COUNTER_PATH */
	public static final transient String RESET_COUNTER_PATH = "FEN0067A/DA/"; 
	/** Constante CHEMIN_ENTETE_IDAE */
	public static final transient String CHEMIN_ENTETE_IDAE = RESET_COUNTER_PATH.concat("ENTETE/ID_AE/");	
	/** Constante CHEMIN_PARTNER_TYP */
	public static final transient String CHEMIN_PARTNER_TYP = RESET_COUNTER_PATH.concat("PARTENAIRE/PARTNER_TYP/");
	/** Constante CHEMIN_ID_FONC_PARTNER */
	public static final transient String CHEMIN_ID_FONC_PARTNER = RESET_COUNTER_PATH.concat("PARTENAIRE/ID_FONC_PARTNER/");
	/** Constante CHEMIN_ID_CHORUS_PARTNER */
	public static final transient String CHEMIN_ID_CHORUS_PARTNER = RESET_COUNTER_PATH.concat("PARTENAIRE/ID_CHORUS_PARTNER/");
	/** Constante CHEMIN_PARTNER_FCT */
	public static final transient String CHEMIN_PARTNER_FCT = RESET_COUNTER_PATH.concat("PARTENAIRE/PARTNER_FCT/");
	/** Constante CHEMIN_IDPARTENAIRE */
	public static final transient String CHEMIN_IDPARTENAIRE = RESET_COUNTER_PATH.concat("PARTENAIRE/ID_AE/");
	/** Constante CHEMIN_PARTENAIRE */
	public static final transient String CHEMIN_PARTENAIRE = RESET_COUNTER_PATH.concat("PARTENAIRE/");
	/** Constante CHEMIN_ID_LIG */
	public static final transient String CHEMIN_ID_LIG = RESET_COUNTER_PATH.concat("PARTENAIRE/ID_LIG/");

	/** Constante RETURN_ANOMALIES_PATH */
	public static final transient String RETURN_ANOMALIES_PATH = RESET_COUNTER_PATH;	
	
	// *** Attributs

	/** Constante logger */	
	private static final Logger logger = Logger.getLogger(M216.class);
	/** Attribut hParams */	
	private Hashtable<String, Object> hParams;
	/** Attribut ID_DA */	
	private String ID_DA = null;
	/** Attribut essentiel pour l'identification du noeud */
	private String ID_DA_Unique = "";
	/** Attribut id_fonc_partner */	
	private String id_fonc_partner = "";	
	/** Attribut partner_fonc */	
	private String partner_fonc = "";	
	/** Attribut idPARTENAIRE */
	private String idPARTENAIRE = "";
	/** Attribut numLigneTexte */	
	private String numLigneTexte = "";
	/** Attribut partner_Nod */	
	private String partner_Nod = "";
	/**  Attribut id_chourus_partner */	
	private String id_chourus_partner = "";	
	/**  Attribut patner_type */
	private String patner_type = "";
	/**  Attribut id_lig */	
	private String id_lig = "";
	/**  Attribut creer_ano */	
	private Boolean creer_ano = false;
	/**  Attribut patner_type_exist */	
	private Boolean patner_type_exist = false;
	/**  Constante MSG_IDPARTENAIRE */	
	private static final String MSG_IDPARTENAIRE = "#IDPARTENAIRE#";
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

		// RESET_COUNTER_PATH is also RETURN_ANOMALIES_PATH, so each DA gets a new list here, and
		// endElement returns that same list when the DA closes. Every other path starts with this
		// prefix, so this branch has run before any partner ends and anomalies is not null when
		// one is added.
		if (xpath.equals(RESET_COUNTER_PATH)) { // Bloc DA
			anomalies = new Vector<Anomalie>();
			id_lig = "";
			ID_DA = "";
			// This unique-id forms the path of every anomaly raised in this DA, so it is read once
			// when the DA opens.
			ID_DA_Unique = atts.getValue("ano:unique-id");
		} else if (xpath.equals(CHEMIN_PARTENAIRE)) { // *** CHEMIN_PARTENAIRE
			// Partner fields are reset when each PARTENAIRE opens so values from the previous
			// partner do not carry over. A missing child element then counts as empty.
			patner_type = "";
			id_chourus_partner = "";
			partner_fonc = "";
			id_fonc_partner = "";
			idPARTENAIRE = "";
			id_lig = "";
			// The attributes are only available at element start, so the partner's node id is kept
			// here for the anomaly built when the partner closes.
			partner_Nod = atts.getValue("ano:node-id");
			creer_ano = false;
			patner_type_exist = false;
		}
		// Exactly one buffer is pushed per element and every return path of endElement pops one,
		// which keeps the stack in step with element depth. A child's text goes to its own buffer,
		// not its parent's.
		chars.push(new StringBuffer());
	}

	/**
	 * @see fr.quanenix.finances.cp.obmevo.controls.AbstractUnitControl#endElement(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath) throws SAXException {

		if (xpath.equals(CHEMIN_ENTETE_IDAE)) {
			ID_DA = chars.peek().toString();
		} else if (xpath.equals(CHEMIN_ID_LIG)) {
			id_lig = chars.peek().toString();
		} else if (xpath.equals(CHEMIN_IDPARTENAIRE)) {
			idPARTENAIRE = chars.peek().toString();
		} else if (xpath.equals(CHEMIN_ID_FONC_PARTNER)) {
			id_fonc_partner = chars.peek().toString();
		} else if (xpath.equals(CHEMIN_PARTNER_TYP)) {
			patner_type = chars.peek().toString();
			patner_type_exist = true;
		} else if (xpath.equals(CHEMIN_ID_CHORUS_PARTNER)) {
			id_chourus_partner = chars.peek().toString();
		} else if (xpath.equals(CHEMIN_PARTNER_FCT)) {
			partner_fonc = chars.peek().toString();
		} else if (xpath.equals(CHEMIN_PARTENAIRE)) {
			// Codes are compared as exact strings, so "39" does not match "00000039". A blank
			// identifier is an empty one or exactly one space; two spaces count as filled.
			// Example: function 00000039 with type ZGEN skips this branch and, not being 16 or 27,
			// falls through to the rule that requires the Chorus id.
			if (partner_fonc.equals("00000039") && !patner_type.equals("ZGEN")) {
				// fonction 39 : anomalie si les deux identifiants sont vides
				if ((id_fonc_partner.length() == 0 || id_fonc_partner.equals(" "))
						&& (id_chourus_partner.length() == 0 || id_chourus_partner.equals(" "))) {
					creer_ano = true;
				}
			} else if (partner_fonc.equals("00000016") || partner_fonc.equals("00000027")) {
				// fonctions 16 et 27 : seul l'identifiant fonctionnel est exigé
				if ((id_fonc_partner.length() == 0 || id_fonc_partner.equals(" "))) {
					creer_ano = true;
				}
			} else {
				// autres fonctions : l'identifiant Chorus est exigé
				if (id_chourus_partner.length() == 0 || id_chourus_partner.equals(" ")) {
					creer_ano = true;
				}
			}
			// At most one anomaly is raised per partner, whichever rule set the flag.
			if (creer_ano) {

				// Generation des anos
				String anoId = IdGenerator.nextId();
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");
				String libelleLien = "DA_ID " + ID_DA;
				// The path points at the DA by unique-id; the failing partner is attached
				// separately through its node id.
				String path = "@ano:unique-id='" + ID_DA_Unique + "'";

				// générer le message
				String msg = "";
				if(numLigneTexte.length() > 0) {
					msg += "Ligne n°" + numLigneTexte + " : ";
				}

				msg += getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				msg = msg.replace("#DA_ID#", ID_DA);
				// replace matches the placeholder and inserts the value literally.
				msg = msg.replace(MSG_IDPARTENAIRE, idPARTENAIRE);
				msg = msg.replace(MSG_ID_LIG, id_lig);
				
				// créer une anomalie
				Anomalie ano = new Anomalie(anoId, getDocumentModel().getControlById(CTRL_ID),
						getDocumentModel().getDocumentId(), "FEN0067A", "DA", ID_DA, localName, libelleLien, msg,
						getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
						getDocumentModel().getControlById(CTRL_ID).getSeverity(), path, xslParams);
				// ajouter l'identification du noeud en erreur
				ano.addNode(new Node(partner_Nod));
				anomalies.add(ano);

			}
			chars.pop();
			// Returning null lets anomalies build up until the DA closes.
			return null; // poursuivre la recherche d'anomalies
		} else if (xpath.equals(RETURN_ANOMALIES_PATH)) { // on a fini avec le bloc DA
			chars.pop();
			// The next DA start creates a new list, so the list returned here is not added to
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
		// SAX may deliver an element's text in several chunks; appending to the innermost buffer
		// collects all of it.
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
