/*
 * Checks PES_DepenseAller piece lines, not whole pieces. It matches bordereau type "01", piece
 * type "02", nature "09", and a line Nature starting with "673". Header and piece values are
 * captured as their elements start, and each line's Nature is stored as it appears. The test runs
 * when each LigneDePiece closes. The status starts at 2, becomes 0 on the first matching line, and
 * is never reset.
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

/**
 * 
 * Si TypBord est “01” ET TypPce “02” ET NatPce est “09” et si imputation budgétaire de nature MASK(673###) 
 * alors les rubriques QteUn et UnMesur sont facultatives même si la rubrique QteUn est présente
 *
 */

public class COMP19 extends ControlUtilsPes  {

	private static final Logger logger = Logger.getLogger(COMP19.class);

	public static final transient String CTRL_ID = COMP19.class.getSimpleName();


	private String typeBordereau = "";
	private String typPce = "";
	private String natPce = "";
	/**
	 * Holds the most recent line Nature. It is not cleared per line, so a line without Nature is
	 * tested with the previous line's value.
	 */
	private String nature = "";
	
	/**
	 * Points at the Nature of a piece line inside InfoLignePce.
	 */
	private static final String CHEMIN_LIGNEPIECE_NATURE = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/Nature/";
	
	@Override
	public void startDocument() throws SAXException {
		
		logger.info(CTRL_ID + " : Début du controle.");
		
		// Remains unless some line meets the whole condition.
		setStatusControle(2);
	
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts, String xpath)
			throws SAXException {
		
		
		
		if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
			typeBordereau = atts.getValue("V");
		} 
		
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

	@Override
	public ArrayList<ControlReturn> endElement(String namespaceURI,
			String localName, String qName, String xpath)
			throws SAXException {
			
		// Testing at line end means each line is judged on its own Nature, not only on the last
		// line of the piece.
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/")) {
			// Example: Nature "673100" or "6731" passes, while "6721" or "67" fails. TypPce "02"
			// and NatPce "09" must also hold, within a type "01" bordereau.
			if (typeBordereau.equals("01") && typPce.equals("02") && natPce.equals("09") && nature.startsWith("673")) {
				setStatusControle(0);
			}
		}

		// Always null; a match shows only through the status.
		return null;
	}

	

	@Override
	public void setDocumentLocator(Locator locator) {
		
	}
	
	@Override
	public void endDocument() throws SAXException {
		// Logs the vStatuts label at the final status index.
		logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. Statut : ").append(vStatuts[getStatusControle()]));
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
