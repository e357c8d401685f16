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
 * Completeness control over a whole document. The status goes from 2 to 0 once a piece with
 * TypBord 01, TypPce 01 and NatPce 04 carries an IdEmpruntOrdo and an accepted line Nature.
 */
public class COMP25 extends ControlUtilsPes
{
	private static final Logger logger = Logger.getLogger( COMP25.class );
	public static final transient String CTRL_ID = COMP25.class.getSimpleName();

	private String typeBordereau = "";
	private String typPce = "";
	private String natPce = "";
	private boolean idEmprunt = false;
	private String nature = "";

	private static final String CHEMIN_LIGNEPIECE_NATURE = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/Nature/";
	private static final String CHEMIN_IDEMPRUNT = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/LiensIdent/IdEmpruntOrdo/";

	public void startDocument() throws SAXException {
		logger.info(CTRL_ID + " : Début du controle.");
		setStatusControle(2);
	}

	/**
	 * Relève le type de bordereau, le type et la nature de pièce, la nature
	 * de la ligne de pièce, et note la présence d'un IdEmpruntOrdo dans la pièce courante.
	 */
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {

		// Only the IdEmpruntOrdo flag is cleared per piece. The codes and nature keep their last
		// value when a piece lacks them.
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/")) {
			this.idEmprunt = false;
		}

		if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
			this.typeBordereau = atts.getValue("V");
		}

		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/TypPce/")) {
			this.typPce = atts.getValue("V");
		}

		if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/NatPce/")) {
			this.natPce = atts.getValue("V");
		}

		// Only presence matters, and one line with IdEmpruntOrdo is enough for the whole piece.
		if (xpath.endsWith(CHEMIN_IDEMPRUNT)) {
			this.idEmprunt = true;
		}
		
		// Each line overwrites nature, so only the last line of the piece is checked against the
		// account rule.
		if (xpath.endsWith(CHEMIN_LIGNEPIECE_NATURE)) {
			this.nature = atts.getValue("V");
		}
	}

	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath) throws SAXException {

		// En fin de pièce, statut 0 si les codes relevés et la nature correspondent
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/")) {
			if (this.typeBordereau.equals("01")
					&& this.typPce.equals("01")
					&& this.natPce.equals("04")
					&& idEmprunt) {
				// Accepted are 16 except 165, 166, 1688 and 169, and 661 except 66112. For
				// example, "1641" and "1687" pass, while "1651", "16881" and "66112" fail. "66111"
				// passes, and an empty nature fails.
				if ((nature.startsWith("16") 
						&& !(nature.startsWith("165")
								|| nature.startsWith("166")
								|| nature.startsWith("1688")
								|| nature.startsWith("169")))
						|| (nature.startsWith("661")
								&& !nature.startsWith("66112"))) { 
					// Once 0, the status is never set back to 2 by a later piece.
					setStatusControle(0);
				}
			}
		}

		// The outcome is carried by the status only. No ControlReturn is produced.
		return null;
	}

	/**
	 * 
	 * @param locator Locator
	 */
	public void setDocumentLocator(Locator locator) {
		
	}

	/**
	 * Fin du document
	 */
	public void endDocument() throws SAXException {
		logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. Statut : ")
				.append(vStatuts[getStatusControle()]));
	}

	/**
	 * Debut du prefixe
	 * 
	 * @param prefix String
	 * @param uri
	 */
	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {

	}

	/**
	 * Fin du prefixe
	 * 
	 * @param prefix String
	 */
	public void endPrefixMapping(String prefix, String xpath) throws SAXException {

	}

	/**
	 * Callback lors de la lecture de caracteres
	 * 
	 * @param ch char[]
	 * @param start int
	 * @param length int
	 */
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
	public String getControlId() {
		return CTRL_ID;
	}

}
