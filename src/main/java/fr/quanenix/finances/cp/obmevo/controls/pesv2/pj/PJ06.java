/*
 * Raises MPJ06 when a PES_PJ PJ with a RefCompta has an IdUnique that a PJRef in a
 * PES_DepenseAller or PES_RecetteAller piece already references. PJRef IdUnique values pile up in
 * a set that lives as long as the instance and is not cleared per PJ. The bordereau part must
 * therefore be parsed by the same instance before the PES_PJ PJ it should match. The check runs at
 * each RefCompta end, and the anomalies are returned at the PJ end.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.pj;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class PJ06 extends ControlUtilsPes {

	public final static String CTRL_ID = PJ06.class.getSimpleName();
	private final static Logger logger = Logger.getLogger(PJ06.class);
	private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
	private MessagesProvider messageAnomalie;
	private int compteurAnos = 0;
	private String idUniqueNodeId = "";
	private String idUnique = null;
	/**
	 * V values of every PJRef IdUnique seen so far; an IdUnique with no V adds null.
	 */
	private final HashSet<String> listeIdUniquePjref = new HashSet<String>();
	private final static String ON_RETURN_ANOMALIE = "/PES_PJ/PJ/";

	private final static String CHEMIN_PJ_REF_DEPENSE_ID_UNIQUE = "/PES_DepenseAller/Bordereau/Piece/BlocPiece/InfoPce/PJRef/IdUnique/";
	private final static String CHEMIN_PJ_REF_RECETTE_ID_UNIQUE = "/PES_RecetteAller/Bordereau/Piece/BlocPiece/PJRef/IdUnique/";
	private final static String CHEMIN_REF_COMPTA = "/PES_PJ/PJ/RefCompta/";
	private final static String CHEMIN_PJ_IDUNIQUE = "/PES_PJ/PJ/IdUnique/";

	public PJ06() {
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
			idUniqueNodeId = "";
			idUnique = "";
			this.anos.clear();
		}
		// A PJRef IdUnique path feeds the set; any other path may be the PES_PJ IdUnique of the
		// current PJ.
		if (!xpath.endsWith(CHEMIN_PJ_REF_DEPENSE_ID_UNIQUE)
				&& !xpath.endsWith(CHEMIN_PJ_REF_RECETTE_ID_UNIQUE)) {
			if (xpath.endsWith(CHEMIN_PJ_IDUNIQUE)) {
				this.idUnique = atts.getValue("V");
				this.idUniqueNodeId = atts.getValue("ano:node-id");
			}
		} else {
			this.listeIdUniquePjref.add(atts.getValue("V"));
		}
	}

	@Override
	public ArrayList<ControlReturn> endElement(String uri, String localName,
			String qName, String xpath) throws SAXException {
		if (xpath.endsWith(CHEMIN_REF_COMPTA)) {
			// idUnique must be read before this RefCompta closes, otherwise it is still "" and
			// matches only an empty PJRef value. Example: with a PJRef V="ABC" seen earlier, a PJ
			// whose IdUnique V="ABC" comes before its RefCompta gives one anomaly, and two
			// RefCompta in that PJ give two.
			if (listeIdUniquePjref.contains(idUnique)) {
				Anomalie ano = addPesPjAnomalie(this, getDocumentModel(), messageAnomalie, "MPJ06", idUniqueNodeId, idUnique);
				this.anos.add(ano);
			}
		}
		if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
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

	@Override
	public String getControlId() {
		return CTRL_ID;
	}

}
