/*
 * Scans a PES revenue flow (PES_RecetteAller), starting at status 2. startElement keeps the last V
 * attribute of TypBord, of TypPce and NatPce directly under BlocPiece, and of the line's Nature.
 * When a LigneDePiece closes, endElement sets the status to 0 if TypBord is 01, TypPce 11, NatPce
 * 01, 02 or 04, and Nature does not begin with 762, 764 or 768. endElement returns null, and
 * endDocument logs the status.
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

public class COMP51 extends ControlUtilsPes{
	
	private final static Logger logger = Logger.getLogger(COMP51.class);
			
	public final static transient String CTRL_ID = COMP51.class.getSimpleName();
	
	private String typeBordereau = "";
	
	private String typPce = "";
	
	private String natPce = "";
	
	/**
	 * Never cleared, so a line without its own Nature is tested with the previous value, or the
	 * initial empty string, which starts with none of the excluded prefixes.
	 */
	private String nature = "";
	
	private static final String CHEMIN_LIGNEPIECE_NATURE = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePiece/Nature/";
	
	public void startDocument() throws SAXException {
		logger.info(CTRL_ID + " : Début du controle.");
		setStatusControle(2);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
			throws SAXException {
		if(xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")){
			typeBordereau = atts.getValue("V");
		}
		// Reads TypPce directly under BlocPiece, not under InfoPce as the expense controls do.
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
			throws SAXException{
		if(xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/LigneDePiece/")){
			// Example: NatPce 02 with Nature 7588 sets status 0, while Nature 7641, 7622 or 7688
			// leaves the status as it was.
			if(		typeBordereau.equals("01") && typPce.equals("11") && (natPce.equals("01") || natPce.equals("02") || natPce.equals("04"))
					&& !(nature.startsWith("762") || nature.startsWith("764") || nature.startsWith("768"))){				
				// Within this class only startDocument sets 2, so one matching line settles the
				// logged status.
				setStatusControle(0);
			}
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
