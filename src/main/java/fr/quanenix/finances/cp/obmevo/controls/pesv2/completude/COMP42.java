/*
 * Decides, in one SAX pass, whether a document has both a spending line with nature prefix 6611
 * and a revenue line with nature prefix 1688, both on TypBord 01 and TypPce 03. startElement
 * records the V attributes of the TypBord, TypPce, NatPce and line Nature elements. It accepts
 * TypPce and NatPce either inside InfoPce or directly under BlocPiece, and Nature under either the
 * InfoLignePce or the InfoLignePiece block. endElement sets one flag per side when a LigneDePiece
 * closes under PES_DepenseAller or PES_RecetteAller. At each Bordereau close it lowers the status
 * from 2 to 0 once both flags are set.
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
 * (TypBord 01, TypPce 03, NatPce 04) de nature commençant par 6611 et une ligne de recette (TypBord 01, TypPce 03,
 * NatPce 02) de nature commençant par 1688.
 */
public class COMP42 extends ControlUtilsPes {
    private static final Logger logger = Logger.getLogger(COMP42.class);

    /**
     * Identifiant du contrôle.
     */
    public static final transient String CTRL_ID = COMP42.class.getSimpleName();

    private String typeBordereau = "";
    private String typPce = "";
    private String natPce = "";
    private String nature = "";
    /**
     * endElement sets these flags and nothing clears them. Once a matching spending line and a
     * matching revenue line have each been seen, every later Bordereau close keeps the status at
     * 0, and the two lines need not belong to the same bordereau.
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
        // Both Nature paths write the same field, so a line is judged against whichever Nature was
        // read last, whatever its root element.
        if (xpath.endsWith(CHEMIN_LIGNEPIECE_NATURE_DEP)
                || xpath.endsWith(CHEMIN_LIGNEPIECE_NATURE_REC)) {
            nature = atts.getValue("V");
        }
    }

    public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
            throws SAXException {
        // On the spending side NatPce must be 04, and the root-qualified path keeps revenue lines
        // out of this test.
        if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/") && typeBordereau.equals("01")
                && typPce.equals("03") && natPce.equals("04")) {
            if (nature.startsWith("6611")) {
                depenseOK = true;
            }
        }
        if (xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/LigneDePiece/") && typeBordereau.equals("01")
                && typPce.equals("03") && natPce.equals("02")) {
            if (nature.startsWith("1688")) {
                recetteOK = true;
            }
        }
        // The leading slash means only a closing Bordereau element matches, not BlocBordereau.
        // Example: with depenseOK true and recetteOK still false, the status stays at the value
        // set in startDocument.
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
