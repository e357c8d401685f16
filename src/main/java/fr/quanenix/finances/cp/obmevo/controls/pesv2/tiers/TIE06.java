/*
 * Validates the bank details of each third party (Tiers) in a PES expense or revenue bordereau
 * while a SAX-style stream is parsed, and returns anomalies per Piece. startElement records
 * bordereau and piece identifiers and, for each Tiers, the account values with their node ids,
 * resetting them when a Tiers, LigneDePiece or Piece opens. At the close of a Tiers, endElement
 * runs the MTIE11 to MTIE14 checks on the collected values, and at the close of a Piece it hands
 * back everything found for that piece. The anomaly list, counters and status are instance state,
 * so one instance follows one document in event order.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.tiers;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * 
 * Implémentation des validations <code>TIE06</code>.
 *
 */
public class TIE06 extends ControlUtilsPes {

	/**
	 * Control identifier, the simple class name, used in log lines and returned by getControlId.
	 */
	public static final String
		CTRL_ID = TIE06.class.getSimpleName();
	
	private static final Logger logger = Logger.getLogger(TIE06.class);
	
//	Erreurs de la pièce
	private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
	
//	Message d'anomalie
	private MessagesProvider messageAnomalie;

//	Nombre d'anomalies
	private int compteurAnos = 0;
	
//	Node id des éléments rencontrés
	private String ligneNodeId, tiersNodeId, idPayIntNodeId, idBancIntNodeId,
		codeEtabNodeId, codeGuicNodeId, idCpteNodeId, cleRIBNodeId;
	/**
	 * Starts empty, unlike the other node ids, which stay null until the first Tiers opens.
	 */
	private String ibanNodeId = "";
//	Valeur des éléments rencontrés
	private String exercice, idBordereau, typeBordereau, idPce;
	/**
	 * modRegl is only filled from the expense-side path, so on a revenue document it stays "" and
	 * the MTIE13 guard always passes.
	 */
	private String idPayInt, idBancInt, modRegl = "", codeEtab, codeGuic, idCpte, cleRIB;
	private String iban = "";
	/**
	 * Set by the root element; it picks the node anomalies are attached to and is passed to every
	 * addPesAnomalie call.
	 */
	private boolean isDepense = false;
	
	/**
	 * Paths are matched with endsWith, so these suffixes match whatever precedes them in the
	 * current xpath.
	 */
	private static final String ON_RETURN_ANOMALIE = "/Bordereau/Piece/";
	private static final String CHEMIN_TIERS_IDPAYINT = "/Bordereau/Piece/LigneDePiece/Tiers/CpteBancaire/IdPayInt/";
	private static final String CHEMIN_TIERS_IDBANCINT = "/Bordereau/Piece/LigneDePiece/Tiers/CpteBancaire/IdBancInt/";
	private static final String CHEMIN_TIERS_CODEETAB = "/Bordereau/Piece/LigneDePiece/Tiers/CpteBancaire/CodeEtab/";
	private static final String CHEMIN_TIERS_CODEGUIC = "/Bordereau/Piece/LigneDePiece/Tiers/CpteBancaire/CodeGuic/";
	private static final String CHEMIN_TIERS_IDCPTE = "/Bordereau/Piece/LigneDePiece/Tiers/CpteBancaire/IdCpte/";
	private static final String CHEMIN_TIERS_CLERIB = "/Bordereau/Piece/LigneDePiece/Tiers/CpteBancaire/CleRib/";
	private static final String CHEMIN_TIERS_IBAN = "/Bordereau/Piece/LigneDePiece/Tiers/CpteBancaire/IBAN/";
	
	/**
	 * Begins with PES_DepenseAller, so ModRegl is never captured for a revenue document.
	 */
	private static final String CHEMIN_MODREGL_DEPENSE = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/ModRegl/";
	
	/**
	 * Initialisation du contrôle.
	 */
	public void startDocument() throws SAXException {
		// Logs the start of the control with its identifier.
		logger.info(CTRL_ID + " : D\u00e9but du controle.");
		
//		Initialisation des message d'anomalie
		messageAnomalie = getMessagesProvider();
		
		setStatusControle(2); // En cours
	}

	/**
	 * Événement de début de noeud.
	 */
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
			throws SAXException {

		if (xpath.endsWith("/Bordereau/Piece/LigneDePiece/Tiers/")) {
			// Resetting every value and node id at each Tiers start stops a missing element from
			// inheriting the previous third party's value.
			idBancInt = ""; idPayInt = ""; iban = "";
			cleRIB = ""; idCpte = ""; codeGuic = ""; codeEtab = "";
			idBancIntNodeId = ""; idPayIntNodeId = ""; ibanNodeId = "";
			cleRIBNodeId = ""; idCpteNodeId = ""; codeGuicNodeId = "";
			codeEtabNodeId = "";
			tiersNodeId = atts.getValue("ano:node-id");
		} else if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
			// Each Piece starts with an empty anomaly list, which also clears the list returned
			// for the previous piece.
			anos.clear();
		} else if (xpath.endsWith("/Bordereau/Piece/LigneDePiece/")) {
			modRegl = "";
		}

		if (xpath.endsWith("/PES_DepenseAller/")) {
			isDepense = true;
		}
		if (xpath.endsWith("/PES_RecetteAller/")) {
			isDepense = false;
		}

		if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/")) {
			exercice = atts.getValue("V");
		} else if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/")) {
			idBordereau = atts.getValue("V");
		} else if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
			typeBordereau = atts.getValue("V");
		} else if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/IdPce/") ||
				xpath.endsWith("/Bordereau/Piece/BlocPiece/IdPce/")) {
			idPce = atts.getValue("V");
			
		} else if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/") ||
							xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/LigneDePiece/"))
		{
			// Kept in a separate if chain because the same LigneDePiece element also matches the
			// modRegl reset in the first chain.
			ligneNodeId = atts.getValue("ano:node-id");
			
		} else if (xpath.endsWith(CHEMIN_MODREGL_DEPENSE)) {
			modRegl = atts.getValue("V");
		} else if (xpath.endsWith(CHEMIN_TIERS_IDPAYINT)) {
			idPayInt = atts.getValue("V");
			idPayIntNodeId = atts.getValue("ano:node-id");
		} else if (xpath.endsWith(CHEMIN_TIERS_IDBANCINT)) {
			idBancInt = atts.getValue("V");
			idBancIntNodeId = atts.getValue("ano:node-id");
		} else if (xpath.endsWith(CHEMIN_TIERS_CODEETAB)) {
			codeEtab = atts.getValue("V");
			codeEtabNodeId = atts.getValue("ano:node-id");
		} else if (xpath.endsWith(CHEMIN_TIERS_CODEGUIC)) {
			codeGuic = atts.getValue("V");
			codeGuicNodeId = atts.getValue("ano:node-id");
		} else if (xpath.endsWith(CHEMIN_TIERS_IDCPTE)) {
			idCpte = atts.getValue("V");
			idCpteNodeId = atts.getValue("ano:node-id");
		} else if (xpath.endsWith(CHEMIN_TIERS_CLERIB)) {
			cleRIB = atts.getValue("V");
			cleRIBNodeId = atts.getValue("ano:node-id");
		} else if (xpath.endsWith(CHEMIN_TIERS_IBAN)) {
			iban = atts.getValue("V");
			ibanNodeId = atts.getValue("ano:node-id");
		}
	}

	/**
	 * Événement de fin de noeud. Gère les anomalies de contrôle.
	 */
	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName,
			String xpath) throws SAXException {

		if (xpath.endsWith("/Bordereau/Piece/LigneDePiece/Tiers/")) {
//			Noeud de rattachement : la ligne en dépense, le tiers en recette
			String nodeId = "";
			if (isDepense) {
				nodeId = ligneNodeId;
			} else {
				nodeId = tiersNodeId;
			}
			
//			MTIE11
			if ((idPayInt.equals("") && !idBancInt.equals("")) ||
					(!idPayInt.equals("") && idBancInt.equals("")))
			{
				// Exactly one of IdPayInt and IdBancInt is present. The anomaly points to the
				// element that exists and names the missing one under the attachment node, e.g.
				// idPayInt "" and idBancInt "X" marks the IdBancInt node and reports IdPayInt as
				// missing.
				Anomalie ano = addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense,
						exercice, typeBordereau, idBordereau, "MTIE11", null, "Piece", idPce);
				if (idPayInt.equals("")) {
					ano.addNode(idBancIntNodeId);
					ano.addNode(nodeId, "IdPayInt");
				} else {
					ano.addNode(idPayIntNodeId);
					ano.addNode(nodeId, "IdBancInt");
				}
				anos.add(ano);
			}
//			MTIE12
			if (!idPayInt.equals("") && idPayInt.length() != 4) {
				anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense,
						exercice, typeBordereau, idBordereau, "MTIE12", idPayIntNodeId,
						"Piece", idPce));
			}
//			MTIE13
			if (!modRegl.equals("06") && !codeEtab.equals("")) {
				if (!verifCleRIB(codeEtab, codeGuic, idCpte, cleRIB)) {
					Anomalie ano = addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense,
							exercice, typeBordereau, idBordereau, "MTIE13", null, "Piece", idPce);
					ano.addNode(codeEtabNodeId);
					ano.addNode(codeGuicNodeId);
					ano.addNode(idCpteNodeId);
					ano.addNode(cleRIBNodeId);
					anos.add(ano);
				}
			}
//			MTIE14
			if (!iban.equals("")) {
				// The key check is delegated to the inherited verifCleIBAN, and an empty IBAN is
				// skipped.
				if (!verifCleIBAN(iban)) { 
					anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense,
							exercice, typeBordereau, idBordereau, "MTIE14", ibanNodeId, "Piece",
							idPce));
				}
			}

//			Statut OK 
			if (getStatusControle() == 2) {
				// The status leaves 2 after the first Tiers is checked, so a document with no
				// Tiers keeps status 2 in the final log.
				setStatusControle(0);
			}
		}

//		Les anomalies sont renvoyées en fin de pièce
		if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
			// The running total across all pieces is logged by endDocument.
			compteurAnos += anos.size();
			// Returns the field itself, which the next Piece start clears, so the caller must use
			// or copy it before then.
			return anos;
		}
		// No anomalies are returned for any other element.
		return null;
	}

	public void setDocumentLocator(Locator locator) {
	}

	/**
	 * Fin du contrôle.
	 */
	public void endDocument() throws SAXException {
		// vStatuts is indexed by the current status code to give the label shown in the log.
		logger.info(CTRL_ID + " : Fin du controle. " + compteurAnos
				+ " anomalie(s). Statut : " + vStatuts[getStatusControle()]);
	}

	public void startPrefixMapping(String prefix, String uri, String xpath)
			throws SAXException {
	}

	public void endPrefixMapping(String prefix, String xpath)
			throws SAXException {
	}

	public void characters(char[] ch, int start, int length, String xpath)
			throws SAXException {
	}

	public void ignorableWhitespace(char[] ch, int start, int length,
			String xpath) throws SAXException {
	}

	public void processingInstruction(String target, String data, String xpath)
			throws SAXException {
	}

	public void skippedEntity(String name, String xpath) throws SAXException {
	}

	/**
	 * This control reads no parameters.
	 */
	public void setParameters(Hashtable<String, Object> params) {
	}

	@Override
	public String getControlId() {
		return CTRL_ID;
	}
}
