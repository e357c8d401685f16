/*
 * Raises MPJ07 when a PES_PJ PJ's IdUnique is referenced by a PJRef in a PES_DepenseAller or
 * PES_RecetteAller piece whose Support value is not "01". Start events track the current bordereau
 * and piece context and the PJRef Support. On each PJRef IdUnique they store a PjRefData keyed by
 * its V in a map that lives as long as the instance. In the PES_PJ part, each PJ's IdUnique is
 * looked up at the PJ end, which returns that PJ's anomaly list. The referencing pieces must
 * therefore be parsed by the same instance before the PJ they refer to.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.pj;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Une pièce justificative référencée par une pièce saisie en PESv2 doit
 * avoir un support égal à 01.
 */
public class PJ07 extends ControlUtilsPes {

	public final static String CTRL_ID = PJ07.class.getSimpleName();
	private final static Logger logger = Logger.getLogger(PJ07.class);
	private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
	private MessagesProvider messageAnomalie;
	private int compteurAnos = 0;
	/**
	 * Support and its node id belong to the PJRef being read and are reset when each PJRef opens.
	 */
	private String supportNodeId;
	private String idUniqueNodeId = "";
	/**
	 * Bordereau and piece context, overwritten as those elements are read and never reset.
	 */
	private String exercice;
	private String idBordereau;
	private String typeBordereau;
	private String idPce;
	private String support;
	private String idUnique = null;
	/**
	 * Keyed by PJRef IdUnique V; a later PJRef with the same value replaces the earlier entry, so
	 * the last one wins.
	 */
	private final HashMap<String, PjRefData> listePjref = new HashMap<String, PJ07.PjRefData>();
	/**
	 * Anomalies are cleared when PES_PJ opens and when each PES_PJ PJ opens. Each PJ end
	 * therefore returns only the anomalies for this PJ.
	 */
	private final static String ON_RETURN_ANOMALIE = "/PES_PJ/";
	private final static String CHEMIN_PJ_REF_DEPENSE = "/PES_DepenseAller/Bordereau/Piece/BlocPiece/InfoPce/PJRef/";
	private final static String CHEMIN_PJ_REF_DEPENSE_ID_UNIQUE = "/PES_DepenseAller/Bordereau/Piece/BlocPiece/InfoPce/PJRef/IdUnique/";
	private final static String CHEMIN_PJ_REF_DEPENSE_SUPPORT = "/PES_DepenseAller/Bordereau/Piece/BlocPiece/InfoPce/PJRef/Support/";
	private final static String CHEMIN_PJ_REF_RECETTE = "/PES_RecetteAller/Bordereau/Piece/BlocPiece/PJRef/";
	private final static String CHEMIN_PJ_REF_RECETTE_ID_UNIQUE = "/PES_RecetteAller/Bordereau/Piece/BlocPiece/PJRef/IdUnique/";
	private final static String CHEMIN_PJ_REF_RECETTE_SUPPORT = "/PES_RecetteAller/Bordereau/Piece/BlocPiece/PJRef/Support/";
	private final static String CHEMIN_PES_PJ_PJ_ID_UNIQUE = "/PES_PJ/PJ/IdUnique/";

	public PJ07() {
		super();
	}

	@Override
	public void startDocument() throws SAXException {
		logger.info(CTRL_ID + " : Début du controle.");
		messageAnomalie = getMessagesProvider();
		// Status 2 holds until the first PJ end switches it to 0; endDocument prints it through
		// vStatuts.
		setStatusControle(2);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts, String xpath) throws SAXException {
		// Resetting here keeps one PJRef's Support from carrying over into the next PJRef.
		if (xpath.endsWith(CHEMIN_PJ_REF_DEPENSE)
				|| xpath.endsWith(CHEMIN_PJ_REF_RECETTE)) {
			this.supportNodeId = "";
			this.support = "";
		}
		if (xpath.endsWith("/PES_PJ/PJ/")) {
			this.idUniqueNodeId = "";
			this.idUnique = "";
			this.anos.clear();
		}
		if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
			this.anos.clear();
		}

		// Each element matches at most one branch of this chain, and the branches are tried in
		// this order.
		if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/")) {
			this.exercice = atts.getValue("V");
		} else if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/")) {
			this.idBordereau = atts.getValue("V");

		} else if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
			this.typeBordereau = atts.getValue("V");
		} else if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/IdPce/")
				|| xpath.endsWith("/Bordereau/Piece/BlocPiece/IdPce/")) {
			this.idPce = atts.getValue("V");
		} else if (xpath.endsWith(CHEMIN_PJ_REF_DEPENSE_SUPPORT)
				|| xpath.endsWith(CHEMIN_PJ_REF_RECETTE_SUPPORT)) {
			this.support = atts.getValue("V");
			this.supportNodeId = atts.getValue("ano:node-id");
		} else if (xpath.endsWith(CHEMIN_PJ_REF_DEPENSE_ID_UNIQUE)
				|| xpath.endsWith(CHEMIN_PJ_REF_RECETTE_ID_UNIQUE)) {
			// The entry captures the Support read so far in this PJRef, so if IdUnique comes
			// before Support it stores "".
			this.listePjref.put(atts.getValue("V"), new PjRefData(xpath
					.endsWith(CHEMIN_PJ_REF_DEPENSE_ID_UNIQUE), this.exercice,
					this.typeBordereau, this.idBordereau, this.support,
					this.supportNodeId, this.idPce));
		} else if (xpath.endsWith(CHEMIN_PES_PJ_PJ_ID_UNIQUE)) {
			this.idUnique = atts.getValue("V");
			this.idUniqueNodeId = atts.getValue("ano:node-id");
		}
	}

	@Override
	public ArrayList<ControlReturn> endElement(String uri, String localName,
			String qName, String xpath) throws SAXException {
		if (xpath.endsWith("/PES_PJ/PJ/")) {
			// IdUnique is read at its own start event, so its value is known here wherever it sits
			// inside the PJ.
			if (!this.listePjref.containsKey(idUnique)) {
				// aucune pièce PESv2 ne référence cette PJ
			} else {
				PjRefData thisPjRef = this.listePjref.get(idUnique);
				// Example: a PJRef with Support V="02" and IdUnique V="ABC", then a PES_PJ PJ with
				// IdUnique "ABC", yields one anomaly at that IdUnique node; Support "01" yields
				// none.
				if (thisPjRef.support.equals("01")) {
					// tout va bien
				} else {
					Anomalie ano = addPesPjAnomalie(this, getDocumentModel(), messageAnomalie, "MPJ07", idUniqueNodeId, idUnique);
					this.anos.add(ano);
				}
			}
			compteurAnos += this.anos.size();
			if (getStatusControle() == 2) {
				setStatusControle(0);
			}
			// Shared list, cleared when the next PJ opens; every other element end returns null.
			return this.anos;
		}
		return null;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void endDocument() throws SAXException {
		logger.info(CTRL_ID + " : Fin du controle. " + compteurAnos
				+ " anomalie(s). Statut : "+vStatuts[getStatusControle()]);
	}

	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath)
			throws SAXException {
	}

	@Override
	public void endPrefixMapping(String prefix, String xpath)
			throws SAXException {
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath)
			throws SAXException {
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
	}

	/**
	 * Holds the Support value captured for one PJRef, the only field the PJ end check reads.
	 */
	private class PjRefData {

		@SuppressWarnings("unused")
		public PjRefData(boolean isDepense, String exercice,
				String typeBordereau, String idBordereau, String support,
				String supportNodeId, String idPce) {
			super();
			this.support = support;
		}

		public String support;
	}

	@Override
	public String getControlId() {
		return CTRL_ID;
	}

}
