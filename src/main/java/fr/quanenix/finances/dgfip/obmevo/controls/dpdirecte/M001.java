package fr.quanenix.finances.dgfip.obmevo.controls.dpdirecte;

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
 * 
 * Contrôle DP_DIRECTE - Lignes inconnues<br>
 * 
 * Enregistrement entrant dans le périmètre de la maquette non reconnu<br>
 * 
 * Le dossier doit faire l'objet d'une non-recevabilité avec prise en compte des dossiers correctement formatés<br>
 * <br>
 * 
 * Déclenchement du contrôle :<br>
 * Toute ligne de type POS Xxx non reconnue par le système doit provoquer l'affichage du message suivant (#LIGNE_INCONNUE# correspond à Xxx).<br>
 * 
 * - Anomalie à afficher :
 * ----------------------------------------------
 * 		#NOMBRE_DPDIRECTE# DP_DIRECTE chargé(s) avec POS #LIGNE_INCONNUE#.
 * ----------------------------------------------
 * - Conclusion de l'analyse :
 * ----------------------------------------------
 * 		Les données de la ligne ont été identifiées comme n'appartenant au périmètre de la maquette.
 * 		Le dossier a été rejeté par le système du fait de l'anomalie #LIGNE_INCONNUE#.
 * ----------------------------------------------
 *
 */
public class M001 extends AbstractUnitControl {

	/** logger */
	private final static Logger logger = Logger.getLogger( M001.class);

	/** identification du rôle */
	public static final transient String CTRL_ID = "CTL-M001";

	/** parametres du controle */
	private Hashtable<String,Object> hParams;

	/** Vecteur d'anomalies obtenues par type de dossier */
	Vector<Anomalie> anomalies = new Vector<Anomalie>();

	/** Nombre de dossiers chargés dans le fichier */
	private static final String MSG_COMPTEUR = "#NOMBRE_LIGNE_CHARGE#";

	/** Ligne inconnue du TOOLBOX-SIP */
	private static final String MSG_ENTETE_TYPE_ENR = "#LIGNE_INCONNUE#";

	/** Ligne inconnue du TOOLBOX-SIP */
	private String LIGNE_INCONNUE = "";
	/** Id Ligne inconnue du TOOLBOX-SIP */
	private String LIGNE_INCONNUE_NodeId = "";

	/** Entete - IDDP */
	private String entete_IDDP = "";
	/** Unic id la table DP_DIRECTE */
	private String ID_DP_DIRECTE_Unique = "";
	/** Generated id la table ENTETE */
	private String generatedId = "";

	/** StringBuffer / Noeud */
	private Stack<StringBuffer> chars = new Stack<StringBuffer> ();

	/** Compteur de points départ DP-DIRECTE */
	private int compteur = 0;

	/** Numero de ligne dans le fichier TXT */
	private String numLigneTexte = "";

	/** Type enregistrement de la ligne inconnue */
	private String TYPE_ENR = "";


	/** Chemins XPath */
	private static final String CHEMIN_DP_DIRECTE = "/DP_DIRECTE/";
	/**
	 * Each path starts and ends with '/', so the endsWith tests below match whole element names
	 * only. For example, '/ENTETE/' matches '.../DP_DIRECTE/ENTETE/' but not '.../SOUS_ENTETE/'.
	 */
	private static final String CHEMIN_ENTETE = "/ENTETE/";
	private static final String CHEMIN_ENTETE_IDDP = CHEMIN_ENTETE+ "ID_AE/";
	/**
	 * The inner LIGNE_INCONNUE path does not end with CHEMIN_LIGNE_INCONNUE, so opening the inner
	 * element keeps the node id taken from the outer one.
	 */
	private static final String CHEMIN_LIGNE_INCONNUE_CONTENUE = CHEMIN_DP_DIRECTE + "LIGNE_INCONNUE/LIGNE_INCONNUE/";
	private static final String CHEMIN_LIGNE_INCONNUE = CHEMIN_DP_DIRECTE + "LIGNE_INCONNUE/";

	/** Emplacement du renvoi des anomalies */
	private static final String RETURN_ANOMALIES_PATH = CHEMIN_DP_DIRECTE;

	/**
	 * Init.
	 * @throws SAXException
	 */
	@Override
	public void startDocument() throws SAXException {
		logger.info("In " + CTRL_ID);
	}


	/**
	 * Balise de début.
	 * @param uri 
	 * @param localName 
	 * @param qName
	 * @param atts 
	 * @param xpath 
	 */
	public void startElement( String uri, String localName, String qName, Attributes atts, String xpath) {
		// Counts DP_DIRECTE elements from 1 over the whole document. Clearing the vector here
		// makes each returned vector cover only one DP_DIRECTE.
		if (xpath.endsWith(CHEMIN_DP_DIRECTE))
		{
			anomalies.clear();								// première ligne du DP-DIRECTE , on initialise le vecteur d'anomalies
			generatedId = atts.getValue("added:generated-id");
			ID_DP_DIRECTE_Unique = atts.getValue("ano:unique-id");
			compteur ++;
		}
		if (xpath.endsWith(CHEMIN_ENTETE))
		{
			// Reset so that an ENTETE without ID_AE does not carry the previous dossier's
			// identifier into the anomaly.
			entete_IDDP 	= "";								// initialisation IDAE
			if (atts.getValue("txt2xml:LineTxt")!= null)		// numero de ligne dans le fichier TXT
				numLigneTexte = atts.getValue("txt2xml:LineTxt");
			else numLigneTexte = ""; 
		}
		// Enregistrement inconnu
		if (xpath.endsWith(CHEMIN_LIGNE_INCONNUE))
		{
			// Node id of the outer LIGNE_INCONNUE element, which the anomaly points to rather than
			// the inner text element.
			LIGNE_INCONNUE_NodeId 	= atts.getValue("ano:node-id");								// Node Id de LIGNE INCONNUE
			LIGNE_INCONNUE = "";
		}

		// One buffer per open element, popped in every branch of endElement, so text of nested
		// elements never mixes into the parent's value.
		this.chars.push (new StringBuffer());
	}

	/**
	 * Balise de clôture
	 * @param uri 
	 * @param localName 
	 * @param qName
	 * @param xpath 
	 * @return les anomalies en fin de DP_DIRECTE, sinon null
	 * @throws SAXException
	 */
	public Vector<Anomalie> endElement(String uri, String localName, String qName, String xpath)
			throws SAXException {

		String erreur = "";
		if (xpath.endsWith(CHEMIN_ENTETE_IDDP))
		{
			// Must be read before the pop at the end of this method.
			entete_IDDP = chars.peek().toString();			// récupération de IDDP
		}

		// Enregistrement inconnu 
		if (xpath.endsWith(CHEMIN_LIGNE_INCONNUE_CONTENUE))
		{
			LIGNE_INCONNUE = chars.peek().toString(); 
			// premier caractère de la ligne inconnue
			TYPE_ENR = LIGNE_INCONNUE.length() > 0 ? LIGNE_INCONNUE.substring(0, 1) : "";
			// Prefix such as "Ligne n°42 : " when the text line is known, otherwise nothing.
			String msg =  numLigneTexte.length() > 0? "Ligne n°" + numLigneTexte + " : " : "";
			msg +=  this.getDocumentModel().getControlById (CTRL_ID).getMessage().getHtmlContent();
			// replaceAll reads the marker as a regex, but '#', letters and '_' have no special
			// meaning, so it matches literally. For the third DP_DIRECTE the counter gives "3".
			msg = msg.replaceAll(MSG_COMPTEUR, String.valueOf(compteur));
			msg = msg.replace(MSG_ENTETE_TYPE_ENR, TYPE_ENR);
			String path = "@ano:unique-id='"+ID_DP_DIRECTE_Unique+"'";
			// The same id goes into the anomaly and the XSL parameters so both refer to one
			// anomaly.
			String anoId = IdGenerator.nextId ();
			String libelleLien = "Entete " + entete_IDDP;
			// paramètres à passer au controle.xsl
			Hashtable<String, Object> xslParams = new Hashtable<String, Object> ();
			xslParams.put("anoId", anoId);
			xslParams.put("presentation", "src");
			Anomalie ano = new Anomalie (anoId, this.getDocumentModel().getControlById (CTRL_ID).getId(),
					this.getDocumentModel().getControlById (CTRL_ID).getLibelle(),
					this.getDocumentModel().getDocumentId(),
					"FEN0029A", "DP_DIRECTE",	entete_IDDP,localName,
					libelleLien, msg,
					this.getDocumentModel().getControlById (CTRL_ID).getRegle().getHtmlContent(),
					this.getDocumentModel().getControlById (CTRL_ID).getSeverity(),
					path, xslParams);
			
			ano.addNode (new Node (LIGNE_INCONNUE_NodeId));
			anomalies.add(ano);
			// Popped here because the early return skips the final pop. Returning null keeps the
			// anomaly until the DP_DIRECTE closes.
			chars.pop();
			return null;
		}

		if (xpath.endsWith(CHEMIN_DP_DIRECTE))
		{
			chars.pop();
			// The same Vector instance is returned each time and is cleared when the next
			// DP_DIRECTE starts.
			return anomalies;
		}

		chars.pop();
		return null;
	}

	/**
	 * Fin de document.
	 * @throws SAXException
	 */
	public void endDocument() throws SAXException {
	}

	/**
	 * @param ch
	 * @param start
	 * @param length
	 * @param xpath 
	 */
	public void characters(char[] ch, int start, int length, String xpath) {
		// SAX may deliver one text node in several calls, so chunks are appended to the buffer of
		// the innermost open element. A prior startElement push is required.
		this.chars.peek().append(ch, start, length);
	}

	/**
	 * @param ch
	 * @param start
	 * @param length
	 * @param xpath 
	 */
	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) {
	}

	/**
	 * @param prefix
	 * @param uri
	 * @param xpath 
	 */
	public void startPrefixMapping(String prefix, String uri, String xpath) {
	}

	/**
	 * @param prefix
	 * @param xpath 
	 */
	public void endPrefixMapping(String prefix, String xpath) {
	}

	/**
	 * @param target
	 * @param data
	 * @param xpath 
	 */
	public void processingInstruction(String target, String data, String xpath) {
	}

	/**
	 * @param name
	 * @param xpath 
	 */
	public void skippedEntity(String name, String xpath) {
	}

	/**
	 * @param params
	 */
	@Override
	public void setParameters(Hashtable<String, Object> params) {
		hParams = params;
	}

	/**
	 * @param locator
	 */
	public void setDocumentLocator(Locator locator) {
	}
}
