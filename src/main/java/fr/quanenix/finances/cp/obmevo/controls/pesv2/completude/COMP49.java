/*
 * Scans a PES expense flow (PES_DepenseAller), starting at status 2. startElement keeps the last V
 * attribute of TypBord, TypPce, NatPce and Nature. When a LigneDePiece closes, endElement checks
 * them and sets the status to 0 if TypBord is 01, TypPce 10, NatPce 01, 05 or 11, and Nature does
 * not begin with 6611. endElement returns null, so the status that endDocument logs is the only
 * result.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.completude;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class COMP49 extends ControlUtilsPes {

	private final static Logger logger = Logger.getLogger(COMP49.class);

	public final static transient String CTRL_ID = COMP49.class.getSimpleName();

	private String typeBordereau = "";

	private String typPce = "";

	private String natPce = "";

	/**
	 * Holds the last Nature seen, so a line without its own Nature element is tested with the
	 * previous line's value.
	 */
	private String nature = "";

	private static final String CHEMIN_LIGNEPIECE_NATURE = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/Nature/";

	public void startDocument() throws SAXException {
		logger.info(CTRL_ID + " : Début du controle.");
		setStatusControle(2);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
			throws SAXException {
		if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
			typeBordereau = atts.getValue("V");
		}
		// Only the InfoPce layout is read, so a TypPce placed directly under BlocPiece leaves
		// typPce unchanged.
		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/TypPce/")) {
			typPce = atts.getValue("V");
		}
		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/NatPce/")) {
			natPce = atts.getValue("V");
		}

		if (xpath.endsWith(CHEMIN_LIGNEPIECE_NATURE)) {
			nature = atts.getValue("V");
		}
	}

	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
			throws SAXException {
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/")) {
			// All three header codes must match before Nature is looked at; NatPce 02, for
			// instance, skips the line.
			if (typeBordereau.equals("01") && typPce.equals("10")
					&& (natPce.equals("01") || natPce.equals("05") || natPce.equals("11"))) {
				// Example: Nature 6068 sets status 0 and 66111 does not. The initial empty string
				// does not begin with 6611, so a line before any Nature was read passes.
				if (!(nature.startsWith("6611"))) {
					setStatusControle(0);
				}
			}
		}
		return null;
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void endDocument() throws SAXException {
		// vStatuts is indexed by the status, so it needs entries at 0 and 2.
		logger.info(CTRL_ID + " : Fin du controle. Statut : " + vStatuts[getStatusControle()]);
	}

	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {
	}

	public void endPrefixMapping(String prefix, String xpath) throws SAXException {
	}

	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
	}

	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {
	}

	public void processingInstruction(String target, String data, String xpath) throws SAXException {
	}

	public void skippedEntity(String name, String xpath) throws SAXException {
	}

	public void setParameters(Hashtable<String, Object> params) {
	}

	@Override
	public String getControlId() {
		return CTRL_ID;
	}

}
