/*
 * Compares, for each Bordereau, the number of Piece elements it contains with the count declared
 * in the V attribute of its NbrPce element, and reports MCOM25 when they differ. startElement
 * resets the counters when a Bordereau opens, reads the declared count and the header values, and
 * increments the piece counter at each Piece start. endElement runs the comparison when the
 * Bordereau closes and returns that Bordereau's anomaly list. The status moves from 2 to 0 only
 * when a Bordereau closes.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.comm;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class COMM08 extends ControlUtilsPes {

    private static final Logger logger = Logger.getLogger(COMM08.class);
    public static final transient String CTRL_ID = COMM08.class.getSimpleName();

    private final ArrayList<ControlReturn> anos = new ArrayList<>();
    private MessagesProvider messageAnomalie;
    private int compteurAnos = 0;
    private static String onReturnAnomalie = "/Bordereau/";

    /**
     * Number of Piece elements opened in the current Bordereau.
     */
    private int nbPiece = 0;
    private String nbrPceNodeId = ""; // node-id de la balise <NbrPce>
    private String exercice;
    private String idBordereau;
    private String typeBordereau = "";
    /**
     * The declared count is kept as text and falls back to "0" at each Bordereau start, so a
     * missing or rejected NbrPce is compared as zero.
     */
    private String nbrPce = "0";
    private boolean isDepense = false;
    
    private static final String CHEMIN_BLOCBORDEREAU_NBPIECE = "/Bordereau/BlocBordereau/NbrPce/";

    public void startDocument() throws SAXException {
        logger.info(CTRL_ID + " : Début du controle.");
        messageAnomalie = getMessagesProvider();
        setStatusControle(2);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts, String xPath) throws SAXException {
        if (xPath.endsWith("/PES_DepenseAller/")) { isDepense = true; }
        if (xPath.endsWith("/PES_RecetteAller/")) { isDepense = false; }
        // This block and the next one match the same path, and both reset state when a Bordereau
        // opens.
        if (xPath.endsWith("/Bordereau/")) {
            nbrPce = "0";
        }
        if (xPath.endsWith(onReturnAnomalie)) {
            nbPiece = 0;
            anos.clear();
        }
        if (xPath.endsWith("/Bordereau/BlocBordereau/Exer/")) { exercice = atts.getValue("V"); }
        if (xPath.endsWith("/Bordereau/BlocBordereau/IdBord/")) { idBordereau = atts.getValue("V"); }
        if (xPath.endsWith("/Bordereau/BlocBordereau/TypBord/")) { typeBordereau = atts.getValue("V"); }
        if (xPath.endsWith(CHEMIN_BLOCBORDEREAU_NBPIECE)) {
            // Only a non-empty, all-digit V is accepted; the length check is needed because [0-9]*
            // also matches an empty string. Example: V="abc" leaves "0", so a Bordereau with one
            // piece compares 1 against 0 and is reported.
            if (atts.getValue("V") != null && (atts.getValue("V").length() > 0)  && atts.getValue("V").matches("[0-9]*")) { nbrPce = atts.getValue("V"); }
            // The node id is taken even when the value is rejected, so the anomaly still points at
            // this NbrPce element.
            nbrPceNodeId = atts.getValue("ano:node-id");
        }
        if (xPath.endsWith("/Bordereau/Piece/")) { nbPiece++; }
    }

    public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xPath) throws SAXException {
        if (xPath.endsWith(onReturnAnomalie)) {
            if (getStatusControle() == 2) { setStatusControle(0); }
            // Example: NbrPce V="3" with two Piece elements compares 2 against 3 and adds one
            // anomaly; three pieces add none.
            if (nbPiece != Integer.parseInt(nbrPce)) {
                anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau, idBordereau, "MCOM25", nbrPceNodeId, "Bordereau", null));
            }
            compteurAnos += anos.size();
            // The list holds at most one anomaly, because it is cleared at each Bordereau start
            // and only the check above adds to it.
            return anos;
        }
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
