/*
 * Sets the control status to 0 when a PES_RecetteAller piece line has TypBord 01, TypPce 03,
 * NatPce 18 and a Nature starting with "20" or "21". startElement keeps the V attribute of each of
 * these elements in the shared fields. endElement evaluates them at every closing LigneDePiece,
 * using whatever was recorded last. A match therefore depends on these elements preceding the
 * close of the line.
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
 * SI TypPce = 03 ET NatPce = 18 ET Nature Imputation = 20XXX ou 21XXX ALORS
 * le statut du controle passe a 0
 * FIN SI
 * FINSI
 */
public class COMP37 extends ControlUtilsPes {
	private static final Logger logger = Logger.getLogger(COMP37.class);

	/**
	 * "COMP37" is used as the control id and as the log prefix.
	 */
	public static final transient String CTRL_ID = COMP37.class.getSimpleName();
	
	/**
	 * An empty start value means no line can pass until a TypBord with V "01" is read.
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
		// The status is set to 2 before parsing and can only be changed to 0 by a match.
		setStatusControle(2);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
	        Attributes atts, String xpath) throws SAXException {

		// Each test checks only the end of the xpath, so any leading path is accepted.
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
			// Example: Nature "2031" and Nature "21578" both pass with TypPce 03 and NatPce 18;
			// Nature "2200" fails both prefix tests.
			if (typeBordereau.equals("01")) {
				//TypePiece 3 et NatPce 18
				if(typPce.equals("03") && natPce.equals("18") ){
					//Si TypPce 3 Nat 18 et Nature 20xx ou 21xxx
					if(nature.startsWith("20") || nature.startsWith("21")){
						setStatusControle(0);
					}
				}
			}
		}
		// The outcome lives in the status; the caller gets no list back.
		return null;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void endDocument() throws SAXException {
		// vStatuts is indexed by the final status to give the logged text.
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
