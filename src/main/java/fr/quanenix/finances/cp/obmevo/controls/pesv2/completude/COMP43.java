/*
 * Flags a PES_DepenseAller document in which some piece line has TypBord 02, TypPce 02, NatPce 10
 * and a nature beginning with 6611. startElement keeps the V attribute of the TypBord, TypPce,
 * NatPce and line Nature elements, and endElement checks those stored values each time a
 * LigneDePiece closes. The status is set to 2 when the document starts, goes to 0 at the first
 * matching line and stays there. endDocument logs the vStatuts entry for the final status.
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
 * Contrôle de complétude : le statut passe à 0 dès qu'une ligne de pièce de dépense (TypBord 02, TypPce 02,
 * NatPce 10) porte une nature commençant par 6611.
 */
public class COMP43 extends ControlUtilsPes {
    private static final Logger logger = Logger.getLogger(COMP43.class);
    /**
     * Identifiant du contrôle.
     */
    public static final transient String CTRL_ID = COMP43.class.getSimpleName();

    /**
     * Each matching tag overwrites these fields and nothing clears them, so later pieces reuse
     * earlier codes until their own tags replace them. The empty initial strings make the code
     * comparisons fail before the first tag.
     */
    private String typeBordereau = "";
    private String typPce = "";
    private String natPce = "";
    private String nature ="";

    private static final String CHEMIN_LIGNEPIECE_NATURE = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/Nature/";

    /**
     * {@inheritDoc}
     */

    public void startDocument() throws SAXException {

        logger.info(CTRL_ID + " : Début du controle.");
        setStatusControle(2);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
            throws SAXException {
        if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")){
            typeBordereau = atts.getValue("V");
        }
        if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/TypPce/")){
            typPce = atts.getValue("V");
        }
        if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/NatPce/")){
            natPce = atts.getValue("V");
        }
        // Only the InfoLignePce Nature of a spending line is captured; revenue line paths are
        // ignored.
        if (xpath.endsWith(CHEMIN_LIGNEPIECE_NATURE)){
            nature = atts.getValue("V");
        }
    }

    public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
            throws SAXException {

        // Example: with stored codes 02, 02, 10 and nature 66118 the status becomes 0. With nature
        // 6618, or TypBord 01, it is left as it is.
        if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/")){
            if (typeBordereau.equals("02") && typPce.equals("02") && natPce.equals("10")) {
                if (nature.startsWith("6611")) {
                    setStatusControle(0);
                }
            }
        }
        return null;
    }

    public void setDocumentLocator(Locator locator) {

    }

    public void endDocument() throws SAXException {
        logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. Statut : ").append(vStatuts[getStatusControle()]));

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
    public String getControlId() {
        return CTRL_ID;
    }

}
