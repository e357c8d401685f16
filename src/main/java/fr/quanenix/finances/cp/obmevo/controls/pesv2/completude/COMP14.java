/*
 * Checks PES_RecetteAller pieces for one combination: bordereau type "01", piece type "06", nature
 * "01", with an IdRol element present at piece level. The values come from each element's V
 * attribute as elements start. The IdRol flag is cleared when each Piece opens and is read when
 * that piece closes. The status starts at 2 and switches to 0 after the first matching piece, and
 * nothing sets it back.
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
 * Si (TypBord est égal à “01” ET(TypPce est égal à “06” ET NatPce est égal à “01”)) ET IdRoile est facultatif alors la rubrique IdRol est obligatoire
 */
public class COMP14 extends ControlUtilsPes  {

	private static final Logger logger = Logger.getLogger(COMP14.class);

	public static final transient String CTRL_ID = COMP14.class.getSimpleName();

	
	private String typeBordereau = "";
	private String typPce = "";
	private String natPce = "";
	/**
	 * Set by IdRol within the current piece only, because each Piece start clears it.
	 */
	private boolean idRol = false;
	
	/**
	 * IdRol is expected directly under BlocPiece, not under a piece line, unlike the line-level
	 * IdConv path used elsewhere.
	 */
	private static final String CHEMIN_IDROL = "/PES_RecetteAller/Bordereau/Piece/BlocPiece/IdRol/";
	
	@Override
	public void startDocument() throws SAXException {
		
		logger.info(CTRL_ID + " : Début du controle.");
		
		setStatusControle(2);
	
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts, String xpath)
			throws SAXException {
		
		if (xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/")) {
			// Must run at Piece start so that an IdRol seen in an earlier piece cannot count for
			// this one.
			idRol = false;
		}
		
		if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
			typeBordereau = atts.getValue("V");
		} 
		
		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/TypPce/")) {
			typPce = atts.getValue("V");
		} 
		
		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/NatPce/")) {
			natPce = atts.getValue("V");
		} 
		
		if (xpath.endsWith(CHEMIN_IDROL)) {
			idRol = true;
		}

	}

	@Override
	public ArrayList<ControlReturn> endElement(String namespaceURI,
			String localName, String qName, String xpath)
			throws SAXException {
			
		if (xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/")) {
			// Example: a piece with TypPce "06", NatPce "01" and an IdRol element, in a bordereau
			// of type "01", sets 0. The same piece without IdRol leaves the status as it was.
			if (typeBordereau.equals("01") && typPce.equals("06") && natPce.equals("01") && idRol) {
				setStatusControle(0);
			}
		}

		// Always null; the result is reported only through the status.
		return null;
	}

	

	@Override
	public void setDocumentLocator(Locator locator) {
		
	}
	
	@Override
	public void endDocument() throws SAXException {
		// Logs the label that vStatuts holds for the final status.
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
