package fr.quanenix.finances.cp.obmevo.controls.pesv2.comm;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Contrôle des attributs V valant "nc" / "NC" ou ne contenant que des zéros.
 */
public class COMM01 extends ControlUtilsPes {

	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger(COMM01.class);

	/**
	 * Identifiant du contrôle
	 */
	public static final transient String CTRL_ID = COMM01.class.getSimpleName();

	/**
	 * Liste d'anomalies associées au bordereau
	 */
	private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();

	/**
	 * Liste d'anomalies associées à une ligne de pièce
	 */
	private final ArrayList<ControlReturn> anos_piece = new ArrayList<ControlReturn>();

	/**
	 * Liste d'anomalies associées à une PJ
	 */
	private final ArrayList<ControlReturn> anos_pj = new ArrayList<ControlReturn>();

	/**
	 * Objet contenant les messages des anomalies
	 */
	private MessagesProvider messageAnomalie;

	/**
	 * Compteur
	 */
	private int compteurAnos = 0;

	/**
	 * Spécifie ou se situe l'anomalie
	 */
	private static String onReturnAnomalie = "/Bordereau/";
	/**
	 * Variables statiques
	 */
	private static final String NC_LOWER="nc";
	private static final String NC_UPPER="NC";

	/**
	 * Identifiant d'un noeud
	 */
	private String nodeId;

	/**
	 * Exercice
	 */
	private String exercice;

	/**
	 * Identifiant du bordereau
	 */
	private String idBordereau;

	/**
	 * Type de bordereau
	 */
	private String typeBordereau;

	/**
	 * Identifiant unique du PJ
	 */
	private String idUnique;

	/**
	 * valeur d'un attribut de type V
	 */
	private String valAttributeV;

	/**
	 * Identifiant de la pièce
	 */
	private String idPiece = null;

	/**
	 * Indicateur de type de retour d'anomalies
	 */
	private boolean indReturnAnos;

	/**
	 * Indicateur de type de retour d'anomalies
	 */
	private boolean indReturnAnosPiece;

	/**
	 * Indicateur de type de retour d'anomalies
	 */
	private boolean indReturnAnosPj;

	/**
	 * Indicateur de dépense
	 */
	private boolean indDepense;

	/**
	 * Indicateur de recette
	 */
	private boolean indRecette;

	/**
	 * Indicateur de PJ
	 */
	private boolean indPj = false;

	/**
	 * Ensemble des balises authorisées
	 */
	private static final HashSet<String> AUTHORIZED_TAG = new HashSet<String>();

	/**
	 * Chemin identifiant unique de PJ
	 */
	private static final String CHEMIN_PJ_IDUNIQUE = "/PES_PJ/PJ/IdUnique/";

	static {
		// Elements whose V may be empty or all zeros without raising MCOM02. The check uses the
		// local name only and is case sensitive, which is why both TvaIntraCom and TVAIntraCom are
		// listed.
		AUTHORIZED_TAG.add("InfoDematerialisee");
		AUTHORIZED_TAG.add("Majo");
		AUTHORIZED_TAG.add("TvaIntraCom");
		AUTHORIZED_TAG.add("TVAIntraCom");
		AUTHORIZED_TAG.add("RecTVA");
		AUTHORIZED_TAG.add("Dgp");
		AUTHORIZED_TAG.add("CodRes");
		AUTHORIZED_TAG.add("CleRib");
		AUTHORIZED_TAG.add("CodBud");
		AUTHORIZED_TAG.add("CodeGuic");
		AUTHORIZED_TAG.add("IdLigneOrig");
		AUTHORIZED_TAG.add("TypDep");
		AUTHORIZED_TAG.add("Fonction");
	}

	/**
	 * Status 2 means the control is running. addAnomalie sets 1, and the end of PES_Aller sets 0
	 * only while the status is still 2, so a single anomaly anywhere keeps status 1. endDocument
	 * uses this value as an index into vStatuts.
	 */
	@Override
	public void startDocument() throws SAXException {
		logger.info(CTRL_ID + " : Début du controle.");
		messageAnomalie = getMessagesProvider();
		setStatusControle(2);
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes atts,
			final String xpath) throws SAXException {

		// The last endElement returned this same list instance, and it is emptied here. The caller
		// must consume it before the next element starts.
		if (indReturnAnos) {
			indReturnAnos = false;
			anos.clear();
		}
		if (indReturnAnosPiece) {
			indReturnAnosPiece = false;
			anos_piece.clear();
		}
		if (indReturnAnosPj) {
			this.indReturnAnosPj = false;
			this.anos_pj.clear();
		}

		// These three flags are exclusive, and the last root element seen decides which details
		// completeAnomalie fills in.
		if (xpath.endsWith("/PES_DepenseAller/")) {
			indDepense = true;
			indRecette = false;
			indPj = false;
		}
		if (xpath.endsWith("/PES_RecetteAller/")) {
			indRecette = true;
			indDepense = false;
			indPj = false;
		}
		if (xpath.endsWith("/PES_PJ/")) {
			indPj = true;
			indDepense = false;
			indRecette = false;
			// Reset at each PES_PJ, so a PJ never reuses an IdUnique from an earlier PES_PJ.
			// Within one PES_PJ it changes only when the next IdUnique is read.
			idUnique = "";
		}
		if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/")) {
			exercice = atts.getValue("V");
		}
		if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/")) {
			idBordereau = atts.getValue("V");
		}
		if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
			typeBordereau = atts.getValue("V");
		}

		if (xpath.endsWith(CHEMIN_PJ_IDUNIQUE)) {
			idUnique = atts.getValue("V");
		}
		// Both layouts of the piece identifier are accepted, and the last one read labels Piece
		// anomalies.
		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/IdPce/")
				|| xpath.endsWith("/Bordereau/Piece/BlocPiece/IdPce/")) {
			idPiece = atts.getValue("V");
		}
		// Read for every element, with or without V. A child's start overwrites the value taken
		// from its parent.
		valAttributeV = atts.getValue("V");
		nodeId = atts.getValue("ano:node-id");
	}

	@Override
	public ArrayList<ControlReturn> endElement(final String uri, final String localName, final String qName,
			final String xpath) throws SAXException {

		// The comparison is exact and case sensitive: "nc" and "NC" are flagged, but "Nc" or " nc"
		// are not.
		if (valAttributeV != null && (valAttributeV.equals(NC_LOWER) || valAttributeV.equals(NC_UPPER))) {
			// Anything under PES_PJ goes to the PJ list, and only LigneDePiece content goes to the
			// piece list. Elements under Piece/BlocPiece, such as IdPce, fall to the bordereau
			// list.
			if (xpath.contains("/PES_PJ/")) {
				anos_pj.add(addAnomalie("MCOM01", "PJ", nodeId));
			} else if (xpath.contains("/Bordereau/Piece/LigneDePiece/")) {
				anos_piece.add(addAnomalie("MCOM01", "Piece", nodeId));
			} else {
				anos.add(addAnomalie("MCOM01", "Bordereau", nodeId));
			}
		}

		// "^0*" must match the whole value, so "", "0" and "000" are flagged while "010" is not.
		if (valAttributeV != null && !AUTHORIZED_TAG.contains(localName) && valAttributeV.matches("^0*")) {
			if (xpath.contains("/PES_PJ/")) {
				anos_pj.add(addAnomalie("MCOM02", "PJ", nodeId));
			} else if (xpath.contains("/Bordereau/Piece/LigneDePiece/")) {
				anos_piece.add(addAnomalie("MCOM02", "Piece", nodeId));
			} else {
				anos.add(addAnomalie("MCOM02", "Bordereau", nodeId));
			}
		}
		// Cleared so that the end of an enclosing element does not test the value again. A V is
		// tested only if no child element started after it.
		valAttributeV = null;

		if (xpath.endsWith("PES_Aller/") && getStatusControle() == 2) {
			setStatusControle(0);
		}

		// Each list is completed and returned when its scope closes: a PJ, a Piece or a Bordereau.
		// Its size is added to the count before the list is handed out.
		if (xpath.endsWith("/PES_PJ/PJ/")) {
			for (final ControlReturn anomalie : anos_pj) {
				completeAnomalie((Anomalie) anomalie, "PJ");
			}
			indReturnAnosPj = true;
			compteurAnos += anos_pj.size();
			return anos_pj;
		}
		if (xpath.endsWith("/Bordereau/Piece/")) {
			for (final ControlReturn anomalie : anos_piece) {
				completeAnomalie((Anomalie) anomalie, "Piece");
			}
			indReturnAnosPiece = true;
			compteurAnos += anos_piece.size();
			return anos_piece;
		} else if (xpath.endsWith(this.onReturnAnomalie)) {
			for (final ControlReturn anomalie : anos) {
				completeAnomalie((Anomalie) anomalie, "Bordereau");
			}
			indReturnAnos = true;
			compteurAnos += anos.size();
			return anos;
		}
		return null;
	}

	@Override
	public void setDocumentLocator(final Locator locator) {
	}

	@Override
	public void endDocument() throws SAXException {
		logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. ").append(compteurAnos)
				.append(" anomalie(s). Statut : ").append(vStatuts[this.getStatusControle()]));
	}

	@Override
	public void startPrefixMapping(final String prefix, final String uri, final String xpath) throws SAXException {
	}

	@Override
	public void endPrefixMapping(final String prefix, final String xpath) throws SAXException {
	}

	@Override
	public void characters(final char[] ch, final int start, final int length, final String xpath)
			throws SAXException {
	}

	@Override
	public void ignorableWhitespace(final char[] ch, final int start, final int length, final String xpath)
			throws SAXException {
	}

	@Override
	public void processingInstruction(final String target, final String data, final String xpath) throws SAXException {
	}

	@Override
	public void skippedEntity(final String name, final String xpath) throws SAXException {
	}

	/**
	 * Définit des paramètres supplémentaires
	 *
	 * @param params
	 */
	@Override
	public void setParameters(Hashtable<String, Object> params) {
	}

	/**
	 * Cette méthode récupère les informations se trouvant dans les fichiers
	 * <br>
	 * messages et en renvoie une anomalie
	 *
	 * @param idMessage l'identifiant du message de l'anomalie dans le fichier
	 *            <br>
	 *            messages
	 * @param localName le nom de la balise où se situe l'anomalie
	 * @param idNode l'identifiant du noeud
	 * @return l'anomalie associé à l'identifiant du message
	 */
	private Anomalie addAnomalie(final String idMessage, final String localName, final String idNode) {
		this.setStatusControle(1);
		final Anomalie ano = new Anomalie(getDocumentModel(), CTRL_ID);
		ano.setRegle(messageAnomalie.getRegleFonctionnelle(idMessage));
		ano.setMessage(messageAnomalie.getLibelle(idMessage));
		ano.setIdMessage(idMessage);
		ano.setSeverity(messageAnomalie.getSeverity(idMessage));
		ano.setSeverityHelios(messageAnomalie.getSeverityHelios(idMessage));
		ano.setElementEnAnomalie(localName);
		ano.addNode(new Node(idNode));
		return ano;
	}

	/**
	 * Compléte les informations de l'anomalie
	 *
	 * @param ano
	 * @param localName
	 */
	private void completeAnomalie(final Anomalie ano, final String localName) {
		// Bordereau and PJ details are exclusive because the flags are. With no flag set, the
		// anomaly keeps only what addAnomalie gave it.
		final Hashtable<String, Object> xslParams = new Hashtable<String, Object>();
		/* Cas bordereaux */
		if (indDepense || indRecette) {
			if ("Bordereau".equals(localName)) {
				xslParams.put("elementId", "Bordereau");
				xslParams.put("mandatId", "");
			} else {
				xslParams.put("elementId", "");
				xslParams.put("mandatId", idPiece);
			}
			xslParams.put("browser-destination", "internal");
			xslParams.put("anoId", ano.getIdObject());
			ano.setXslParams(xslParams);

			ano.setEtatID(indDepense ? "PES_DepenseAller" : "PES_RecetteAller");
			ano.setElementImportable(indDepense ? "BordereauDepense" : "BordereauRecette");
			ano.setIdElementImportable(idBordereau);
			// The key is built from the bordereau header. For example, exercice "A", type "B" and
			// id "12" give "@added:primary-key='A-B-12'".
			ano.setxPath("@added:primary-key='" + exercice + "-" + typeBordereau + "-" + idBordereau + "'");
			if ("Bordereau".equals(localName)) {
				ano.setLibelleLien(localName + " " + idBordereau);
			} else {
				// Piece anomalies are labelled with the last IdPce read, and Bordereau anomalies
				// with the bordereau id.
				ano.setLibelleLien(localName + " " + idPiece);
			}
		}

		/* Cas PJ */
		if (indPj) {
			xslParams.put("elementId", "PJ");
			xslParams.put("browser-destination", "internal");
			xslParams.put("anoId", ano.getIdObject());
			ano.setXslParams(xslParams);

			ano.setEtatID("PES_PJ");
			ano.setElementImportable("PJ");
			ano.setIdElementImportable(idUnique);
			// Locates the PJ by its IdUnique value, for example "n:IdUnique/@V='X9'".
			ano.setxPath("n:IdUnique/@V='" + idUnique + "'");
			ano.setLibelleLien("PJ " + idUnique);
		}
	}

	/**
	 * Méthode de récupération du nom du contrôle
	 *
	 * @return CTRL_ID class name
	 */
	@Override
	public String getControlId() {
		return CTRL_ID;
	}

}
