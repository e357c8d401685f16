/*
 * Reports each piece whose identifier repeats an earlier piece identifier within the same
 * Bordereau. startElement resets the per-Bordereau state when a Bordereau opens, records the flow
 * kind and the Bordereau header values, and captures each IdPce value with its node id. endElement
 * then tests that value against the identifiers already seen, and when the Bordereau closes it
 * returns the anomalies gathered for it. The anomaly list and the identifier set are fields shared
 * across callbacks, so the callbacks must arrive in document order.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.comm;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class COMM07 extends ControlUtilsPes {

    private static final Logger logger = Logger.getLogger(COMM07.class);
    public static final transient String CTRL_ID = COMM07.class.getSimpleName();

    private final ArrayList<ControlReturn> anos = new ArrayList<>();
    private MessagesProvider messageAnomalie;
    private int compteurAnos = 0;
    private static String onReturnAnomalie = "/Bordereau/";
    
    /**
     * Identifiers seen so far in the current Bordereau; it is cleared at each Bordereau start, so
     * the same identifier in two different Bordereaux is not reported.
     */
    private final HashSet<String> piecesEnCours = new HashSet<>();
    private String idPieceNodeId = null;
    private String exercice;
    private String idBordereau;
    private String typeBordereau;
    private String idPiece = null;
    private boolean isDepense = false;

    public void startDocument() throws SAXException {
        logger.info(CTRL_ID + " : Début du controle.");
        messageAnomalie = getMessagesProvider();
        // Status 2 lasts until the first IdPce element closes, where it becomes 0; endDocument
        // logs the vStatuts entry at this index.
        setStatusControle(2);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts, String xPath) throws SAXException {
        if (xPath.endsWith("/PES_DepenseAller/")) { isDepense = true; }
        if (xPath.endsWith("/PES_RecetteAller/")) { isDepense = false; }
        if (xPath.endsWith(onReturnAnomalie)) {
            piecesEnCours.clear();
            anos.clear();
        }
        if (xPath.endsWith("/Bordereau/BlocBordereau/Exer/")) { exercice = atts.getValue("V"); }
        if (xPath.endsWith("/Bordereau/BlocBordereau/IdBord/")) { idBordereau = atts.getValue("V"); }
        if (xPath.endsWith("/Bordereau/BlocBordereau/TypBord/")) { typeBordereau = atts.getValue("V"); }
        // IdPce is matched both with and without the InfoPce wrapper.
        if (xPath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/IdPce/") || xPath.endsWith("/Bordereau/Piece/BlocPiece/IdPce/")) { 
            idPiece = atts.getValue("V");
            idPieceNodeId = atts.getValue("ano:node-id");
        }
    }

    public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xPath) throws SAXException {
        if (xPath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/IdPce/") || xPath.endsWith("/Bordereau/Piece/BlocPiece/IdPce/")) {
            if (getStatusControle() == 2) { setStatusControle(0); }
            // Example: identifiers P1, P2, P1 in one Bordereau give one MCOM24 anomaly, located at
            // the node id of the second P1. A piece with no V attribute stores null, and a second
            // such piece in the same Bordereau also counts as a duplicate.
            if (piecesEnCours.contains(idPiece)) {
                anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau, idBordereau, "MCOM24", idPieceNodeId, "Bordereau", null));
            } else {
                piecesEnCours.add(idPiece);
            }
        }
        if (xPath.endsWith(onReturnAnomalie)) {
            compteurAnos += anos.size();
            // The same list object is returned for every Bordereau, and it is cleared when the
            // next Bordereau starts.
            return anos;
        }
        // Every other closing element returns null rather than an empty list.
        return null;
    }
    
    public void setDocumentLocator(final Locator locator) { }

    public void endDocument() throws SAXException {
        // The total adds the size of every list returned at a Bordereau close.
        logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. ").append(compteurAnos).append(" anomalie(s). Statut : ").append(vStatuts[getStatusControle()]));
    }

    public void startPrefixMapping(final String prefix, final String uri, final String xPath) throws SAXException { }
    public void endPrefixMapping(final String prefix, final String xPath) throws SAXException { }
    public void characters(final char[] ch, final int start, final int length, final String xPath) throws SAXException { }
    public void ignorableWhitespace(final char[] ch, final int start, final int length, final String xPath) throws SAXException { }
    public void processingInstruction(final String target, final String data, final String xPath) throws SAXException { }
    public void skippedEntity(final String name, final String xPath) throws SAXException { }

    public void setParameters(final Hashtable<String, Object> params) { }

    @Override
    public String getControlId() { return CTRL_ID; }
}
