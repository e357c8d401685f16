/*
 * Flags a PES_RecetteAller document in which some piece line has TypBord 01, TypPce 11, NatPce 01
 * and a nature starting with 762. startElement records the V attribute of TypBord, of TypPce and
 * NatPce placed directly under BlocPiece, and of each line's InfoLignePiece Nature. endElement
 * tests the recorded values when a LigneDePiece closes. startDocument sets the status to 2, the
 * first match lowers it to 0 for the rest of the document, and endDocument logs the vStatuts label
 * for the result.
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
 * Contrôle de complétude : le statut passe à 0 dès qu'une ligne de pièce de recette (TypBord 01, TypPce 11,
 * NatPce 01) porte une nature commençant par 7622 ou 762.
 */
public class COMP45 extends ControlUtilsPes {
    private static final Logger logger = Logger.getLogger(COMP45.class);
    /**
     * Identifiant du contrôle.
     */
    public static final transient String CTRL_ID = COMP45.class.getSimpleName();

    /**
     * These fields are never cleared between pieces or lines, so each test uses the most recent
     * value of each code. Until a tag is read, the empty string fails every comparison.
     */
    private String typeBordereau = "";
    private String typPce = "";
    private String natPce = "";
    private String nature = "";

    private static final String CHEMIN_LIGNEPIECE_NATURE =
            "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePiece/Nature/";

    public void startDocument() throws SAXException {

        logger.info(CTRL_ID + " : Début du controle.");
        setStatusControle(2);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
            throws SAXException {
        if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
            typeBordereau = atts.getValue("V");
        }
        // Only the form directly under BlocPiece is read here; a TypPce inside InfoPce leaves
        // typPce unchanged, and the same holds for NatPce below.
        if (xpath.endsWith("/Bordereau/Piece/BlocPiece/TypPce/")) {
            typPce = atts.getValue("V");
        }
        if (xpath.endsWith("/Bordereau/Piece/BlocPiece/NatPce/")) {
            natPce = atts.getValue("V");
        }
        if (xpath.endsWith(CHEMIN_LIGNEPIECE_NATURE)) {
            nature = atts.getValue("V");
        }
    }

    public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
            throws SAXException {

        if (xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/LigneDePiece/") && typeBordereau.equals("01")
                && typPce.equals("11") && natPce.equals("01")) {
            // Any nature whose first three characters are 762 passes this test, for example 7621
            // as well as 76228. Other prefixes such as 761 do not.
            if (nature.startsWith("7622") || nature.startsWith("762")) {
                setStatusControle(0);
            }
        }
        return null;

    }

    public void setDocumentLocator(Locator locator) {

    }

    public void endDocument() throws SAXException {
        logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. Statut : ")
                .append(vStatuts[getStatusControle()]));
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
