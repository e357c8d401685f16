/*
 * Scans a PES expense flow (PES_DepenseAller), starting at status 2. startElement keeps the last V
 * attribute of TypBord, TypPce and NatPce (under BlocPiece/InfoPce) and of the line's Nature. When
 * a LigneDePiece closes, endElement sets the status to 0 for TypBord 02, TypPce 02, NatPce 10 and
 * a Nature in class 6 other than 6611 or 6612. endElement returns null, and endDocument logs the
 * status.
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

public class COMP50 extends ControlUtilsPes{
	
	private final static Logger logger = Logger.getLogger(COMP50.class);
			
	public final static transient String CTRL_ID = COMP50.class.getSimpleName();
	
	private String typeBordereau = "";
	
	private String typPce = "";
	
	private String natPce = "";
	
	/**
	 * Never cleared, so a line without its own Nature is tested with the last one read.
	 */
	private String nature = "";
	
	/**
	 * The expense line path goes through InfoLignePce, whereas the revenue controls use
	 * InfoLignePiece.
	 */
	private static final String CHEMIN_LIGNEPIECE_NATURE = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/Nature/";
	
	public void startDocument() throws SAXException {
		logger.info(CTRL_ID + " : Début du controle.");
		setStatusControle(2);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
			throws SAXException {
		if(xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")){
			typeBordereau = atts.getValue("V");
		}
		if(xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/TypPce/")){
			typPce = atts.getValue("V");
		}
		if(xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/NatPce/")){
			natPce = atts.getValue("V");
		}
		
		if(xpath.endsWith(CHEMIN_LIGNEPIECE_NATURE)){
			nature = atts.getValue("V");
		}
	}

	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
			throws SAXException{
		if(xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/")){
			// Nature must start with 6 but not 6611 or 6612: 6068 sets status 0, while 66121 and
			// 7011 do not. The empty initial value fails startsWith("6"), so a line closing before
			// any Nature was read never matches.
			if(		typeBordereau.equals("02") && typPce.equals("02") && natPce.equals("10") 
					&&	nature.startsWith("6") && !(nature.startsWith("6611") || nature.startsWith("6612"))){				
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
