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
 * 01, TypPce 05 and NatPce 05, and at least one of its lines carries an IdRegie.
 */
public class COMP23 extends ControlUtilsPes
{
	private static final Logger logger = Logger.getLogger( COMP23.class );
	public static final transient String CTRL_ID = COMP23.class.getSimpleName();

	private String typeBordereau = "";
	private String typPce = "";
	private String natPce = "";
	private boolean idRegie = false;

	private static final String CHEMIN_IDREGIE = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/LiensIdent/IdRegie/"; 

	public void startDocument() throws SAXException {
		logger.info(CTRL_ID + " : Début du controle.");
		setStatusControle(2);
	}

	/**
	 * Relève le type de bordereau, le type et la nature de pièce,
	 * et note la présence d'un IdRegie dans la pièce courante.
	 */
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {
		
		// The flag is cleared when each piece opens, so an IdRegie from an earlier piece cannot
		// count. The codes below are not cleared and keep their last value.
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/")) {
			this.idRegie = false;
		}

		if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
			this.typeBordereau = atts.getValue("V");
		}

		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/TypPce/")) {
			this.typPce = atts.getValue("V");
		}

		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/NatPce/")) {
			this.natPce = atts.getValue("V");
		}

		// Only the presence of the element matters, and its value is never read. One line with
		// IdRegie is enough for the whole piece.
		if (xpath.endsWith(CHEMIN_IDREGIE)) {
			this.idRegie = true;
		}
	}

	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
		
		// En fin de pièce, statut 0 si les codes relevés correspondent
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/")) {
			if (this.typeBordereau.equals("01")
					&& this.typPce.equals("05")
					&& this.natPce.equals("05")
					&& this.idRegie) {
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
