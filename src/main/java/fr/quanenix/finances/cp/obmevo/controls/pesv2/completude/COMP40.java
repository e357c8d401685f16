/*
 * Sets the control status to 0 when a PES_DepenseAller piece line has TypBord 01, TypPce 03,
 * NatPce 18 and a Nature starting with "676" or "192". startElement saves the V attributes,
 * reading TypPce and NatPce under InfoPce. endElement evaluates the saved values when each
 * LigneDePiece closes. Each field keeps the most recent value read, so the elements must come
 * before the closing tag of their line.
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
 * SI TypPce = 03 ET NatPce = 18 ET Nature Imputation = 676XX ou 192XX ALORS
 * le statut du controle passe a 0
 * FIN SI
 * FINSI
 */

public class COMP40 extends ControlUtilsPes {

	private static final Logger logger = Logger.getLogger(COMP40.class);
	
	/**
	 * The simple name "COMP40" is returned as the control id and starts each log line.
	 */
	public static final transient String CTRL_ID = COMP40.class.getSimpleName();
	
	/**
	 * The empty start value keeps the TypBord test false until a TypBord is read.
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
		// The status begins at 2 and is set to 0 only by a matching line.
		setStatusControle(2);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
	        Attributes atts, String xpath) throws SAXException {
		
		if(xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")){
			typeBordereau = atts.getValue("V");
		}
		// TypPce and NatPce sit under InfoPce in the depense path that this control reads.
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
			// Example: TypPce 03, NatPce 18 and Nature "67620" pass; Nature "19215" passes too,
			// while "67720" fails both prefix tests.
			if (typeBordereau.equals("01")) {
				//TypePiece 3 et NatPce 18
				if(typPce.equals("03") && natPce.equals("18") ){
					//Si Nature 676xx ou 192xx
					if(nature.startsWith("676")|| nature.startsWith("192")){
						setStatusControle(0);
					}
				}
			}
		}
		// The caller gets no list; a match is visible only through the status.
		return null;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void endDocument() throws SAXException {
		// vStatuts is indexed by the final status to build the logged text.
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
