/*
 * For each LIGNE_CHARGE of a DP_DIRECTE that has neither ASSET_NO nor SUB_NUMBER, checks that the
 * header's BUS_AREA and the line's GL_ACCOUNT, COSTCENTER, FUNDS_CTR and FUNC_AREA are all
 * non-empty. startElement clears record state at a DP_DIRECTE start and line state at a
 * LIGNE_CHARGE start, and pushes a text buffer for every element. endElement stores field text
 * from the top buffer, checks each line as it closes and pops the buffer. The anomaly list of a
 * DP_DIRECTE is returned when it closes, and all other ends return null. BUS_AREA comes from
 * ENTETE, so a line sees it only if ENTETE closed before that line.
 */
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
 * Gestion des anomalies du DP_DIRECTE : contrôle des imputation
 * 
 */

public class M203 extends AbstractUnitControl {

	private static final Logger logger = Logger.getLogger(M203.class);

	public static final String CTRL_ID = "CTL-M203";


	private Hashtable<String, Object> hParams;


	private String ID_Dpdirecte = "";
	/**
	 * Incremented at each DP_DIRECTE start and never reset here, so #NOMBRE_DPDIRECTE# holds the
	 * record's ordinal in the document.
	 */
	private int compteur = 0;
	private String ID_DP_DIRECTE_Unique = "";
	private String numLigneTexte = "";

	/**
	 * The ano:node-id of the current LIGNE_CHARGE, attached to its anomaly.
	 */
	private String LIGNE_CHARGE_NodeId = "";
	
	
	//Les zones à controler lors de l'analyse
	private String GL_ACCOUNT = "";
	private String COSTCENTER = "";
	private String FUNDS_CTR = "";
	private String FUNC_AREA_ = "";
	private String ASSET_NO = "";
	private String SUB_NUMBER = "";
	/**
	 * Header value, cleared only at a DP_DIRECTE start and shared by all of its lines; the line
	 * fields above are cleared at each LIGNE_CHARGE start.
	 */
	private String BUS_AREA = "";

	


	/**
	 * Cleared at each LIGNE_CHARGE, so a line without NUM_LIGNE reports an empty
	 * #NUM_LIGNE#.
	 */
	private String NUM_LIGNE = "";
	
	
	/**
	 * Placeholders in the control's HTML message template.
	 */
	private static final String MSG_COMPTEUR = "#NOMBRE_DPDIRECTE#";
	private static final String MSG_ENTETE_IDAE = "#ENTETE_IDAE#";
	private static final String MSG_NUM_LIGNE = "#NUM_LIGNE#";
	private static final String MSG_ERREUR = "#ERREUR#";


	/**
	 * Compared with equals against the xpath argument, so the trailing slash is part of the match.
	 */
	public static final transient String RESET_COUNTER_PATH = "FEN0029A/DP_DIRECTE/";

	public static final transient String LIGNE_CHARGE_PATH = "FEN0029A/DP_DIRECTE/LIGNE_CHARGE/";
	public static final transient String LIGNE_CHARGE_ID_PATH = "FEN0029A/DP_DIRECTE/LIGNE_CHARGE/ID_AE/";
	
	
	public static final transient String NUM_LIGNE_PATH = "FEN0029A/DP_DIRECTE/LIGNE_CHARGE/NUM_LIGNE/";
	
	
	public static final transient String ENTETE_ID_AE = "FEN0029A/DP_DIRECTE/ENTETE/ID_AE/";
	public static final transient String ENTETE_PATH = "FEN0029A/DP_DIRECTE/ENTETE/";

	
	public static final transient String ASSET_NO_PATH = "FEN0029A/DP_DIRECTE/LIGNE_CHARGE/ASSET_NO/";
	public static final transient String SUB_NUMBER_PATH = "FEN0029A/DP_DIRECTE/LIGNE_CHARGE/SUB_NUMBER/";
	public static final transient String BUS_AREA_PATH = "FEN0029A/DP_DIRECTE/ENTETE/BUS_AREA/";
	public static final transient String GL_ACCOUNT_PATH = "FEN0029A/DP_DIRECTE/LIGNE_CHARGE/GL_ACCOUNT/";
	public static final transient String COSTCENTER_PATH = "FEN0029A/DP_DIRECTE/LIGNE_CHARGE/COSTCENTER/";
	public static final transient String FUNDS_CTR_PATH = "FEN0029A/DP_DIRECTE/LIGNE_CHARGE/FUNDS_CTR/";
	public static final transient String FUNC_AREA_PATH = "FEN0029A/DP_DIRECTE/LIGNE_CHARGE/FUNC_AREA/";
	
	
	
	public static final transient String ID_AE_PATH = "FEN0029A/DP_DIRECTE/ENTETE/ID_AE/";
	public static final transient String RETURN_ANOMALIES_PATH = "FEN0029A/DP_DIRECTE/";


	/**
	 * Each element start pushes a buffer and each end pops one, so the top buffer holds only the
	 * text of the innermost open element.
	 */
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	Vector<Anomalie> anomalies = null;


	public M203() {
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

		// A new DP_DIRECTE gets a fresh anomaly list and a cleared BUS_AREA, so one record's
		// header value never carries into the next.
		if(xpath.equals(RESET_COUNTER_PATH)) {
			anomalies = new Vector<Anomalie>();

			ID_DP_DIRECTE_Unique = atts.getValue("ano:unique-id");

			BUS_AREA = "";
			ID_Dpdirecte = "";
			compteur++;

		}
		//Remise à vide des zones necessaires pour l'analyse
		if (xpath.equals(LIGNE_CHARGE_PATH)) {
			// Clearing per line means a field that is absent from this line reads as "", not as
			// the previous line's value, and so counts as missing.
			LIGNE_CHARGE_NodeId = "";
			NUM_LIGNE = "";
			SUB_NUMBER = "";
			GL_ACCOUNT = "";
			COSTCENTER = "";
			FUNDS_CTR = "";
			FUNC_AREA_ = "";
			ASSET_NO = "";
			
			LIGNE_CHARGE_NodeId  = atts.getValue("ano:node-id");
		}
		
		
		

		// Refreshed at every LIGNE_CHARGE start, with "" when LineTxt is absent. A message therefore
		// uses the LineTxt of the LIGNE_CHARGE element.
		if (xpath.equals(LIGNE_CHARGE_PATH)) {
		if(atts.getValue("txt2xml:LineTxt") != null)
			numLigneTexte  = atts.getValue("txt2xml:LineTxt");
		else
			numLigneTexte  = "";
		}

		// Matched by exactly one pop on every return path of endElement.
		chars.push(new StringBuffer());
	}


	@Override
	public Vector<Anomalie> endElement(
			String uri,
			String localName,
			String qName,
			String xpath) throws SAXException {

		String erreur = "";
		
		// Tested apart from the else-if chain below, since these paths are independent of it.
		if (xpath.equals(NUM_LIGNE_PATH)) 
			NUM_LIGNE = chars.peek().toString();
		
		
		if (xpath.equals(ENTETE_ID_AE)) 
			ID_Dpdirecte = chars.peek().toString();
		
		// Only one field path can equal xpath, so the chain stores at most one value per call,
		// read from the buffer before it is popped.
		if (xpath.equals(ASSET_NO_PATH))
			ASSET_NO = chars.peek().toString();
		
		else if (xpath.equals(SUB_NUMBER_PATH))
			SUB_NUMBER = chars.peek().toString();
	
		//Récuperer les différentes données pour analyse
		else if (xpath.equals(BUS_AREA_PATH))
			BUS_AREA = chars.peek().toString();
		
		else if (xpath.equals(GL_ACCOUNT_PATH))
			GL_ACCOUNT = chars.peek().toString();
		
		else if (xpath.equals(COSTCENTER_PATH))
			COSTCENTER = chars.peek().toString();
		
		else if (xpath.equals(FUNDS_CTR_PATH))
			FUNDS_CTR  = chars.peek().toString();
		
		else if (xpath.equals(FUNC_AREA_PATH))
			FUNC_AREA_ = chars.peek().toString();

		//Lors de la rencontre d'un noeud de ligne de charge par la fin on l'analyse	
		
		if(xpath.equals(LIGNE_CHARGE_PATH)) {
	
			// The nested if has no braces, so the imputation check runs only when both ASSET_NO
			// and SUB_NUMBER are empty. Example: ASSET_NO "", SUB_NUMBER "" and COSTCENTER "" give
			// an anomaly; ASSET_NO "12" skips the check whatever the other fields hold.
			if(ASSET_NO.length() == 0 && SUB_NUMBER.length() == 0)
				if(BUS_AREA.length() == 0 || GL_ACCOUNT.length() == 0 || COSTCENTER.length() == 0 || FUNDS_CTR.length() == 0 || FUNC_AREA_.length() == 0) {
					erreur = "Pour une DP sur charges, les données d'imputation sont obligatoires";
					// The "Ligne n°" prefix uses the LineTxt of the LIGNE_CHARGE element and is
					// omitted when that attribute was absent.
					String msg = (numLigneTexte.length() > 0)? "Ligne n°" + numLigneTexte + " : " : "";
					msg += getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
					msg = msg.replaceAll(MSG_COMPTEUR, String.valueOf(compteur));
					// replace substitutes literally without regex, so special characters in the
					// values need no quoting here.
					msg = msg.replace(MSG_ENTETE_IDAE, ID_Dpdirecte);
					msg = msg.replace(MSG_NUM_LIGNE, NUM_LIGNE);
					msg = msg.replaceAll(MSG_ERREUR, erreur);

					// Selects the enclosing DP_DIRECTE by its ano:unique-id; the line itself is
					// pointed to by the attached node.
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

					//Attacher le noeud LIGNE_CHARGE
					ano.addNode(new Node(LIGNE_CHARGE_NodeId));
					//Ajouter a la liste des anomalies
					anomalies.add(ano);
				}
			// Pops and returns null whether or not an anomaly was added; the list is only returned
			// when the DP_DIRECTE closes.
			chars.pop();
			return null;
			
		}else  if (xpath.equals(RESET_COUNTER_PATH)) {

			// Returns this record's list, possibly empty.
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
		// Appends, since one text node may reach this method in several pieces.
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
		// Logged once per document when parsing starts.
		logger.info("In CTL-M203");
	}

	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {

	}

	@Override
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {

	}

}
