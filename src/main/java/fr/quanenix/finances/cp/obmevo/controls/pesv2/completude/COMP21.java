package fr.quanenix.finances.cp.obmevo.controls.pesv2.completude;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Completeness control over a whole document. The status goes from 2 to 0 once a piece has TypBord
 * 01, TypPce 01, NatPce 11 and a line Nature beginning with 621, 631, 633 or 64.
 */
public class COMP21 extends ControlUtilsPes {
	private static final Logger logger = Logger.getLogger(COMP21.class);
	public static final transient String CTRL_ID = COMP21.class.getSimpleName();

	
	private String typeBordereau = "";
	private String typPce = "";
	private String natPce = "";
	private String nature = "";
	
	private static final String CHEMIN_LIGNEPIECE_NATURE = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/Nature/";

	public void startDocument() throws SAXException {
		logger.info(CTRL_ID + " : Début du controle.");
		setStatusControle(2);
	}

	/**
	 * Relève le type de bordereau, le type et la nature de pièce,
	 * ainsi que la nature de la ligne de pièce.
	 */
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {
		
		// Paths are matched by suffix with a trailing slash. The codes are never reset between
		// pieces, so a piece lacking one keeps the previous piece's value.
		if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
			this.typeBordereau = atts.getValue("V");
		}

		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/TypPce/")) {
			this.typPce = atts.getValue("V");
		}

		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/NatPce/")) {
			this.natPce = atts.getValue("V");
		}

		// Each line overwrites nature, so only the last line of a piece is tested. It is not
		// reset, so a piece with no line reuses the last Nature seen.
		if (xpath.endsWith(CHEMIN_LIGNEPIECE_NATURE)) {
			this.nature = atts.getValue("V");
		}
	}

	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath) throws SAXException {

		// En fin de pièce, statut 0 si les codes relevés correspondent
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/")) {
			// The Nature test is a plain prefix test on the string. For example, "6411" and "640"
			// pass through "64", while "6221" and "632" fail.
			if (this.typeBordereau.equals("01")
					&& this.typPce.equals("01")
					&& this.natPce.equals("11")
					&& (nature.startsWith("621") || nature.startsWith("631") || nature.startsWith("633") || nature.startsWith("64")) ) {
				// Once 0, the status is never set back to 2 by a later piece.
				setStatusControle(0);
			}
		}

		// The outcome is carried by the status only. No ControlReturn is produced.
		return null;
	}

	/**
	 * 
	 * @param locator Locator
	 */
	public void setDocumentLocator(Locator locator) {
		
	}

	/**
	 * Fin du document
	 */
	public void endDocument() throws SAXException {
		logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. Statut : ")
				.append(vStatuts[getStatusControle()]));
	}

	/**
	 * Debut du prefixe
	 * 
	 * @param prefix String
	 * @param uri
	 */
	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {

	}

	/**
	 * Fin du prefixe
	 * 
	 * @param prefix String
	 */
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {

	}

	/**
	 * Callback lors de la lecture de caracteres
	 * 
	 * @param ch char[]
	 * @param start int
	 * @param length int
	 */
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
