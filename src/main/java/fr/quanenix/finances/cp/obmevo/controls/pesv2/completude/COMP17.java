/*
 * Checks PES_DepenseAller pieces for bordereau type "01", piece type "01" or "08", nature "01",
 * and a line Nature beginning with 651, 652, 6556 or 6564. The piece type and nature are read
 * under InfoPce, and Nature is read from each piece line as its element starts. All values are
 * tested when the Piece closes. The status starts at 2 and becomes 0 on the first match, with no
 * way back.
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
 * Si (TypBord est égal à “01” ET (TypPce est égal à “01” OU “08” ET (NatPce est égal à “01” ET 
 * l’imputation budgétaire de la ligne de pièce est de nature “651xx”, “652xx”, “6556x” ou “6564x”)) 
 * alors la rubrique IdBen est obligatoire.
 * 
 *
 */
public class COMP17 extends ControlUtilsPes  {

	private static final Logger logger = Logger.getLogger(COMP17.class);

	public static final transient String CTRL_ID = COMP17.class.getSimpleName();

	private String typeBordereau = "";
	private String typPce = "";
	private String natPce = "";
	/**
	 * Each line's Nature overwrites this, so at piece end only the last Nature seen is tested. The
	 * value is not cleared between pieces.
	 */
	private String nature = "";
	
	/**
	 * Only Nature elements inside a line's InfoLignePce are read here, not any piece-level Nature.
	 */
	private static final String CHEMIN_LIGNEPIECE_NATURE = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/Nature/";

	@Override
	public void startDocument() throws SAXException {
		
		logger.info(CTRL_ID + " : Début du controle.");
		
		setStatusControle(2);
	
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts, String xpath)
			throws SAXException {
		
		
		
		if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
			typeBordereau = atts.getValue("V");
		} 
		
		// These paths include InfoPce, unlike the receipt-side controls, which read TypPce
		// directly under BlocPiece.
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
			
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/")) {
			// Prefix matching applies to the last stored Nature. Example: "65561" passes via
			// "6556", "6521" passes via "652", and "6553" or "6541" fail. TypPce "08" passes the
			// same way as "01".
			if (typeBordereau.equals("01") 
					&& (typPce.equals("01") || typPce.equals("08") ) 
					&& natPce.equals("01") 
					&& (nature.startsWith("651") || nature.startsWith("652") || nature.startsWith("6556") || nature.startsWith("6564")) ) 
			{
				setStatusControle(0);
			}
		}

		// Always returns null; only the status records a match.
		return null;
	}

	

	@Override
	public void setDocumentLocator(Locator locator) {
		
	}
	
	@Override
	public void endDocument() throws SAXException {
		// Logs the vStatuts label for the status reached.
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
