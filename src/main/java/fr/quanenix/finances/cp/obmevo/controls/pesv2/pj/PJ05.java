/*
 * Raises one MPJ05 anomaly for each PES_PJ PJ whose RefCompta holds at least one
 * ComplementIdentifiant with a non-empty V. Start events gather that value and every occurrence's
 * node id, and the verdict is taken only at the PJ end. Because of that, the order of IdUnique and
 * RefCompta within the PJ does not matter. Per-PJ state and the shared anomaly list are reset when
 * the next PJ opens.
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

public class PJ05 extends ControlUtilsPes {

	public final static String CTRL_ID = PJ05.class.getSimpleName();
	private final static Logger logger = Logger.getLogger(PJ05.class);
	private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
	private MessagesProvider messageAnomalie;
	private int compteurAnos = 0;
	/**
	 * Node ids of all ComplementIdentifiant occurrences in the current PJ, empty ones included,
	 * all attached to the one anomaly.
	 */
	private final ArrayList<String> complementIdentifiantNodeId = new ArrayList<String>();
	/**
	 * Becomes non-empty once any occurrence carries a non-empty V, and is not set back to "" until
	 * the next PJ opens.
	 */
	private String complementIdentifiant = "";
	private String idUnique = "";
	private final static String ON_RETURN_ANOMALIE = "/PES_PJ/PJ/";
	private final static String CHEMIN_REF_COMPTA_COMPLEMENT_IDENTIFIANT = "/PES_PJ/PJ/RefCompta/ComplementIdentifiant/";

	public PJ05() {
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
			idUnique = "";
			complementIdentifiant="";
			complementIdentifiantNodeId.clear();
			this.anos.clear();
		}
		if (xpath.endsWith(CHEMIN_REF_COMPTA_COMPLEMENT_IDENTIFIANT)) {
			// A non-empty ComplementIdentifiant's V is kept, so any such occurrence raises the
			// anomaly. The node id of every occurrence is collected.
			String v = atts.getValue("V");
			if (v != null && !v.equals("")) {
				this.complementIdentifiant = v;
			}
			// Example: two occurrences with V="" and V="X" leave complementIdentifiant as "X" and
			// two node ids, giving one anomaly that points at both nodes.
			this.complementIdentifiantNodeId.add(atts.getValue("ano:node-id"));
		}
		if (xpath.endsWith("/PES_PJ/PJ/IdUnique/")) {
			this.idUnique = atts.getValue("V");
		}
	}

	@Override
	public ArrayList<ControlReturn> endElement(String uri, String localName,
			String qName, String xpath) throws SAXException {
		if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
			if (!complementIdentifiant.equals("")) {
				// The anomaly is built without a single node; each collected node id is added to
				// it afterwards.
				Anomalie ano = addPesPjAnomalie(this, getDocumentModel(), messageAnomalie, "MPJ05", null, idUnique);
				for (int i = 0; i < this.complementIdentifiantNodeId.size(); i++) {
					ano.addNode(complementIdentifiantNodeId.get(i));
				}
				this.anos.add(ano);
			}
			compteurAnos += this.anos.size();
			if (getStatusControle() == 2) {
				setStatusControle(0);
			}
			// The same list instance comes back for each PJ and is cleared when the next PJ opens,
			// so the caller must use it first.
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
