/*
 * For each DP_DIRECTE element of a FEN0029A document, checks that the header's PYMT_METH value is
 * allowed for its TYPE_TIERS when CODE_APPLI starts with "CRG". The callbacks receive each
 * element's path, and the element boundaries drive the logic. startElement resets per-record state
 * when a DP_DIRECTE starts and pushes a text buffer for every element, and characters appends into
 * the top buffer. endElement stores the header fields, runs the check when ENTETE closes and pops
 * the buffer. The anomalies gathered for a DP_DIRECTE are returned when that element closes, and
 * every other end returns null.
 */
package fr.quanenix.finances.dgfip.obmevo.controls.dpdirecte;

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

/**
 * Gestion des anomalies du DP_DIRECTE : contrôle sur la valeur de PYMT_METH
 * 
 */

public class M202 extends AbstractUnitControl {

	private static final Logger logger = Logger.getLogger(M202.class);

	public static final String CTRL_ID = "CTL-M202";


	private Hashtable<String, Object> hParams;


	private String ID_Dpdirecte = "";
	/**
	 * Ordinal of the current DP_DIRECTE. It is incremented at each DP_DIRECTE start and never
	 * reset here, so the third record in the document reports 3 in #NOMBRE_DPDIRECTE#.
	 */
	private int compteur = 0;
	private String PYMT_METH = "";
	private String TYPE_TIERS = "" ;

	private String CODE_APPLI = "";
	private String ID_DP_DIRECTE_Unique = "";
	/**
	 * Taken from the txt2xml:LineTxt attribute of ENTETE, or "" when that attribute is absent; an
	 * empty value drops the "Ligne n°" prefix from the message.
	 */
	private String numLigneTexte = "";

	/**
	 * The ano:node-id of the PYMT_METH element, attached to the anomaly so that it points at that
	 * node.
	 */
	private String PYMT_METH_NodeId = "";


	/**
	 * Placeholders in the control's HTML message template, substituted in endElement.
	 */
	private static final String MSG_COMPTEUR = "#NOMBRE_DPDIRECTE#";
	private static final String MSG_ENTETE_IDAE = "#ENTETE_IDAE#";
	private static final String MSG_PYMT_METH = "#MSG_PYMT_METH#";
	private static final String MSG_ERREUR = "#ERREUR#";


	/**
	 * Paths end with a slash and are compared with equals, so each must match the xpath argument
	 * exactly.
	 */
	public static final transient String RESET_COUNTER_PATH = "FEN0029A/DP_DIRECTE/";

	public static final transient String LIGNE_CHARGE_PATH = "FEN0029A/DP_DIRECTE/LIGNE_CHARGE/";
	public static final transient String LIGNE_CHARGE_ID_PATH = "FEN0029A/DP_DIRECTE/LIGNE_CHARGE/ID_AE/";

	public static final transient String ENTETE_ID_AE = "FEN0029A/DP_DIRECTE/ENTETE/ID_AE/";

	public static final transient String ENTETE_PATH = "FEN0029A/DP_DIRECTE/ENTETE/";
	public static final transient String CODE_PYMT_METH_PATH = "FEN0029A/DP_DIRECTE/ENTETE/PYMT_METH/";
	public static final transient String TYPE_TIERS_PATH = "FEN0029A/DP_DIRECTE/ENTETE/TYPE_TIERS/";

	public static final transient String CODE_APPLI_PATH = "FEN0029A/DP_DIRECTE/ENTETE/CODE_APPLI/";

	public static final transient String ID_AE_PATH = "FEN0029A/DP_DIRECTE/ENTETE/ID_AE/";
	public static final transient String RETURN_ANOMALIES_PATH = "FEN0029A/DP_DIRECTE/";


	/**
	 * One buffer per open element: every start pushes a buffer and every end pops one, so a
	 * child's text never mixes into its parent's.
	 */
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	Vector<Anomalie> anomalies = null;


	public M202() {
		super();
	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void startElement(
			String uri,
			String localName,
			String qName,
			Attributes atts,
			String xpath)
					throws SAXException {

		//Récupérer l'id du PYMT_METH
		if (xpath.equals(CODE_PYMT_METH_PATH))
			PYMT_METH_NodeId  = atts.getValue("ano:node-id");

		if(xpath.equals(ENTETE_PATH)) {

			if(atts.getValue("txt2xml:LineTxt") != null)
				numLigneTexte = atts.getValue("txt2xml:LineTxt");
			else
				numLigneTexte = "";
		}


		// A DP_DIRECTE start opens a new record with a fresh anomaly list and cleared header
		// values, so a record that lacks PYMT_METH is checked against "" and not against the
		// previous record's value.
		if(xpath.equals(RESET_COUNTER_PATH)) {
			anomalies = new Vector<Anomalie>();

			ID_DP_DIRECTE_Unique = atts.getValue("ano:unique-id");
			ID_Dpdirecte = "";
			compteur++;
			PYMT_METH_NodeId = "";
			PYMT_METH = "";
			TYPE_TIERS = "";
			CODE_APPLI = "";

		}

		// Pushed for every element; each return path of endElement pops it exactly once.
		chars.push(new StringBuffer());
	}


	@Override
	public Vector<Anomalie> endElement(
			String uri,
			String localName,
			String qName,
			String xpath) throws SAXException {

		String erreur = "";

		// peek, done before the pop, yields the text of the element now closing.
		if (xpath.equals(ENTETE_ID_AE))
			ID_Dpdirecte = chars.peek().toString();


		//Sauvegarder son contenu
		if (xpath.equals(CODE_PYMT_METH_PATH)) {
			PYMT_METH = chars.peek().toString();
		}else if( xpath.equals(TYPE_TIERS_PATH)){
			TYPE_TIERS =  chars.peek().toString();

		}
		else if (xpath.equals(CODE_APPLI_PATH))
			CODE_APPLI = chars.peek().toString();


		// ENTETE closes after its children, so all header values are set by this point. Example:
		// TYPE_TIERS "ZREG" with PYMT_METH "A" fails; TYPE_TIERS "XYZ" with "D" fails; a
		// CODE_APPLI of "ABC" skips the check.
		if(xpath.equals(ENTETE_PATH)) {

			//Si l'appli est CRG
			if(CODE_APPLI.startsWith("CRG")) {
				//La zone PYMT_METH doit valoir "D" pour un tiers ZREG et "A", "E", "V", "O", ou "W" sinon
				if((TYPE_TIERS.equals("ZREG") && !PYMT_METH.equals("D")) || (
						!TYPE_TIERS.equals("ZREG") && !PYMT_METH.equals("A") && !PYMT_METH.equals("E") && !PYMT_METH.equals("V") && !PYMT_METH.equals("O") && !PYMT_METH.equals("W"))) {
					erreur = "Les valeurs autorisées de la zone PYMT_METH ne sont pas respectées.";
					String msg = (numLigneTexte.length() > 0)? "Ligne n°" + numLigneTexte + " : " : "";
					msg += getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
					msg = msg.replaceAll(MSG_COMPTEUR, String.valueOf(compteur));
					// quoteReplacement makes replaceAll treat a $ or \ in the value literally, not
					// as a group reference.
					msg = msg.replaceAll(MSG_ENTETE_IDAE, Matcher.quoteReplacement(ID_Dpdirecte));
					msg = msg.replaceAll(MSG_PYMT_METH, Matcher.quoteReplacement(PYMT_METH));
					msg = msg.replaceAll(MSG_ERREUR, erreur);

					// Selects the DP_DIRECTE element by the ano:unique-id captured at its start.
					String path = "@ano:unique-id='" + ID_DP_DIRECTE_Unique + "'";

					String anoId = IdGenerator.nextId();
					String libelleLien = "Entete " + ID_Dpdirecte;

					Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
					xslParams.put("anoId", anoId);
					xslParams.put("presentation", "src");

					Anomalie ano = new Anomalie(
							anoId,
							getDocumentModel().getControlById(CTRL_ID).getId(),
							getDocumentModel().getControlById(CTRL_ID).getLibelle(),
							getDocumentModel().getDocumentId(),
							"FEN0029A",
							"DP_DIRECTE",
							ID_Dpdirecte,
							localName,
							libelleLien,
							msg,
							getDocumentModel().getControlById(CTRL_ID).getRegle().getHtmlContent(),
							getDocumentModel().getControlById(CTRL_ID).getSeverity(),
							path,
							xslParams);

					//Attacher le noeud PYMT_METH
					ano.addNode(new Node(PYMT_METH_NodeId));
					//Ajouter a la liste des anomalies
					anomalies.add(ano);
				}
				// Early pop for the CRG case. Otherwise the ENTETE end falls through to the final
				// pop, so the buffer is still popped only once.
				chars.pop();
				return null;

			}

		} else if (xpath.equals(RESET_COUNTER_PATH)) {

			// Returns the list even when it is empty.
			chars.pop();

			//Retourner les anomalies detectees
			return anomalies;
		}

		chars.pop();
		return null;
	}

	@Override
	public void characters(
			char[] ch,
			int start,
			int length,
			String xpath) throws SAXException {
		// A parser may split one text node over several calls, so the pieces are appended.
		chars.peek().append(ch, start, length);

	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {

	}

	@Override
	public void processingInstruction(String target, String data, String xpath) throws SAXException {

	}

	@Override
	public void skippedEntity(String name, String xpath) throws SAXException {

	}

	@Override
	public void setParameters(Hashtable<String, Object> params) {
		hParams =  params;
	}

	@Override
	public void setDocumentLocator(Locator locator) {

	}

	@Override
	public void startDocument() throws SAXException {
		logger.info("In CTL-M202");
	}

	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {

	}

	@Override
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {

	}

}
