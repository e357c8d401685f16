/*
 * Checks that a PES flow holds both an expense piece line and a revenue piece line with the
 * expected codes. startElement records the V attribute of TypBord, TypPce, NatPce and Nature. It
 * accepts TypPce and NatPce under BlocPiece or BlocPiece/InfoPce, and Nature under InfoLignePce or
 * InfoLignePiece. endElement sets depenseOK or recetteOK when a matching LigneDePiece closes. When
 * a Bordereau closes with both flags true, it moves the status from 2 to 0. endElement returns
 * null, and endDocument logs the status.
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

public class COMP48 extends ControlUtilsPes {
	private final static Logger logger = Logger.getLogger(COMP48.class);

	public final static transient String CTRL_ID = COMP48.class.getSimpleName();

	private String typeBordereau = "";

	private String typPce = "";

	private String natPce = "";

	private String nature = "";

	/**
	 * Only ever set to true and never cleared here, so once a matching line is seen it stays set
	 * for this object, across bordereaux.
	 */
	private boolean depenseOK;

	private boolean recetteOK = false;

	private static final String CHEMIN_LIGNEPIECE_NATURE_DEP = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/Nature/";

	private static final String CHEMIN_LIGNEPIECE_NATURE_REC = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePiece/Nature/";

	public void startDocument() throws SAXException {
		logger.info(CTRL_ID + " : Début du controle.");
		setStatusControle(2);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
			throws SAXException {
		if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
			typeBordereau = atts.getValue("V");
		}
		// Both layouts are accepted, so the expense and revenue piece structures both update
		// typPce.
		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/TypPce/")
				|| xpath.endsWith("/Bordereau/Piece/BlocPiece/TypPce/")) {
			typPce = atts.getValue("V");
		}
		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/NatPce/")
				|| xpath.endsWith("/Bordereau/Piece/BlocPiece/NatPce/")) {
			natPce = atts.getValue("V");
		}
		if (xpath.endsWith(CHEMIN_LIGNEPIECE_NATURE_DEP)
				|| xpath.endsWith(CHEMIN_LIGNEPIECE_NATURE_REC)) {
			nature = atts.getValue("V");
		}

	}

	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
			throws SAXException {
		// Example: TypBord 01, TypPce 03, NatPce 01 and Nature 7615 set depenseOK, but Nature 6068
		// does not.
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/")) {
			if (typeBordereau.equals("01") && typPce.equals("03")
					&& natPce.equals("01") && (nature.startsWith("761")
							|| nature.startsWith("762"))) {
				depenseOK = true;
			}
		}
		// Revenue counterpart: TypPce 03 with NatPce 02 and a Nature beginning with 2768.
		if (xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/LigneDePiece/")) {
			if (typeBordereau.equals("01") && typPce.equals("03")
					&& natPce.equals("02") && nature.startsWith("2768")) {
				recetteOK = true;
			}
		}
		// Suffix match fires for a Bordereau under either root. Both flags must already be true,
		// so closing after only one kind of line leaves the status unchanged.
		if (xpath.endsWith("/Bordereau/") && depenseOK && recetteOK) {
			setStatusControle(0);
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
