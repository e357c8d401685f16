/*
 * Checks in one SAX pass whether a document holds both a spending line with a nature beginning
 * 1688 and a revenue line with a nature beginning 6611, both on TypBord 01 and TypPce 03.
 * startElement stores the V attribute of the TypBord, TypPce, NatPce and line Nature elements. It
 * takes TypPce and NatPce from InfoPce or straight under BlocPiece. endElement raises depenseOK or
 * recetteOK when a qualifying LigneDePiece closes. At each Bordereau close it sets the status from
 * 2 to 0 once both flags hold.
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
 * Contrôle de complétude : le statut passe à 0 en fin de bordereau lorsqu'on a rencontré une ligne de dépense
 * (TypBord 01, TypPce 03, NatPce 02) de nature commençant par 1688 et une ligne de recette (TypBord 01, TypPce 03,
 * NatPce 04) de nature commençant par 6611.
 */
public class COMP44 extends ControlUtilsPes {
    private static final Logger logger = Logger.getLogger(COMP44.class);

    /**
     * Identifiant du contrôle.
     */
    public static final transient String CTRL_ID = COMP44.class.getSimpleName();

    private String typeBordereau = "";
    private String typPce = "";
    private String natPce = "";
    private String nature = "";
    /**
     * These flags are never reset, so a pair found in one bordereau keeps both true for every
     * later Bordereau close in the same run. depenseOK relies on the default false.
     */
    private boolean depenseOK;
    private boolean recetteOK = false;

    private static final String CHEMIN_LIGNEPIECE_NATURE_DEP =
            "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/Nature/";
    private static final String CHEMIN_LIGNEPIECE_NATURE_REC =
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
        if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/TypPce/")
                || xpath.endsWith("/Bordereau/Piece/BlocPiece/TypPce/")) {
            typPce = atts.getValue("V");
        }
        if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/NatPce/")
                || xpath.endsWith("/Bordereau/Piece/BlocPiece/NatPce/")) {
            natPce = atts.getValue("V");
        }
        // Spending and revenue lines use different Nature block names, InfoLignePce and
        // InfoLignePiece, and both feed the single nature field.
        if (xpath.endsWith(CHEMIN_LIGNEPIECE_NATURE_DEP)
                || xpath.endsWith(CHEMIN_LIGNEPIECE_NATURE_REC)) {
            nature = atts.getValue("V");
        }
    }

    public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
            throws SAXException {
        // The spending side requires NatPce 02 and a 1688 prefix. Example: nature 168812 sets
        // depenseOK, while 1687 does not.
        if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/") && typeBordereau.equals("01")
                && typPce.equals("03") && natPce.equals("02")) {
            if (nature.startsWith("1688")) {
                depenseOK = true;
            }
        }
        // The revenue side requires NatPce 04 and a 6611 prefix, read from the nature stored most
        // recently before this LigneDePiece closed.
        if (xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/LigneDePiece/") && typeBordereau.equals("01")
                && typPce.equals("03") && natPce.equals("04")) {
            if (nature.startsWith("6611")) {
                recetteOK = true;
            }
        }
        // Both flags are checked only when a Bordereau element closes. The leading slash in the
        // suffix excludes BlocBordereau, whose closing path also ends in Bordereau/.
        if (xpath.endsWith("/Bordereau/") ) {
            if (depenseOK && recetteOK) {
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
