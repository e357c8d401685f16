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
 * - Si le code appli commence par CRG alors : o Le code pays OSD et la date de
 * conversion sont obligatoires.
 * 
 * */

public class M201 extends AbstractUnitControl {

	private static final Logger logger = Logger.getLogger(M201.class);

	// id du controle
	public static final String CTRL_ID = "CTL-M201";

	private Hashtable<String, Object> hParams;
	private String ID_Dpdirecte = "";
	private int compteur = 0; // compteur des DP_DIRECTE rencontrées,
								// pour le message
	private String CODE_PAYS_OSD = "";
	private String TRANS_DATE = "";
	private String CODE_APPLI = "";
	private String ID_DP_DIRECTE_Unique = "";
	private String numLigneTexte = "";

	/**
	 * Attached to the anomaly so the display can point at the header node.
	 */
	private String entete_NodeId = "";

	// les différentes parties pour construire le message texte
	private static final String MSG_COMPTEUR = "#NOMBRE_DPDIRECTE#";
	private static final String MSG_ENTETE_IDAE = "#ENTETE_IDAE#";
	private static final String MSG_ERREUR = "#ERREUR#";

	// constantes pour aider à la validation
	public static final transient String RESET_COUNTER_PATH = "FEN0029A/DP_DIRECTE/";
	public static final transient String LIGNE_CHARGE_PATH = "FEN0029A/DP_DIRECTE/LIGNE_CHARGE/";
	public static final transient String LIGNE_CHARGE_ID_PATH = "FEN0029A/DP_DIRECTE/LIGNE_CHARGE/ID_AE/";
	public static final transient String ENTETE_ID_AE = "FEN0029A/DP_DIRECTE/ENTETE/ID_AE/";

	public static final transient String ENTETE_PATH = "FEN0029A/DP_DIRECTE/ENTETE/";
	public static final transient String CODE_PAYS_OSD_PATH = "FEN0029A/DP_DIRECTE/ENTETE/CODE_PAYS_OSD/";
	public static final transient String TRANS_DATE_PATH = "FEN0029A/DP_DIRECTE/ENTETE/TRANS_DATE/";
	public static final transient String CODE_APPLI_PATH = "FEN0029A/DP_DIRECTE/ENTETE/CODE_APPLI/";
	public static final transient String ID_AE_PATH = "FEN0029A/DP_DIRECTE/ENTETE/ID_AE/";
	public static final transient String RETURN_ANOMALIES_PATH = "FEN0029A/DP_DIRECTE/";

	// on accumule le contenu textuel des balises dans une pile, car les
	// blocs sont imbriqués : on empile à l'ouverture d'une balise, on
	// complète le sommet de la pile dans characters(), et on dépile en
	// fin d'élément.
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	Vector<Anomalie> anomalies = null;

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts, String xpath) throws SAXException {

		// The node id and line number are taken only from ENTETE, so the anomaly refers to the
		// header line.
		if (xpath.equals(ENTETE_PATH)) {
			entete_NodeId = atts.getValue("ano:node-id");
			if (atts.getValue("txt2xml:LineTxt") != null) {
				numLigneTexte = atts.getValue("txt2xml:LineTxt");
			} else {
				numLigneTexte = "";
			}
		} 

		// Same path as RETURN_ANOMALIES_PATH. Resetting the header fields per block keeps a
		// missing child in one block from being filled by the previous one; compteur is 1 for the
		// first block and never reset.
		if (xpath.equals(RESET_COUNTER_PATH)) {
			anomalies = new Vector<Anomalie>();
			ID_DP_DIRECTE_Unique = atts.getValue("ano:unique-id");
			ID_Dpdirecte = "";
			compteur++;
			CODE_PAYS_OSD = "";
			TRANS_DATE = "";
			CODE_APPLI = "";
		}

		chars.push(new StringBuffer());
	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName,
			String qName, String xpath) throws SAXException {
		String erreur = "";

		if (xpath.equals(ID_AE_PATH)) {
			ID_Dpdirecte = chars.peek().toString();
		}

		// Text is not trimmed, so whitespace-only content counts as a value.
		if (xpath.equals(CODE_PAYS_OSD_PATH)) {
			CODE_PAYS_OSD = chars.peek().toString();
		} else if (xpath.equals(TRANS_DATE_PATH)) {
			TRANS_DATE = chars.peek().toString();
		} else if (xpath.equals(CODE_APPLI_PATH)) {
			CODE_APPLI = chars.peek().toString();
		}

		// Children close before their parent, so CODE_APPLI, TRANS_DATE and CODE_PAYS_OSD are
		// already read when ENTETE ends.
		if (xpath.equals(ENTETE_PATH)) {
			// Only application codes beginning with "CRG" are checked; an empty code, or one in
			// lower case, passes. The anomaly is raised when either field is empty, for instance a
			// date given with no country.
			if (CODE_APPLI.startsWith("CRG")) {
				if ((TRANS_DATE.length() == 0) || (CODE_PAYS_OSD.length() == 0)) {
					erreur = "Pour COREGE, le code pays OSD et la date de conversion sont obligatoires.";
					String msg = "";
					if (numLigneTexte.length() > 0) {
						msg = "Ligne n°" + numLigneTexte + " : ";
					}
					msg += getDocumentModel().getControlById(CTRL_ID)
							.getMessage().getHtmlContent();

					msg = msg.replaceAll(MSG_COMPTEUR, String.valueOf(compteur));

					msg = msg.replace(MSG_ENTETE_IDAE, ID_Dpdirecte);

					msg = msg.replaceAll(MSG_ERREUR, erreur);
					// la chaîne qui permettra de localiser le données XML pour
					// l'affichage de l'anomalie dans le document d'origine
					String path = "@ano:unique-id='" + ID_DP_DIRECTE_Unique
							+ "'";
					// génération de l'identifiant de l'anomalie (doit être
					// unique )
					String anoId = IdGenerator.nextId();
					// libellé affiché pour le système de liens
					String libelleLien = "Entete " + ID_Dpdirecte;
					Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
					xslParams.put("anoId", anoId);
					xslParams.put("presentation", "src");
					// création de l'anomalie et ajout à la liste retournée
					Anomalie ano = new Anomalie(
							anoId, // id unique
							getDocumentModel().getControlById(CTRL_ID).getId(),// code
							// controle
							getDocumentModel().getControlById(CTRL_ID)
									.getLibelle(),// LIbellé
							// controle
							getDocumentModel().getDocumentId(), // document id
							"FEN0029A", // code interface
							"DP_DIRECTE", // code document
							ID_Dpdirecte,// libelle du type de conteneur
							// (balise document) de l'anomalie
							localName, // noeud en cours de traitement
							libelleLien, // libelle lien
							msg, getDocumentModel().getControlById(CTRL_ID)
									.getRegle().getHtmlContent(),
							getDocumentModel().getControlById(CTRL_ID)
									.getSeverity(), path, xslParams);
					// ajout d'un path de noeud associé si le document d'origine
					// affiche des données xml
					ano.addNode(new Node(entete_NodeId));
					// ENTETE closes inside DP_DIRECTE, so the list was created at that block's
					// start and is handed back when the block ends.
					anomalies.add(ano);
				} 
				// Headers whose code does not start with "CRG" skip this pop and use the final
				// one, so each path pops exactly once.
				chars.pop();
				return null;
			}
		} else if (xpath.equals(RETURN_ANOMALIES_PATH)) {
			chars.pop();
			// The block's list, empty when its header passed.
			return anomalies;
		}
		chars.pop();
		return null;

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
		logger.info("In CTL-M201");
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
