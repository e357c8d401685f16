/*
 * Sets the control status to 0 when a PES_RecetteAller piece line has TypBord 01, TypPce 03,
 * NatPce 03 and a Nature starting with "28". startElement stores the V attribute of each of these
 * elements in fields. endElement reads those fields when a LigneDePiece closes, so the values must
 * arrive before that closing tag. Each field keeps its last value until an element at the same
 * path appears again.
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
 * SI TypPce = 03 ET NatPce = 03 ET Nature Imputation = 28XXX ALORS
 * le statut du controle passe a 0
 * FIN SI
 * FINSI
 */
public class COMP34 extends ControlUtilsPes {

	private static final Logger logger = Logger.getLogger(COMP34.class);
	
	/**
	 * The simple class name, "COMP34", serves both as the control id and as the prefix of each log
	 * message.
	 */
	public static final transient String CTRL_ID = COMP34.class.getSimpleName();
	
	/**
	 * Starts empty, so equals("01") fails and no line can match before a TypBord element has been
	 * read.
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
		// The status begins at 2 and changes only if a line matches; once it is 0, nothing in this
		// class sets it back.
		setStatusControle(2);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
	        Attributes atts, String xpath) throws SAXException {

		// Paths are matched by suffix, so whatever comes before Bordereau in the xpath does not
		// matter.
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
			// Example: TypPce 03, NatPce 03 and Nature "28150" pass, since "28150" starts with
			// "28"; Nature "2815" would pass as well, because only the prefix is tested.
			if (typeBordereau.equals("01")) {
				//TypePiece 3 et NatPce 3
				if(typPce.equals("03") && natPce.equals("03") ){
					//Si TypPce 3 Nat 3 et Nature 28XXX
					if(nature.startsWith("28")){
						setStatusControle(0);

					}
				}
			}
		}
		// No ControlReturn list is built; the outcome is carried by the status alone.
		return null;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void endDocument() throws SAXException {
		// The final status is used as an index into vStatuts to get the text that is logged.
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
