/*
 * Scans a PES_DepenseAller document as a stream of SAX events and reports whether any piece line
 * matches one combination of codes. startElement copies the V attribute of the TypBord, TypPce,
 * NatPce and line Nature elements into fields. endElement tests those fields each time a
 * LigneDePiece element closes. The status starts at 2 in startDocument, drops to 0 on the first
 * matching line and is not raised again, and endDocument logs the label found at that index of
 * vStatuts.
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
 * Contrôle de complétude : le statut passe à 0 dès qu'une ligne de pièce de dépense (TypBord 01, TypPce 10,
 * NatPce 04) porte une nature commençant par 6611.
 */
public class COMP41 extends ControlUtilsPes {
    private static final Logger logger = Logger.getLogger(COMP41.class);
    /**
     * Identifiant du contrôle.
     */
    public static final transient String CTRL_ID = COMP41.class.getSimpleName();

    /**
     * These hold the latest values read from the document and are never cleared, so each line is
     * judged against the last TypBord, TypPce, NatPce and Nature seen before it. Because they
     * start as empty strings, every equals test fails until the matching tag appears.
     */
    private String typeBordereau = "";
    private String typPce = "";
    private String natPce = "";
    private String nature = "";

    private static final String CHEMIN_LIGNEPIECE_NATURE =
            "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/Nature/";

    public void startDocument() throws SAXException {

        logger.info(CTRL_ID + " : Début du controle.");
        setStatusControle(2);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
            throws SAXException {
        if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
            typeBordereau = atts.getValue("V");
        }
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

    public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
            throws SAXException {
        // Testing when LigneDePiece closes means the line's Nature has already been read. The
        // trailing slash limits the match to that element, so a closing BlocLignePiece does not
        // trigger it. Example: TypBord 01, TypPce 10, NatPce 04 and nature 661123 set the status
        // to 0, while nature 6612 leaves it unchanged.
        if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/")){
        if (typeBordereau.equals("01") && typPce.equals("10") && natPce.equals("04")) {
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
