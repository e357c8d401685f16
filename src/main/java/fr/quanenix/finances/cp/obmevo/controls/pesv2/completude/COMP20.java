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
 * Completeness control over a whole document. The status starts at 2 and becomes 0 as soon as one
 * piece of a PES_DepenseAller bordereau has TypBord 01, TypPce 05 and NatPce 01 or 02.
 */
public class COMP20 extends ControlUtilsPes
{
	private static final Logger logger = Logger.getLogger( COMP20.class );
	public static final transient String CTRL_ID = COMP20.class.getSimpleName();

	private String typeBordereau = "";
	private String typPce = "";
	private String natPce = "";

	public void startDocument() throws SAXException {
		logger.info(CTRL_ID + " : Début du controle.");
		// 2 is the default outcome. Only a matching piece in endElement changes it.
		setStatusControle(2);
	}

	/**
	 * Relève le type de bordereau, le type et la nature de pièce.
	 */
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {
		
		// Paths are matched by suffix and carry a trailing slash. These codes are never reset
		// between pieces, so a piece without its own TypPce or NatPce is judged on the last values
		// seen.
		if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
			this.typeBordereau = atts.getValue("V");
		}

		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/TypPce/")) {
			this.typPce = atts.getValue("V");
		}

		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/NatPce/")) {
			this.natPce = atts.getValue("V");
		}
	}

	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
		
		// En fin de pièce, statut 0 si les codes relevés correspondent
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/")) {
			if (this.typeBordereau.equals("01")
					&& this.typPce.equals("05")
					&& (this.natPce.equals("01") || this.natPce.equals("02")) ) {
				// Nothing sets the status back to 2, so a later piece that does not match leaves
				// it at 0.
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
		// The status is 0 or 2 here and is used as an index into vStatuts.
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
