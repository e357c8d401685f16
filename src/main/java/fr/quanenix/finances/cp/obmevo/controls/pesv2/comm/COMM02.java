package fr.quanenix.finances.cp.obmevo.controls.pesv2.comm;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Node;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import nu.xom.Document;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Contrôle des attributs V contenant des caractères spéciaux définis dans la
 * table de référence du contrôle.
 */
public class COMM02 extends ControlUtilsPes {

	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger(COMM02.class);

	/**
	 * Identifiant du contrôle
	 */
	public static final transient String CTRL_ID = COMM02.class.getSimpleName();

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
	 * Expression régulière
	 */
	private String exprReg;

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
	 * Référence de table
	 */
	private Document tableRef;

	/**
	 * Pattern
	 */
	private static Pattern pattern;

	/**
	 * Matcher
	 */
	private static Matcher matcher;

	/**
	 * Chemin identifiant unique de PJ
	 */
	private static final String CHEMIN_PJ_IDUNIQUE = "/PES_PJ/PJ/IdUnique/";

	/**
	 * The character list is loaded from the reference table at each document start. A missing
	 * table or text node, or a list that does not compile, ends the parse with a SAXException.
	 * Status 2 means running, and it is moved to 0 at the end of PES_Aller only if no anomaly set
	 * 1.
	 */
	@Override
	public void startDocument() throws SAXException {
		logger.info(CTRL_ID + " : Début du controle.");
		messageAnomalie = getMessagesProvider();
		setStatusControle(2);
		tableRef = getTableReference(CTRL_ID);
		try {
			// The table text is wrapped in brackets to form a single character class: "$%" gives
			// "[$%]". Characters such as ']', '\\', '^' or '-' in the table keep their
			// character-class meaning.
			exprReg = "[" + tableRef.query("/liste/text()").get(0).getValue() + "]";
		} catch (final Exception e) {
			logger.error(new StringBuffer("La/Les table(s) de référence du controle").append(CTRL_ID)
					.append("n'est pas définie").toString());
			throw new SAXException(e);
		}

		try {

			pattern = Pattern.compile(exprReg);

		} catch (final PatternSyntaxException syntaxException) {
			logger.error("Problème de compilation de l'expression régulière : " + exprReg, syntaxException);
			throw new SAXException(syntaxException);
		}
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

		if (valAttributeV != null) {
			// Uses find(), not matches(): one listed character anywhere in V is enough. For
			// example, "[$%]" flags "a$b".
			matcher = pattern.matcher(valAttributeV);
			if (matcher.find()) {
				// Anything under PES_PJ goes to the PJ list, and only LigneDePiece content goes to
				// the piece list. Elements under Piece/BlocPiece fall to the bordereau list.
				if (xpath.contains("/PES_PJ/")) {
					anos_pj.add(addAnomalie("MCOM03", "PJ", nodeId));
				} else if (xpath.contains("/Bordereau/Piece/LigneDePiece/")) {
					anos_piece.add(addAnomalie("MCOM03", "Piece", nodeId));
				} else {
					anos.add(addAnomalie("MCOM03", "Bordereau", nodeId));
				}
			}
		}
		// Cleared so that the end of an enclosing element does not test the value again. A V is
		// tested only if no child element started after it.
		valAttributeV = null;

		if (xpath.endsWith("PES_Aller/") && getStatusControle() == 2) {
			setStatusControle(0);
		}

		// Each list is completed and returned when its scope closes: a PJ, a Piece or a Bordereau.
		// Its size is added to the count first. What the header left in the bordereau list with no
		// Bordereau after it, as in a file of attachments only, is returned when PES_Aller closes.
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
		} else if (xpath.endsWith(this.onReturnAnomalie) || (xpath.endsWith("PES_Aller/") && !anos.isEmpty())) {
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
		// Any anomaly sets status 1, which the end of PES_Aller never reverts.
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
