/*
 * Sets the control status to 0 when a PES_DepenseAller piece line has TypBord 01, TypPce 03 or 04,
 * NatPce 01 and a Nature starting with "68". startElement stores the V attribute of the matching
 * elements, and here TypPce and NatPce are read under InfoPce. endElement tests the stored values
 * each time a LigneDePiece closes. The fields hold the most recent values seen, so they must be
 * read before the line they apply to closes.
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
 * SI TypPce = 03 ou 04 ET NatPce = 01 ET Nature Imputation = 68XXX ALORS
 * le statut du controle passe a 0
 * FIN SI
 * FINSI
 */
public class COMP35 extends ControlUtilsPes {

	private static final Logger logger = Logger.getLogger(COMP35.class);
	
	/**
	 * "COMP35" is returned as the control id and used as the prefix of the log messages.
	 */
	public static final transient String CTRL_ID = COMP35.class.getSimpleName();
	
	/**
	 * The empty initial value cannot equal "01", so lines read before any TypBord never match.
	 */
	private String typeBordereau = "";
	private String typPce = "";
	private String natPce = "";
	private String nature = "";
	
	//chemins
	private static final String CHEMIN_LIGNEPIECE_NATURE = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/Nature/";

	@Override
	public void startDocument() throws SAXException {
		logger.info(CTRL_ID + " : Début du controle.");
		// The status starts at 2 and only a matching line moves it to 0.
		setStatusControle(2);
	}
	

	@Override
	public void startElement(String uri, String localName, String qName,
	        Attributes atts, String xpath) throws SAXException {
		if(xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")){
			typeBordereau = atts.getValue("V");
		}
		// TypPce and NatPce are taken from BlocPiece/InfoPce, unlike the recette controls, which
		// read them directly under BlocPiece.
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

	@Override
	public ArrayList<ControlReturn> endElement(String uri, String localName,
	        String qName, String xpath) throws SAXException {
		if(xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/")){
			// Example: TypPce 04, NatPce 01 and Nature "68112" pass, because either type is
			// accepted and "68112" starts with "68"; NatPce 02 would stop the test here.
			if (typeBordereau.equals("01")) {
				//TypePiece 3 ou 4 et NatPce 1
				if((typPce.equals("03") || typPce.equals("04")) && natPce.equals("01") ){
					//Si Nature 68XXX
					if(nature.startsWith("68")){
						setStatusControle(0);
					}
				}
			}
		}
		// The result is reported only through the status, never through a returned list.
		return null;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void endDocument() throws SAXException {
		// vStatuts is indexed by the final status to produce the text that is logged.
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
	public void setParameters( Hashtable<String,Object> params ) {
	}

	@Override
	public String getControlId() {
		return CTRL_ID;
	}

}
