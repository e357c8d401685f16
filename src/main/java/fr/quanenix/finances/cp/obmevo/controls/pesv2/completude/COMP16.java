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
 * Si (TypBord est égal à “01” ET (TypPce est égal à “01” ET (NatPce est égal à “01” ET 
 * l’imputation budgétaire de la ligne de pièce est de nature “6” à l’exclusion des comptes 603xx, 621xx, 631xx, 633xx, 651xx, 654xx, 6564x, 661xx, 673xx, 675xx, 676xx))
 *  OU (TypBord est égal à “01” ET TypPce est égal à “01” ET NatPce est égal à “02”)) alors la rubrique IdConv est obligatoire
 *
 */
public class COMP16 extends ControlUtilsPes  {

	private static final Logger logger = Logger.getLogger(COMP16.class);

	public static final transient String CTRL_ID = COMP16.class.getSimpleName();
	private String typeBordereau = "";
	private String typPce = "";
	private String natPce = "";
	private String nature = "";

	/**
	 * Only the Nature of a piece line is stored. Each new line overwrites it, so at piece end it
	 * holds the value of the last line read.
	 */
	private static final String CHEMIN_LIGNEPIECE_NATURE = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/Nature/";
	
	@Override
	public void startDocument() throws SAXException {
		
		logger.info(CTRL_ID + " : Début du controle.");
		
		// Every document starts at 2. Only endElement lowers it, to 0, and nothing raises it
		// again.
		setStatusControle(2);
	
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts, String xpath)
			throws SAXException {
		
		
		
		if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
			typeBordereau = atts.getValue("V");
		} 
		
		// TypPce and NatPce are read under BlocPiece/InfoPce. They are not cleared per piece, so a
		// piece lacking them keeps earlier values.
		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/TypPce/")) {
			typPce = atts.getValue("V");
		} 
		
		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/NatPce/")) {
			natPce = atts.getValue("V");
		} 
		
		if (xpath.endsWith(CHEMIN_LIGNEPIECE_NATURE)) {
			nature = atts.getValue("V");
		} 
		

	}

	@Override
	public ArrayList<ControlReturn> endElement(String namespaceURI,
			String localName, String qName, String xpath)
			throws SAXException {
			
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/")) {
			// && binds tighter than ||, so each "prefix and not excluded" group stands alone. For
			// example, "6061" passes via "60", "6031" fails on "603", "6561" passes, "6564" fails,
			// and "64..." or "68..." pass.
			if (typeBordereau.equals("01") 
					&& ( typPce.equals("01") && ( natPce.equals("01") 
							&& (nature.startsWith("60") && !nature.startsWith("603") ||
									   nature.startsWith("61") ||
									   nature.startsWith("64") ||
									   nature.startsWith("68") ||
									   nature.startsWith("69") ||
									   nature.startsWith("62") && !nature.startsWith("621") ||
									   nature.startsWith("63") && (!nature.startsWith("631") && !nature.startsWith("633")) ||
									   nature.startsWith("65") && (!nature.startsWith("651") && !nature.startsWith("654") && !nature.startsWith("6564")) ||
									   nature.startsWith("66") && !nature.startsWith("661") ||
									   nature.startsWith("67") && (!nature.startsWith("673") && !nature.startsWith("675") && !nature.startsWith("676")) ) )
							|| ( typPce.equals("01") && natPce.equals("02"))
						) 
					) {
				// With NatPce "02" the Nature is ignored, so any piece with TypBord "01" and
				// TypPce "01" qualifies.
				setStatusControle(0);
			}
		}

		return null;
	}

	

	@Override
	public void setDocumentLocator(Locator locator) {
		
	}
	
	@Override
	public void endDocument() throws SAXException {
		logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. Statut : ").append(vStatuts[getStatusControle()]));
	}
	
	@Override
	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {
		
	}
	
	@Override
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {
		
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length,
			String xpath) throws SAXException {
		
	}

	@Override
	public void processingInstruction(String target, String data, String xpath)
			throws SAXException {
		
	}

	@Override
	public void skippedEntity(String name, String xpath) throws SAXException {
		
	}

	
	@Override
	public void setParameters(Hashtable<String, Object> params) {
		
	}
	
	@Override
	public String getControlId() {
		return CTRL_ID;
	}

}
