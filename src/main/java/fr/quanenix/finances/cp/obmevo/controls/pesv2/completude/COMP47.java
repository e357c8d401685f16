/*
 * Checks a PES revenue flow (PES_RecetteAller) as the parser walks it. startDocument sets the
 * status to 2. startElement keeps the latest V attribute of TypBord, TypPce, NatPce and the line's
 * Nature. On each closing LigneDePiece, endElement sets the status to 0 if TypBord is 02, TypPce
 * 02, NatPce 10 and Nature begins with 762. The status, logged by endDocument, is the only result,
 * because endElement returns null.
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

public class COMP47 extends ControlUtilsPes{
	
	private final static Logger logger = Logger.getLogger(COMP47.class);
		
	public final static transient String CTRL_ID = COMP47.class.getSimpleName();
	
	/**
	 * Overwritten on each match and never cleared, so each test sees the last value read before
	 * that line closed, even one from an earlier piece.
	 */
	private String typeBordereau = "";
	
	private String typPce = "";
	
	private String natPce = "";
	
	private String nature = "";

	/**
	 * Full path from the revenue root, so only Nature elements under a recette piece line update
	 * nature.
	 */
	private static final String CHEMIN_LIGNEPIECE_NATURE = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePiece/Nature/";
	
	public void startDocument() throws SAXException {
		logger.info(CTRL_ID + " : Début du controle.");
		setStatusControle(2);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
			throws SAXException {
		// Header paths are matched by suffix, so they hit under any root, and a later TypBord,
		// TypPce or NatPce replaces the earlier one.
		if(xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")){
			typeBordereau = atts.getValue("V");
		}
		if(xpath.endsWith("/Bordereau/Piece/BlocPiece/TypPce/")){
			typPce = atts.getValue("V");
		}
		if(xpath.endsWith("/Bordereau/Piece/BlocPiece/NatPce/")){
			natPce = atts.getValue("V");
		}
		
		if(xpath.endsWith(CHEMIN_LIGNEPIECE_NATURE)){
			nature = atts.getValue("V");
	}

}

	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
			throws SAXException {
		// Runs on the closing tag, after the line's Nature child was read. Example: TypBord 02,
		// TypPce 02, NatPce 10, Nature 76232 sets status 0, while Nature 7588 leaves it at 2.
		if (xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/LigneDePiece/")
				&& (typeBordereau.equals("02") && typPce.equals("02") && natPce.equals("10")
						&& (nature.startsWith("7622") || nature.startsWith("762")))){				
			// Within this class only startDocument sets 2, so one matching line settles the logged
			// status.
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
	public String getControlId(){
		return CTRL_ID;
	}

}
