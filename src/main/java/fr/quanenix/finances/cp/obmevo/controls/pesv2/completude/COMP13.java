/*
 * Checks PES_RecetteAller pieces one at a time, as a SAX-style handler that receives each
 * element's path. It takes the bordereau type, piece type and piece nature from each element's V
 * attribute, and it keeps a per-piece flag for whether any line of the piece carries IdConv. When
 * the piece closes, it tests all four together. The status starts at 2 and becomes 0 once one
 * piece matches; nothing sets it back.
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

public class COMP13 extends ControlUtilsPes  {

	
	private static final Logger logger = Logger.getLogger(COMP13.class);

	public static final transient String CTRL_ID = COMP13.class.getSimpleName();

	private String typeBordereau = "";
	private String typPce = "";
	private String natPce = "";
	/**
	 * True from the moment an IdConv appears in the current piece until the next Piece opens.
	 */
	private boolean idConv = false;
	
	/**
	 * IdConv is looked for under every line of the piece, so one line having it is enough for the
	 * whole piece.
	 */
	private static final String CHEMIN_IDCONV = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/LiensIdent/IdConv/";
	
	@Override
	public void startDocument() throws SAXException {
		
		logger.info(CTRL_ID + " : Début du controle.");
		
		// The starting status stays in place unless some piece meets every condition in
		// endElement.
		setStatusControle(2);
	
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts, String xpath)
			throws SAXException {
		
		// Paths end with a slash, so endsWith matches whole element names. For example,
		// ".../Piece/" does not match a longer name that only starts with "Piece".
		if (xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/")) {
			idConv = false;
		}
		
		if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
			typeBordereau = atts.getValue("V");
		} 
		
		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/TypPce/")) {
			// typPce and natPce are not cleared per piece, so each keeps its last value until the
			// next TypPce or NatPce element.
			typPce = atts.getValue("V");
		} 
		
		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/NatPce/")) {
			natPce = atts.getValue("V");
		} 
		
		if (xpath.endsWith(CHEMIN_IDCONV)) {
			idConv = true;
		}

	}

	@Override
	public ArrayList<ControlReturn> endElement(String namespaceURI,
			String localName, String qName, String xpath)
			throws SAXException {
			
		if (xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/")) {
			// Runs after all of the piece's children, so idConv already reflects every line.
			// Example: "01", "10", "02" plus an IdConv gives 0, while NatPce "03" or no IdConv
			// changes nothing.
			if (typeBordereau.equals("01") && typPce.equals("10") && (natPce.equals("01") || natPce.equals("02")) && idConv) {
				setStatusControle(0);
			}
		}

		return null;
	}

	

	@Override
	public void setDocumentLocator(Locator locator) {
		
	}
	
	@Override
	public void endDocument() throws SAXException {
		// The current status is used as an index into vStatuts to log its label.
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
