/*
 * Reports a bordereau whose combination of exercise, type and identifier has already appeared
 * earlier in the same expense or revenue section. startElement clears the set of seen keys when a
 * PES_DepenseAller or PES_RecetteAller section opens, clears the anomaly list when a Bordereau
 * opens, and records Exer, TypBord, IdBord and the IdBord node id. endElement checks the key and
 * records it when the Bordereau closes, so only the second and later occurrences are reported.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.comm;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

@SuppressWarnings({ "serial", "rawtypes" })
public class COMM06 extends ControlUtilsPes {

	private static final Logger logger = Logger.getLogger(COMM06.class);

	///////////////////////////////////////////////////////////////////////////
	/** The Constant CTRL_ID. */
	public static final transient String CTRL_ID = COMM06.class.getSimpleName();

	///////////////////////////////////////////////////////////////////////////

	/** The anos. */
	private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();

	///////////////////////////////////////////////////////////////////////////
	/** The message anomalie. */
	private MessagesProvider messageAnomalie;

	///////////////////////////////////////////////////////////////////////////

	/** The compteur anos. */
	private int compteurAnos = 0;

	///////////////////////////////////////////////////////////////////////////

	private static String onReturnAnomalie = "/Bordereau/";

	///////////////////////////////////////////////////////////////////////////

	/** The borderaux en cours. */
	private final HashSet<String> borderauxEnCours = new HashSet<String>();

	///////////////////////////////////////////////////////////////////////////

	/** The id bordereau node id. */
	private String idBordereauNodeId = null;

	/** The exercice. */
	private String exercice;

	/** The id bordereau. */
	private String idBordereau;

	/** The type bordereau. */
	private String typeBordereau = null;

	/** The is depense. */
	private boolean isDepense = false;

	///////////////////////////////////////////////////////////////////////////

	@Override
	public void startDocument() throws SAXException {

		logger.info(CTRL_ID + " : Début du controle.");

		messageAnomalie = getMessagesProvider();

		// Status 2 means undecided; it is set to 0 when the first Bordereau closes, and duplicates
		// never change it.
		this.setStatusControle(2);

	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
	        throws SAXException {

		if (xpath.endsWith("/PES_DepenseAller/")) {
			isDepense = true;
			// Clearing the set per section means the same key in an expense section and in a
			// revenue section is not counted as a duplicate.
			borderauxEnCours.clear();
		}
		if (xpath.endsWith("/PES_RecetteAller/")) {
			isDepense = false;
			borderauxEnCours.clear();
		}

		if (xpath.endsWith(onReturnAnomalie)) {
			// The same list instance is cleared here and returned when the Bordereau closes, so
			// the caller must use it before the next one starts.
			anos.clear();
		}

		if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/")) {
			exercice = atts.getValue("V");
		}

		if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/")) {
			idBordereau = atts.getValue("V");
			// MCOM23 points at this IdBord node of the repeated bordereau.
			idBordereauNodeId = atts.getValue("ano:node-id");
		}

		if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
			typeBordereau = atts.getValue("V");
		}

	}

	@Override
	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
	        throws SAXException {

		if (xpath.endsWith(onReturnAnomalie)) {
			if (getStatusControle() == 2) {
				setStatusControle(0);
			}

			/* Un bordereau déjà rencontré (même exercice, type et identifiant) est signalé en doublon */
			if (borderauxEnCours.contains(exercice + typeBordereau + idBordereau)) {
				// The key is plain string concatenation. Example: Exer "5", TypBord "1" and IdBord
				// "9" give "519"; a later bordereau with the same three values finds that key and
				// gets MCOM23. A null value is concatenated as "null".
				anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau,
				        idBordereau, "MCOM23", idBordereauNodeId, "Bordereau", null));
			} else {
				// Only a first occurrence is added, so the set grows by at most one key per
				// Bordereau.
				borderauxEnCours.add(exercice + typeBordereau + idBordereau);
			}

			// Running total, logged by endDocument.
			compteurAnos += anos.size();
			return anos;
		}
		return null;
	}

	@Override
	public void setDocumentLocator(Locator locator) {

	}

	@Override
	public void endDocument() throws SAXException {

		// vStatuts is indexed directly by the status, which is 0 or 2 here.
		logger.info(CTRL_ID + " : Fin du controle. " + compteurAnos + " anomalie(s). Statut : "
		        + vStatuts[getStatusControle()]);

	}

	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {

	}

	@Override
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {

	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {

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

	}

	@Override
	public String getControlId() {

		return CTRL_ID;
	}

}
