/*
 * Checks the PES header identifiers IdPost, IdColl, CodCol and CodBud against expected values
 * passed in as parameters, as a handler that receives each element together with its path.
 * startElement captures each header value and its ano:node-id, plus the current bordereau's
 * exercise, identifier and type. endElement sets the control status when EnTetePES closes and
 * builds the anomaly list each time a Bordereau closes. Header values persist for the whole
 * document, so every bordereau repeats the same header anomalies. setParameters must run before
 * startDocument, which reads hParams without a null check.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.comm;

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

@SuppressWarnings({ "rawtypes", "serial", "unused" })
public class COMM03B extends ControlUtilsPes {

	private static final Logger logger = Logger.getLogger(COMM03B.class);

	///////////////////////////////////////////////////////////////////////////

	/** The Constant CTRL_ID. */
	public static final transient String CTRL_ID = COMM03B.class.getSimpleName();

	///////////////////////////////////////////////////////////////////////////

	/** The anos. */
	private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();

	///////////////////////////////////////////////////////////////////////////

	/** The h params. */
	private Hashtable<String, Object> hParams;

	///////////////////////////////////////////////////////////////////////////

	/** The message anomalie. */
	private MessagesProvider messageAnomalie;

	///////////////////////////////////////////////////////////////////////////

	/** The compteur anos. */
	private int compteurAnos = 0;

	// Path suffix whose closing triggers reporting, so anomalies are produced once per Bordereau
	// even though the header values they describe are read only once.
	private static String onReturnAnomalie = "/Bordereau/";

	///////////////////////////////////////////////////////////////////////////

	/** The par3. */
	private String PAR3 = "";
	/** The par4. */
	private String PAR4 = "";
	/** The par5. */
	private String PAR5 = "";
	/** The par6. */
	private String PAR6 = "";

	/** The id post. */
	private String idPost = "";

	/** The id col. */
	private String idCol = "";

	/** The cod col. */
	private String codCol = "";

	/** The cod bud. */
	private String codBud = "";

	///////////////////////////////////////////////////////////////////////////

	/** The entete node id. */
	private String enteteNodeId;
	/** The id post node id. */
	private String idPostNodeId;
	/** The id col node id. */
	private String idColNodeId;
	/** The cod col node id. */
	private String codColNodeId;
	/** The cod bud node id. */
	private String codBudNodeId = null;

	/** The exercice. */
	private String exercice;

	/** The id bordereau. */
	private String idBordereau;

	/** The type bordereau. */
	private String typeBordereau = null;

	/** The is depense. */
	private boolean isDepense = false;

	///////////////////////////////////////////////////////////////////////////

	private static final String CHEMIN_CODIQUE = "/EnTetePES/IdPost/";
	// Header paths whose V attribute holds the value and whose ano:node-id attribute locates the
	// element for anomalies.
	private static final String CHEMIN_SIRET = "/EnTetePES/IdColl/";
	private static final String CHEMIN_CODCOL = "/EnTetePES/CodCol/";
	private static final String CHEMIN_CODBUD = "/EnTetePES/CodBud/";

	///////////////////////////////////////////////////////////////////////////

	@Override
	public void startDocument() throws SAXException {

		logger.info(CTRL_ID + " : Début du controle.");

		messageAnomalie = getMessagesProvider();

		// Status 2 means undecided; endElement sets 1 on a failed header check, or 0 when
		// PES_Aller closes with the status still at 2.
		this.setStatusControle(2);

		// A parameter that is absent leaves its PAR field empty, so any non-empty header value is
		// then reported as a mismatch.
		if (hParams.get("idPost") != null) {
			PAR3 = (String) hParams.get("idPost");
			logger.debug("PAR3 = " + PAR3);
		}

		if (hParams.get("idColl") != null) {
			PAR4 = (String) hParams.get("idColl");
			logger.debug("PAR4 = " + PAR4);
		}

		if (hParams.get("codCol") != null) {
			PAR5 = (String) hParams.get("codCol");
			logger.debug("PAR5 = " + PAR5);
		}

		if (hParams.get("codBud") != null) {
			PAR6 = (String) hParams.get("codBud");
			logger.debug("PAR6 = " + PAR6);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
	        throws SAXException {

		if (xpath.endsWith("/PES_DepenseAller/")) {
			isDepense = true;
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
		// The header node id is where MCOM10 attaches the names of missing children, since an
		// absent child has no node of its own.
		if (xpath.endsWith("/EnTetePES/")) {
			enteteNodeId = atts.getValue("ano:node-id");
		}
		// A header element never seen keeps its initial empty value, which every check below
		// treats as missing.
		if (xpath.endsWith(CHEMIN_CODIQUE)) {
			idPost = atts.getValue("V");
			idPostNodeId = atts.getValue("ano:node-id");
			logger.debug("idPost = " + idPost);

		}
		if (xpath.endsWith(CHEMIN_SIRET)) {
			idCol = atts.getValue("V");
			idColNodeId = atts.getValue("ano:node-id");
			logger.debug("idCol = " + idCol);

		}
		if (xpath.endsWith(CHEMIN_CODCOL)) {
			codCol = atts.getValue("V");
			codColNodeId = atts.getValue("ano:node-id");
			logger.debug("codCol = " + codCol);

		}
		if (xpath.endsWith(CHEMIN_CODBUD)) {
			codBud = atts.getValue("V");
			codBudNodeId = atts.getValue("ano:node-id");
			logger.debug("codBud = " + codBud);

		}

	}

	@Override
	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
	        throws SAXException {

		if (xpath.endsWith("/EnTetePES/")) {
			// These status tests repeat the anomaly conditions used when a Bordereau closes; if
			// one set changes the other must follow, or the status would disagree with the
			// anomalies reported.
			if (idPost.equals("") || idCol.equals("") || codCol.equals("") || codBud.equals("")) {
				setStatusControle(1);
			}
			// Empty values are skipped in each comparison, so a missing element yields only the
			// missing-element case and never a mismatch as well.
			if ((!idPost.equals("") && !idPost.equals(PAR3)) || (!idCol.equals("") && !idCol.equals(PAR4))
			        || (!idCol.equals("") && !(verifCleLuhn(idCol, true, false)))
			        || (!codCol.equals("") && !codCol.equals(PAR5)) || (!codBud.equals("") && !codBud.equals(PAR6))) {
				setStatusControle(1);
			}
		}
		// This runs after the header block, so a status of 1 set there is kept and only a
		// still-undecided run becomes 0.
		if (xpath.endsWith("PES_Aller/") && getStatusControle() == 2) {
			setStatusControle(0);
		}
		if (xpath.endsWith(onReturnAnomalie)) {

			Anomalie ano;
			// The same list instance is cleared and returned each time, so the caller must use it
			// before the next Bordereau closes.
			anos.clear();

			// One MCOM10 anomaly covers every missing element, with one node added per absent
			// child name. Example: IdPost and CodBud both absent give a single anomaly carrying
			// two nodes.
			if (idPost.equals("") || idCol.equals("") || codCol.equals("") || codBud.equals("")) {
				ano = addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau,
				        idBordereau, "MCOM10", null, "Bordereau", null);
				if (idPost.equals("")) {
					ano.addNode(enteteNodeId, "IdPost");
				}
				if (idCol.equals("")) {
					ano.addNode(enteteNodeId, "IdColl");
				}
				if (codCol.equals("")) {
					ano.addNode(enteteNodeId, "CodCol");
				}
				if (codBud.equals("")) {
					ano.addNode(enteteNodeId, "CodBud");
				}
				anos.add(ano);
			}

			// Each mismatch gives its own anomaly at that element's node: MCOM11 for IdPost
			// against PAR3, MCOM12 for IdColl against PAR4, MCOM13 for IdColl failing
			// verifCleLuhn, MCOM14 for CodCol against PAR5 and MCOM15 for CodBud against PAR6. One
			// IdColl value can produce both MCOM12 and MCOM13.
			if (!idPost.equals("") && !idPost.equals(PAR3)) {
				anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau,
				        idBordereau, "MCOM11", idPostNodeId, "Bordereau", null));
			}
			if (!idCol.equals("") && !idCol.equals(PAR4)) {
				anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau,
				        idBordereau, "MCOM12", idColNodeId, "Bordereau", null));
			}
			if (!idCol.equals("") && !(verifCleLuhn(idCol, true, false))) {
				anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau,
				        idBordereau, "MCOM13", idColNodeId, "Bordereau", null));
			}
			if (!codCol.equals("") && !codCol.equals(PAR5)) {
				anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau,
				        idBordereau, "MCOM14", codColNodeId, "Bordereau", null));
			}
			if (!codBud.equals("") && !codBud.equals(PAR6)) {
				anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau,
				        idBordereau, "MCOM15", codBudNodeId, "Bordereau", null));
			}

			// Running total across all bordereaux, logged by endDocument.
			compteurAnos += anos.size();
			return anos;
		}
		// Null tells the caller that nothing is reported for this element.
		return null;
	}

	@Override
	public void setDocumentLocator(Locator locator) {

	}

	@Override
	public void endDocument() throws SAXException {

		// vStatuts is indexed directly by the status, which this class only sets to 0, 1 or 2.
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

		// Must be called before startDocument, which reads the four keys from this table.
		this.hParams = params;

	}

	@Override
	public String getControlId() {

		return CTRL_ID;
	}
}
