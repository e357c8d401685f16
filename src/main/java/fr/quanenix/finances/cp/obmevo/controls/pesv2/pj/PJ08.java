/*
 * Raises MPJ08 for each PES_PJ PJ that has a RefCompta but no Contenu/Fichier element with
 * non-blank text. Start events reset the per-PJ flags, note RefCompta and IdUnique, and restart a
 * text buffer. The characters event fills that buffer, and the Fichier end turns it into a flag.
 * The verdict is taken at the PJ end, which returns the shared anomaly list that is cleared when
 * the next PJ opens.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.pj;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Pour chaque Pièce justificative du xml PES_PJ ayant une référence comptable,
 * un fichier doit être présent dans l'élément Fichier
 */
public class PJ08 extends ControlUtilsPes {

	public final static String CTRL_ID = PJ08.class.getSimpleName();
	private final static Logger logger = Logger.getLogger(PJ08.class);
	private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
	private MessagesProvider messageAnomalie;
	private int compteurAnos = 0;
	/**
	 * Holds only the text since the latest element start, not the whole content of an element.
	 */
	private StringBuffer chars = new StringBuffer();
	private boolean isRefCompta = false;
	private boolean isFichier = false;
	private String idUnique = "";
	
	private final static String ON_RETURN_ANOMALIE = "/PES_PJ/PJ/";
	private final static String CHEMIN_PES_PJ_PJ_FICHIER = "/PES_PJ/PJ/Contenu/Fichier/";
	private final static String CHEMIN_PES_PJ_PJ_REF_COMPTA = "/PES_PJ/PJ/RefCompta/";

	public PJ08() {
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
			this.isFichier = false;
			this.isRefCompta = false;
			this.idUnique = "";
		}
		if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
			this.anos.clear();
		}
		if (xpath.endsWith(CHEMIN_PES_PJ_PJ_REF_COMPTA)) {
			this.isRefCompta = true;
		}
		if (xpath.endsWith("/PES_PJ/PJ/IdUnique/")) {
			this.idUnique = atts.getValue("V");
		}
		// Restarted at every element start, so a Fichier with child elements is judged only on the
		// text after its last child starts.
		this.chars = new StringBuffer();
	}

	@Override
	public ArrayList<ControlReturn> endElement(String uri, String localName,
			String qName, String xpath) throws SAXException {
		if(xpath.endsWith(CHEMIN_PES_PJ_PJ_FICHIER)){
			// Whitespace alone does not count: a Fichier holding "  \n " trims to length 0 and
			// leaves isFichier false.
			if(this.chars.toString().trim().length() >0){
				this.isFichier = true;
			}
		}
		if(xpath.endsWith(ON_RETURN_ANOMALIE)){
			// Order inside the PJ does not matter because both flags hold until the PJ ends, and
			// with several Fichier elements one non-blank is enough.
			if(this.isRefCompta && !isFichier){
				// No node id is passed, so the anomaly carries only the PJ IdUnique.
				this.anos.add(addPesPjAnomalie(this, getDocumentModel(), messageAnomalie, "MPJ08", null, idUnique));
			}
		}
		if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
			compteurAnos += this.anos.size();
			if (getStatusControle() == 2) {
				setStatusControle(0);
			}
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
		// SAX may deliver one text node in several chunks, so each chunk is appended rather than
		// replacing the buffer.
		this.chars.append(ch, start, length);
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
