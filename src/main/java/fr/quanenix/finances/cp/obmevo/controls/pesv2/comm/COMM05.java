/*
 * Reports a bordereau whose Exer value is neither the current calendar year nor the year before
 * it, taking the year from the system clock once in startDocument. startElement tracks whether the
 * enclosing section is expense or revenue, clears the anomaly list when a Bordereau opens, and
 * records Exer, its node id, IdBord and TypBord. endElement checks the exercise when that
 * Bordereau closes and returns the list. Anomalies do not change the status; it only goes from
 * undecided 2 to 0 at the first Bordereau end.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.comm;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

@SuppressWarnings({ "serial", "rawtypes", "unused" })
public class COMM05 extends ControlUtilsPes {

	private static final Logger logger = Logger.getLogger(COMM05.class);

	///////////////////////////////////////////////////////////////////////////
	/** The Constant CTRL_ID. */
	public static final transient String CTRL_ID = COMM05.class.getSimpleName();

	///////////////////////////////////////////////////////////////////////////

	/** The anos. */
	private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();

	///////////////////////////////////////////////////////////////////////////
	/** The message anomalie. */
	private MessagesProvider messageAnomalie;

	///////////////////////////////////////////////////////////////////////////
	/** The calendar. */
	private GregorianCalendar calendar;

	/** The annee en cours. */
	private int anneeEnCours;

	/** The annee precedente. */
	private int anneePrecedente;

	/** The compteur anos. */
	private int compteurAnos = 0;

	///////////////////////////////////////////////////////////////////////////

	private static String onReturnAnomalie = "/Bordereau/";

	///////////////////////////////////////////////////////////////////////////
	/** The exercice. */
	private String exercice;

	/** The id bordereau. */
	private String idBordereau;

	/** The type bordereau. */
	private String typeBordereau = null;

	/** The is depense. */
	private boolean isDepense = false;

	///////////////////////////////////////////////////////////////////////////

	/** The exercice node id. */
	private String exerciceNodeId = null;

	@Override
	public void startDocument() throws SAXException {

		logger.info(CTRL_ID + " : Début du controle.");

		messageAnomalie = getMessagesProvider();

		this.setStatusControle(2);

		// The local clock is read once, so a run that crosses a year boundary keeps the year it
		// started with.
		calendar = new GregorianCalendar();
		calendar.setTime(new Date());
		anneeEnCours = calendar.get(GregorianCalendar.YEAR);
		// These two years stay fixed for the run: a clock year N accepts N and N-1.
		anneePrecedente = anneeEnCours - 1;

	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
	        throws SAXException {

		// Each section start resets isDepense, so anomalies carry the kind of the section that
		// encloses them.
		if (xpath.endsWith("/PES_DepenseAller/")) {
			isDepense = true;
		}
		if (xpath.endsWith("/PES_RecetteAller/")) {
			isDepense = false;
		}

		if (xpath.endsWith(onReturnAnomalie)) {
			// The list is cleared when a Bordereau opens and returned when it closes, so the
			// caller must use it before the next Bordereau starts.
			anos.clear();
		}

		if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/")) {
			exercice = atts.getValue("V");
			exerciceNodeId = atts.getValue("ano:node-id");
		}

		if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/")) {
			idBordereau = atts.getValue("V");
		}

		if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
			typeBordereau = atts.getValue("V");
		}

	}

	@Override
	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
	        throws SAXException {

		/* L'exercice du bordereau doit être l'exercice en cours ou l'exercice N-1 */
		if (xpath.endsWith(onReturnAnomalie)) {

			// This is the only status change: from undecided 2 to 0.
			if (getStatusControle() == 2) {
				setStatusControle(0);
			}

			// A missing or non-numeric Exer is reported as an anomaly like any other invalid
			// exercise.
			if (estExerciceAccepte(exercice)) {
			} else {
				anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau,
				        idBordereau, "MCOM21", exerciceNodeId, "Bordereau", null));
				// The rejected value is replaced, so a later bordereau without its own Exer reuses
				// "0", which is also rejected.
				exercice = "0";

			}

			compteurAnos += anos.size();
			return anos;
		}
		return null;
	}

	// Integer.parseInt throws NumberFormatException on null, empty or non-decimal text, and that
	// exception is mapped to false. Example: with clock year N, "N" and "N-1" pass, while "N+1" or
	// "abc" fail.
	private boolean estExerciceAccepte(String exer) {
		try {
			int annee = Integer.parseInt(exer);
			return annee == anneeEnCours || annee == anneePrecedente;
		} catch (NumberFormatException e) {
			return false;
		}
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
