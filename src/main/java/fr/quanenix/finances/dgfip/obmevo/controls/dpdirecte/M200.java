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
 * Validation des données de type DP_DIRECTE
 * 
 * 
 * */
public class M200 extends AbstractUnitControl {

	private static final Logger logger = Logger.getLogger(M200.class);
	  
	// id du controle
	public static final String CTRL_ID = "CTL-M200";

	private Hashtable<String, Object> hParams;
	private String ID_Dpdirecte = "";
	private int compteur = 0; // compteur des DP_DIRECTE rencontrées,
								// pour le message
	private String ASSET_NO = "";
	private String SUB_NUMBER = "";
	private String CODE_MVT_IMMO = "";
	private String ID_DP_DIRECTE_Unique = "";
	private String numLigneTexte = "";
	private String LIGNE_CHARGE_NodeId = "";
	private String NUM_LIGNE = "";
	
	// les différentes parties pour construire le message texte
	private static final String MSG_COMPTEUR = "#NOMBRE_DPDIRECTE#";
	private static final String MSG_ENTETE_IDAE = "#ENTETE_IDAE#";
	private static final String MSG_NUM_LIGNE = "#NUM_LIGNE#";
	private static final String MSG_ERREUR = "#ERREUR#";

	// constantes pour aider à la validation
	public static final transient String RESET_COUNTER_PATH = "FEN0029A/DP_DIRECTE/";
	public static final transient String LIGNE_CHARGE_PATH = "FEN0029A/DP_DIRECTE/LIGNE_CHARGE/";
	public static final transient String LIGNE_CHARGE_ID_PATH = "FEN0029A/DP_DIRECTE/LIGNE_CHARGE/ID_AE/";
	public static final transient String ENTETE_ID_AE = "FEN0029A/DP_DIRECTE/ENTETE/ID_AE/";
	
	public static final transient String NUM_LIGNE_PATH = "FEN0029A/DP_DIRECTE/LIGNE_CHARGE/NUM_LIGNE/";
	public static final transient String ENTETE_PATH = "FEN0029A/DP_DIRECTE/ENTETE/";
	
	public static final transient String ASSET_NO_PATH = "FEN0029A/DP_DIRECTE/LIGNE_CHARGE/ASSET_NO/";
	public static final transient String SUB_NUMBER_PATH ="FEN0029A/DP_DIRECTE/LIGNE_CHARGE/SUB_NUMBER/";
	public static final transient String CODE_MVT_IMMO_PATH = "FEN0029A/DP_DIRECTE/LIGNE_CHARGE/CODE_MVT_IMMO/";
	
	public static final transient String ID_AE_PATH = "FEN0029A/DP_DIRECTE/ENTETE/ID_AE/";
	public static final transient String RETURN_ANOMALIES_PATH = "FEN0029A/DP_DIRECTE/";

	
	// on accumule le contenu textuel des balises dans une pile, car les
	// blocs sont imbriqués : on empile à l'ouverture d'une balise, on
	// complète le sommet de la pile dans characters(), et on dépile en
	// fin d'élément.
	private Stack<StringBuffer> chars = new Stack<StringBuffer>();
	/**
	 * Created afresh at each DP_DIRECTE start and returned at its end. Paths are compared with
	 * equals and all lie under FEN0029A/DP_DIRECTE/, so it is never null when a LIGNE_CHARGE
	 * closes.
	 */
	Vector<Anomalie> anomalies = null;

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts, String xpath) throws SAXException {
		
		// Same path as RETURN_ANOMALIES_PATH: a block's start resets what its end returns.
		// compteur is 1 for the first block and is never reset, so it numbers blocks across the
		// whole document.
		if (xpath.equals(RESET_COUNTER_PATH)) {
			anomalies = new Vector<Anomalie>();
			ID_DP_DIRECTE_Unique = atts.getValue("ano:unique-id");
			ID_Dpdirecte = "";
			compteur++;
		}
		
		// Clearing at each line start keeps values from a previous LIGNE_CHARGE from triggering or
		// hiding the check.
		if (xpath.equals(LIGNE_CHARGE_PATH)) {
			ASSET_NO="";
			SUB_NUMBER="";
			CODE_MVT_IMMO="";
			LIGNE_CHARGE_NodeId="";
			NUM_LIGNE="";
			LIGNE_CHARGE_NodeId = atts.getValue("ano:node-id");
		}
		
		// Set at each LIGNE_CHARGE start, so when LIGNE_CHARGE closes it holds that line's own
		// attribute, or "" if it had none.
		if (xpath.equals(LIGNE_CHARGE_PATH)) {
			if(atts.getValue("txt2xml:LineTxt")!=null){			
				numLigneTexte=atts.getValue("txt2xml:LineTxt");
			}else{
				numLigneTexte="";
			}
		}
		
		
		chars.push(new StringBuffer());
	}

	@Override
	public Vector<Anomalie> endElement(String uri, String localName,
			String qName, String xpath) throws SAXException {
		Anomalie ano;
		String erreur ="";
	
		
		// ID_AE sits under ENTETE, so it reaches the message only for lines that close after it in
		// the same block; for earlier lines it is still "".
		if (xpath.equals(ID_AE_PATH)) {
			ID_Dpdirecte = chars.peek().toString();
		}
		
		if (xpath.equals(NUM_LIGNE_PATH)) {
			NUM_LIGNE = chars.peek().toString();
		}
		
		
		// Text is not trimmed, so whitespace-only content counts as present.
		if (xpath.equals(ASSET_NO_PATH)) {
			ASSET_NO = chars.peek().toString();
		} else if (xpath.equals(SUB_NUMBER_PATH)) {
			SUB_NUMBER = chars.peek().toString();
		} else if (xpath.equals(CODE_MVT_IMMO_PATH)) {
				CODE_MVT_IMMO = chars.peek().toString();
		}
		
		
		if (xpath.equals(LIGNE_CHARGE_PATH)) {
			// Anomaly only when ASSET_NO and SUB_NUMBER are both non-empty and CODE_MVT_IMMO is
			// empty; a line with only one of the first two passes.
			if ((ASSET_NO.length() != 0 && SUB_NUMBER.length() != 0)
					&& CODE_MVT_IMMO.length() == 0) {
				erreur = "Pour une DP sur immobilisation le code mouvement immobilisation est obligatoire";
				String msg = "";
				// The line prefix is left out when no line number attribute was seen.
				if (numLigneTexte.length() > 0) {
					msg = "Ligne n°" + numLigneTexte + " : ";
				}
				msg += getDocumentModel().getControlById(CTRL_ID).getMessage().getHtmlContent();
				msg = msg.replaceAll(MSG_COMPTEUR, String.valueOf(compteur));
				
				msg=msg.replace(MSG_ENTETE_IDAE, ID_Dpdirecte);
				msg=msg.replace(MSG_NUM_LIGNE, NUM_LIGNE);
				msg=msg.replaceAll(MSG_ERREUR, erreur );
				// la chaîne qui permettra de localiser le données XML pour
				// l'affichage de l'anomalie dans le document d'origine
				String path = "@ano:unique-id='" + ID_DP_DIRECTE_Unique + "'";
				// génération de l'identifiant de l'anomalie (doit être unique )
				String anoId = IdGenerator.nextId();
				// libellé affiché pour le système de liens
				String libelleLien = "Entete " + ID_Dpdirecte;
				Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
				xslParams.put("anoId", anoId);
				xslParams.put("presentation", "src");
				// création de l'anomalie et ajout à la liste retournée
				ano = new Anomalie(
						anoId, // id unique
						getDocumentModel().getControlById(CTRL_ID).getId(),// code
						// controle
						getDocumentModel().getControlById(CTRL_ID).getLibelle(),// LIbellé
						// controle
						getDocumentModel().getDocumentId(), // document id
						"FEN0029A", // code interface
						"DP_DIRECTE", // code document
						ID_Dpdirecte,// libelle du type de conteneur
						// (balise document) de l'anomalie
						localName, // noeud en cours de traitement
						libelleLien, // libelle lien
						msg,
						getDocumentModel()
								.getControlById(CTRL_ID).getRegle()
								.getHtmlContent(), getDocumentModel().getControlById(
										CTRL_ID).getSeverity(), path, xslParams);
				// Attaches the LIGNE_CHARGE node so the display can point at the line rather than
				// only the block.
				ano.addNode(new Node(LIGNE_CHARGE_NodeId));
				anomalies.add(ano);				
			} 
			// Every branch pops exactly once, keeping the stack in step with element depth.
			chars.pop();			
			return null;
		} else if (xpath.equals(RETURN_ANOMALIES_PATH)) {
			chars.pop();
			// The block's list, possibly empty.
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
		logger.info("In CTL-M200");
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
