/*
 * Flags each RefCompta inside a PES_PJ PJ that lacks a non-empty Identifiant V attribute, raising
 * one MPJ04 anomaly per such RefCompta. SAX start events reset the per-PJ state and capture
 * IdUnique, the RefCompta node id and the Identifiant value. The RefCompta end event judges that
 * block, and the PJ end event hands back the anomalies gathered for the PJ. The anomaly list is
 * reused and cleared when the next PJ opens, so the caller must consume each returned list before
 * then.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.pj;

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

public class PJ04 extends ControlUtilsPes {

	public final static String CTRL_ID = PJ04.class.getSimpleName();
	private final static Logger logger = Logger.getLogger(PJ04.class);
	private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
	private MessagesProvider messageAnomalie;
	/**
	 * Running total over the whole document, used only by the endDocument log line.
	 */
	private int compteurAnos = 0;
	private String refComptaNodeId = "";
	private String identifiant;
	private String idUnique = null;
	private boolean refComptaPresent = false;
	private final static String ON_RETURN_ANOMALIE = "/PES_PJ/PJ/";
	private final static String CHEMIN_REF_COMPTA_IDENTIFIANT = "/PES_PJ/PJ/RefCompta/Identifiant/";
	private final static String CHEMIN_REF_COMPTA = "/PES_PJ/PJ/RefCompta/";

	public PJ04() {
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
		if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
			identifiant = "";
			idUnique = "";
			refComptaNodeId="";
		}
		// Clearing identifiant here makes each RefCompta judged on its own Identifiant, not on one
		// left over from an earlier RefCompta in the same PJ.
		if (xpath.endsWith(CHEMIN_REF_COMPTA)) {
			identifiant = "";
			refComptaPresent = true;
			refComptaNodeId = atts.getValue("ano:node-id");
		}
		if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
			this.anos.clear();
		}
		if (xpath.endsWith(CHEMIN_REF_COMPTA_IDENTIFIANT)) {
			// SAX getValue returns null when V is absent, which is why the end check tests for
			// null as well as "".
			this.identifiant = atts.getValue("V");
		}
		if (xpath.endsWith("/PES_PJ/PJ/IdUnique/")) {
			this.idUnique = atts.getValue("V");
		}
	}

	@Override
	public ArrayList<ControlReturn> endElement(String uri, String localName,
			String qName, String xpath) throws SAXException {
		if (xpath.endsWith(CHEMIN_REF_COMPTA)) {
			if (refComptaPresent) {
				// idUnique is whatever the PJ has read so far, so if IdUnique comes after
				// RefCompta in the document the anomaly carries "".
				if (identifiant == null || identifiant.equals("")) {
					Anomalie ano = addPesPjAnomalieWithTag(this, getDocumentModel(), messageAnomalie,
					"MPJ04", refComptaNodeId,"Identifiant", idUnique);
					this.anos.add(ano);
				}
			}
			refComptaPresent = false;
		}
		if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
			compteurAnos += this.anos.size();
			if (getStatusControle() == 2) {
				setStatusControle(0);
			}
			// Returns the shared list rather than a copy; every other element end returns null.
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
				+ " anomalie(s). Statut : " +vStatuts[getStatusControle()]);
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

	@Override
	public String getControlId() {
		return CTRL_ID;
	}

}
