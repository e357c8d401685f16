/*
 * Sets the control status to 0 when a PES_RecetteAller piece line has TypBord 01, TypPce 01,
 * NatPce 18 and a Nature starting with "775". The V attributes of these elements are copied into
 * fields by startElement. endElement checks them as each LigneDePiece closes, so every value must
 * be seen before the closing tag of its line. A field keeps its value across lines until an
 * element at the same path replaces it.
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
 * SI TypPce = 01 ET NatPce = 18 ET Nature Imputation = 775XX ALORS
 * le statut du controle passe a 0
 * FIN SI
 * FINSI
 */
public class COMP36 extends ControlUtilsPes {

	private static final Logger logger = Logger.getLogger(COMP36.class);

	/**
	 * The simple name "COMP36" is returned by getControlId and prefixed to each log line.
	 */
	public static final transient String CTRL_ID = COMP36.class.getSimpleName();
	
	/**
	 * Left empty until TypBord is read, which keeps the "01" test false before then.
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
		// Initial status 2; endElement can only lower it to 0.
		setStatusControle(2);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
	        Attributes atts, String xpath) throws SAXException {

		// Suffix matching lets the same test work whatever path prefix the caller supplies.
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
			// Example: Nature "77510" with TypPce 01 and NatPce 18 passes; "77610" fails the
			// three-character prefix test on "775".
			if (typeBordereau.equals("01")) {
				//TypePiece 1 et NatPce 18
				if(typPce.equals("01") && natPce.equals("18") ){
					//Si TypPce 1 Nat 18 et Nature 775xx
					if(nature.startsWith("775")){
						setStatusControle(0);

					}
				}
			}
		}
		// No ControlReturn list is produced; only the status records a match.
		return null;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void endDocument() throws SAXException {
		// The status value selects the entry of vStatuts that is logged.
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

	/**
	 * The parameters are ignored, since the rule needs no settings.
	 */
	@Override
	public void setParameters(Hashtable<String,Object> params) {
	}

	@Override
	public String getControlId() {
		return CTRL_ID;
	}

}
