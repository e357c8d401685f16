/*
 * Sets the control status to 0 when a PES_RecetteAller piece line has TypBord 01, TypPce 03,
 * NatPce 18 and a Nature starting with "192" or "776". startElement saves the V attribute of each
 * relevant element. endElement tests the saved values when a LigneDePiece closes. Because the
 * fields carry the last values seen, they must be read before the closing tag of the line they
 * describe.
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
 * SI TypBord = 01 ALORS
 * SI TypPce = 03 ET NatPce = 18 ET Nature Imputation = 192XX ou 776XX ALORS
 * le statut du controle passe a 0
 * FIN SI
 * FINSI
 */
public class COMP39 extends ControlUtilsPes {

	private static final Logger logger = Logger.getLogger(COMP39.class);
	
	/**
	 * "COMP39" is the control id and the prefix of its log messages.
	 */
	public static final transient String CTRL_ID = COMP39.class.getSimpleName();
	
	/**
	 * Starts empty so that the "01" test fails before any TypBord has been read.
	 */
	private String typeBordereau = "";
	private String typPce = "";
	private String natPce = "";
	private String nature = "";
	
	//chemins
	private static final String CHEMIN_LIGNEPIECE_NATURE = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePiece/Nature/";

	@Override
	public void startDocument() throws SAXException {
		logger.info(CTRL_ID + " : Début du controle.");
		// The status starts at 2, and only the match in endElement sets it to 0.
		setStatusControle(2);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
	        Attributes atts, String xpath) throws SAXException {

		// The suffix test accepts the element whatever path precedes Bordereau.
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

	@Override
	public ArrayList<ControlReturn> endElement(String uri, String localName,
	        String qName, String xpath) throws SAXException {
		if(xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/LigneDePiece/")){
			// Example: Nature "19200" or "77610" passes with TypPce 03 and NatPce 18; "19300"
			// fails, since neither three-character prefix matches.
			if (typeBordereau.equals("01")) {
				//TypePiece 3 et NatPce 18
				if(typPce.equals("03") && natPce.equals("18") ){
					//Si Nature 192xx ou 776xx
					if(nature.startsWith("192") || nature.startsWith("776")){
						setStatusControle(0);
					}					
				}
			}
		}
		// No ControlReturn list is built; the result is held in the status.
		return null;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void endDocument() throws SAXException {
		// The status value picks the vStatuts entry that is logged.
		logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. Statut : ").append(vStatuts[getStatusControle()]));
	}

	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath)
	        throws SAXException {
	}

	@Override
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {
	}

	@Override
	public void characters(char[] ch, int start, int length, String xpath)
	        throws SAXException {
	}

	@Override   
	public void ignorableWhitespace(char[] ch, int start, int length, String xpath)
	        throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data, String xpath)
	        throws SAXException {
	}

	@Override
	public void skippedEntity(String name, String xpath) throws SAXException {
	}

	@Override
	public void setParameters(Hashtable<String,Object> params) {
	}

	@Override
	public String getControlId() {
		return CTRL_ID;
	}

}
