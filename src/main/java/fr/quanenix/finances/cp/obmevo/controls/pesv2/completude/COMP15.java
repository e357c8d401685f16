/*
 * Checks PES_RecetteAller pieces for bordereau type "03", piece type "12", nature "01", "02" or
 * "11", and an IdRoile whose V value is exactly "O". Header and piece values are captured as their
 * elements start. IdRoile is cleared when each Piece opens, so only the current piece's value
 * counts. The status starts at 2, drops to 0 once a piece matches, and is never set back.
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
 * Si TypBord est égal à “03” ET (TypPce est égal à “12” ET (NatPce est égal à “01” OU “02” OU “11” )) 
 * 	alors la rubrique IdRoile doit être égale à “O”.
 */
public class COMP15 extends ControlUtilsPes  {

	private static final Logger logger = Logger.getLogger(COMP15.class);

	public static final transient String CTRL_ID = COMP15.class.getSimpleName();


	private String typeBordereau = "";
	private String typPce = "";
	private String natPce = "";
	/**
	 * Holds the V attribute of the piece's IdRoile, or "" if none was seen. SAX returns null when
	 * the attribute is absent, and the later "O".equals comparison copes with that.
	 */
	private String idRoile = "";
	
	
	@Override
	public void startDocument() throws SAXException {
		
		logger.info(CTRL_ID + " : Début du controle.");
		
		// Stays in place unless at least one piece matches the full condition.
		setStatusControle(2);
	
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts, String xpath)
			throws SAXException {
		
		
		
		if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
			// The bordereau type is read once per Bordereau and applies to every piece that
			// follows it.
			typeBordereau = atts.getValue("V");
		} 
		
		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/TypPce/")) {
			// typPce and natPce keep their last values until the next TypPce or NatPce element,
			// because nothing clears them per piece.
			typPce = atts.getValue("V");
		} 
		
		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/NatPce/")) {
			natPce = atts.getValue("V");
		} 
		
		// Reset when each Piece opens so that an IdRoile from an earlier piece does not satisfy
		// this one.
		if (xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/")) {
			idRoile = "";
		}
		
		if (xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/BlocPiece/IdRoile/")) {
			// The comparison is exact and case-sensitive, so "o" or "N" do not satisfy the
			// condition.
			idRoile = atts.getValue("V");
		}
		

	}

	@Override
	public ArrayList<ControlReturn> endElement(String namespaceURI,
			String localName, String qName, String xpath)
			throws SAXException {
			
		if (xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/")) {
			// TypBord "03", TypPce "12", and NatPce "01", "02" or "11", with the piece's IdRoile
			// equal to "O".
			if (typeBordereau.equals("03") 
					&& typPce.equals("12") 
					&& (natPce.equals("01") || natPce.equals("02") || natPce.equals("11")) 
					&& "O".equals(idRoile) ) {
				setStatusControle(0);
			}
		}

		// Null in every case; findings are carried only by the status.
		return null;
	}

	

	@Override
	public void setDocumentLocator(Locator locator) {
		
	}
	
	@Override
	public void endDocument() throws SAXException {
		// The status indexes vStatuts to produce the logged label.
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
