/*
 * Sets the control status to 0 when a PES_DepenseAller piece line has TypBord 01 and a Nature
 * starting with "675", with either TypPce 03 and NatPce 18 or TypPce 04 and NatPce 03.
 * startElement copies the V attributes into fields, reading TypPce and NatPce under InfoPce.
 * endElement tests those fields each time a LigneDePiece closes. The values must be read before
 * the line closes, and they persist until an element at the same path appears again.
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
 * SI ((TypPce = 03 ET NatPce = 18) ou (TypPce = 04 ET NatPce = 03)) ET Nature Imputation = 675XX ALORS
 * le statut du controle passe a 0
 * FIN SI
 * FINSI
 */
public class COMP38 extends ControlUtilsPes {

	private static final Logger logger = Logger.getLogger(COMP38.class);
	
	/**
	 * The simple class name "COMP38" identifies the control and prefixes its logs.
	 */
	public static final transient String CTRL_ID = COMP38.class.getSimpleName();
	
	/**
	 * Empty at start, so the TypBord test fails until a TypBord element supplies its value.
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
		// The status starts at 2 and is lowered to 0 only by a matching line.
		setStatusControle(2);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
	        Attributes atts, String xpath) throws SAXException {
		
		if(xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")){
			typeBordereau = atts.getValue("V");
		}
		// The piece type and nature are read under BlocPiece/InfoPce, the layout these depense
		// controls use.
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
			// The type and nature must form one of the two pairs; TypPce 04 with NatPce 18 fails
			// both. Example: TypPce 03, NatPce 18 and Nature "67510" pass.
			if (typeBordereau.equals("01")) {
				//TypePiece 3 et NatPce 18, ou TypePiece 4 et NatPce 3
				if((typPce.equals("03") && natPce.equals("18")) || (typPce.equals("04") && natPce.equals("03"))){
					//Si Nature 675xx
					if(nature.startsWith("675")){
						setStatusControle(0);
					}
				}
			}
		}
		// Nothing is returned to the caller; a match is shown only in the status.
		return null;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void endDocument() throws SAXException {
		// The final status is used as an index into vStatuts for the logged text.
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
