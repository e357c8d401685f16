/*
 * Checks PES_DepenseAller pieces for bordereau type "02", piece type "02" and nature "06", with no
 * line-level data involved. The three values are captured from their elements' V attribute as each
 * element starts. They are compared when each Piece closes. The status starts at 2 and is set to 0
 * by the first matching piece, and nothing restores it.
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
 * Si TypBord est égal à “02” ET (TypPce est égal à “02” ET NatPce est égal à “06”))  alors IdBen est obligatoire
 */
public class COMP18 extends ControlUtilsPes  {

	private static final Logger logger = Logger.getLogger(COMP18.class);

	public static final transient String CTRL_ID = COMP18.class.getSimpleName();


	private String typeBordereau = "";
	private String typPce = "";
	/**
	 * Read from InfoPce and kept until the next NatPce element, since nothing clears it when a
	 * piece ends.
	 */
	private String natPce = "";
	
	@Override
	public void startDocument() throws SAXException {
		
		logger.info(CTRL_ID + " : Début du controle.");
		
		// Left at this value if no piece in the document matches.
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
		

	}

	@Override
	public ArrayList<ControlReturn> endElement(String namespaceURI,
			String localName, String qName, String xpath)
			throws SAXException {
			
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/")) {
			// Example: a type "02" bordereau holding a piece with TypPce "02" and NatPce "06" sets
			// 0. NatPce "05" in the same bordereau changes nothing.
			if (typeBordereau.equals("02") && typPce.equals("02") && natPce.equals("06")) {
				setStatusControle(0);
			}
		}

		// Null regardless of outcome; the status is the only result.
		return null;
	}

	

	@Override
	public void setDocumentLocator(Locator locator) {
		
	}
	
	@Override
	public void endDocument() throws SAXException {
		// The final status indexes vStatuts for the logged label.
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
