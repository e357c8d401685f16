/*
 * Determines in one SAX pass whether a document contains both a spending line with nature prefix
 * 2768 and a revenue line with nature prefix 761 or 762, each on TypBord 01 and TypPce 03.
 * startElement stores the V attribute of TypBord, TypPce, NatPce and line Nature. It accepts
 * TypPce and NatPce in InfoPce or directly under BlocPiece. endElement turns on depenseOK or
 * recetteOK when a qualifying LigneDePiece closes. Every Bordereau close lowers the status from
 * its starting 2 to 0 once both are on, and endDocument then logs the vStatuts label.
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
 * (TypBord 01, TypPce 03, NatPce 02) de nature commençant par 2768 et une ligne de recette (TypBord 01, TypPce 03,
 * NatPce 01) de nature commençant par 761 ou 762.
 */
public class COMP46 extends ControlUtilsPes {

    private static final Logger logger = Logger.getLogger(COMP46.class);
    /**
     * Identifiant du contrôle.
     */
    public static final transient String CTRL_ID = COMP46.class.getSimpleName();

    private String typeBordereau = "";
    private String typPce = "";
    private String natPce = "";
    private String nature = "";
    /**
     * These flags are never reset once true, so the two qualifying lines may come from different
     * bordereaux of the same document. depenseOK starts at the default false.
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
        // One shared field holds the last Nature read from either root. That is why each side also
        // checks its root-qualified LigneDePiece path before using it.
        if (xpath.endsWith(CHEMIN_LIGNEPIECE_NATURE_DEP)
                || xpath.endsWith(CHEMIN_LIGNEPIECE_NATURE_REC)) {
            nature = atts.getValue("V");
        }
    }

    public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
            throws SAXException {
        // The spending side requires NatPce 02 and a 2768 prefix. For example, nature 27681 sets
        // depenseOK while 2769 does not.
        if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/") && typeBordereau.equals("01")
                && typPce.equals("03") && natPce.equals("02")) {
            if (nature.startsWith("2768")) {
                depenseOK = true;
            }
        }
        if (xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/LigneDePiece/") && typeBordereau.equals("01")
                && typPce.equals("03") && natPce.equals("01")) {
            // The revenue side requires NatPce 01 and a nature starting 761 or 762. For example,
            // 7611 or 7622 set recetteOK, and 763 does not.
            if (nature.startsWith("761") || nature.startsWith("762")) {
                recetteOK = true;
            }
        }
        // This runs at every closing Bordereau. With only one flag set, the status stays at 2 and
        // can still drop at a later Bordereau close.
        if (xpath.endsWith("/Bordereau/")) {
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
