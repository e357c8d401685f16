/*
 * Checks that the amounts of each Bordereau and of each line are strictly positive. startElement
 * resets the Bordereau amounts when a Bordereau opens and the line amounts when a LigneDePiece
 * opens, and stores each amount's V attribute with its node id. endElement tests a line amount as
 * soon as its own element closes, collecting MCOM28 or MCOM29 in the piece list returned when the
 * Piece closes. It tests the header amounts when the Bordereau closes, collecting MCOM26, MCOM27
 * and MCOM30 in the Bordereau list. Depense and Recette use different paths for the same amounts,
 * and the flow passed with each anomaly comes from which path matched.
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

public class COMM09 extends ControlUtilsPes {

    private static final Logger logger = Logger.getLogger(COMM09.class);
    public static final transient String CTRL_ID = COMM09.class.getSimpleName();

    /**
     * Anomalies of the current Bordereau's header amounts, returned when the Bordereau closes.
     */
    private final ArrayList<ControlReturn> anosBord = new ArrayList<>();
    /**
     * Anomalies of the line amounts of the current piece, returned when the Piece closes.
     */
    private final ArrayList<ControlReturn> anosPiece = new ArrayList<>();
    private MessagesProvider messageAnomalie;
    private int compteurAnos = 0;
    private static String onReturnAnomalie = "/Bordereau/";

    private String mtBordHTNodeId;
    private String mtBordTVANodeId;
    private String mtHTNodeId;
    private String mtTVANodeId;
    private String mtCumulAnnuelNodeId = null;
    private String exercice;
    private String idBordereau;
    private String typeBordereau;
    private String idPce = null;
    /**
     * Amounts stay as the raw V text and are parsed as floats only in endElement.
     */
    private String mtBordHT = "0.00";
    private String mtBordTVA = "0.00";
    private String mtHT = "0.00";
    private String mtTVA = "0.00";
    private String mtCumulAnnuel = "0.00";
    /**
     * These flags are set only when their element is seen, so MtBordTVA and MtCumulAnnuel are
     * checked only when present. A missing MtBordHT keeps "0.00" and is reported.
     */
    private boolean indMtBordTVAPresent;
    private boolean indMtCumulAnnuelPresent = false;
    private static final String CHEMIN_BLOCBORDEREAU_DEPENSE_MTBORDHT = "/PES_DepenseAller/Bordereau/BlocBordereau/MtBordHT/";
    /**
     * The Recette path spells the element MtBordHt, unlike MtBordHT in the Depense path.
     */
    private static final String CHEMIN_BLOCBORDEREAU_RECETTE_MTBORDHT = "/PES_RecetteAller/Bordereau/BlocBordereau/MtBordHt/";
    private static final String CHEMIN_BLOCBORDEREAU_MTBORDTVA = "/Bordereau/BlocBordereau/MtBordTVA/";
    private static final String CHEMIN_BLOCBORDEREAU_MTCUMULANNUEL = "/Bordereau/BlocBordereau/MtCumulAnnuel/";
    private static final String CHEMIN_LIGNEPIECE_DEPENSE_MTHT = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/MtHT/";
    /**
     * Recette line amounts sit under InfoLignePiece, while Depense line amounts sit under
     * InfoLignePce.
     */
    private static final String CHEMIN_LIGNEPIECE_RECETTE_MTHT = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePiece/MtHT/";
    private static final String CHEMIN_LIGNEPIECE_DEPENSE_MTTVA = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/MtTVA/";
    private static final String CHEMIN_LIGNEPIECE_RECETTE_MTTVA = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePiece/MtTVA/";

    public void startDocument() throws SAXException {
        logger.info(CTRL_ID + " : Début du controle.");
        messageAnomalie = getMessagesProvider();
        setStatusControle(2);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts, String xPath) throws SAXException {
        // Every header amount, presence flag and node id is reset here, so values from the
        // previous Bordereau cannot reach this one's checks.
        if (xPath.endsWith(onReturnAnomalie)) {			// Bordereau
            anosBord.clear();
            indMtBordTVAPresent = false;
            indMtCumulAnnuelPresent = false;
            mtCumulAnnuelNodeId = "";
            mtBordTVANodeId = "";
            mtBordHTNodeId = "";
            mtCumulAnnuel = "0.00";
            mtBordTVA = "0.00";
            mtBordHT = "0.00";
        }
        // Line amounts are reset for each line, because each line's amounts are checked when their
        // own element closes.
        if (xPath.endsWith("/Bordereau/Piece/LigneDePiece/")) {		// Ligne de pièce
            mtTVANodeId = "";
            mtHTNodeId = "";
            mtTVA = "0.00";
            mtHT = "0.00";
        }
        if (xPath.endsWith("/Bordereau/Piece/")) {
            anosPiece.clear();
        }
        if (xPath.endsWith("/Bordereau/BlocBordereau/Exer/")) {
            exercice = atts.getValue("V");
        }
        if (xPath.endsWith("/Bordereau/BlocBordereau/IdBord/")) { idBordereau = atts.getValue("V"); }
        if (xPath.endsWith("/Bordereau/BlocBordereau/TypBord/")) { typeBordereau = atts.getValue("V"); }
        if (xPath.endsWith(CHEMIN_BLOCBORDEREAU_DEPENSE_MTBORDHT) || xPath.endsWith(CHEMIN_BLOCBORDEREAU_RECETTE_MTBORDHT)) { 
            mtBordHT = atts.getValue("V");
            mtBordHTNodeId = atts.getValue("ano:node-id");
        }
        if (xPath.endsWith(CHEMIN_BLOCBORDEREAU_MTBORDTVA)) {
            mtBordTVA = atts.getValue("V");
            mtBordTVANodeId = atts.getValue("ano:node-id");
            indMtBordTVAPresent = true;
        }
        // The piece identifier is kept so it can be attached to each line anomaly of this piece.
        if (xPath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/IdPce/") ||  xPath.endsWith("/Bordereau/Piece/BlocPiece/IdPce/")) {	// Pièce
            idPce = atts.getValue("V");
            anosPiece.clear();
        }
        if (xPath.endsWith(CHEMIN_BLOCBORDEREAU_MTCUMULANNUEL)) {
            mtCumulAnnuel = atts.getValue("V");
            mtCumulAnnuelNodeId = atts.getValue("ano:node-id");
            indMtCumulAnnuelPresent = true;
        }
        if ((xPath.endsWith(CHEMIN_LIGNEPIECE_DEPENSE_MTHT)) || (xPath.endsWith(CHEMIN_LIGNEPIECE_RECETTE_MTHT))) {		// Ligne de pièce
            mtHT = atts.getValue("V");
            mtHTNodeId = atts.getValue("ano:node-id");
        }
        if ((xPath.endsWith(CHEMIN_LIGNEPIECE_DEPENSE_MTTVA)) || (xPath.endsWith(CHEMIN_LIGNEPIECE_RECETTE_MTTVA))) {
            mtTVA = atts.getValue("V");
            mtTVANodeId = atts.getValue("ano:node-id");
        }
    }

    public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xPath) throws SAXException {
        if ((xPath.endsWith(CHEMIN_LIGNEPIECE_DEPENSE_MTHT)) || (xPath.endsWith(CHEMIN_LIGNEPIECE_RECETTE_MTHT))) {
            // Example: V="-5.00" or "0.00" is reported and "12.50" is not. The flow flag is
            // computed from the path and is true when the Depense path matched.
            if (Float.parseFloat(mtHT) <= 0) {
                anosPiece.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, 
                        xPath.endsWith(CHEMIN_LIGNEPIECE_DEPENSE_MTHT), exercice, typeBordereau, idBordereau, "MCOM28", mtHTNodeId, "Piece", idPce));
                mtHT = "0.00";
            }
        }
        if ((xPath.endsWith(CHEMIN_LIGNEPIECE_DEPENSE_MTTVA)) || (xPath.endsWith(CHEMIN_LIGNEPIECE_RECETTE_MTTVA))) {
            if (Float.parseFloat(mtTVA) <= 0) {
                anosPiece.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, 
                        xPath.endsWith(CHEMIN_LIGNEPIECE_DEPENSE_MTTVA), exercice, typeBordereau, idBordereau, "MCOM29", mtTVANodeId, "Piece", idPce));
                mtTVA = "0.00";
            }
        }

        // Matching on the full paths lets the flow flag below come from the path; a Bordereau
        // under any other root is not checked here.
        if (xPath.endsWith("/PES_DepenseAller/Bordereau/") || xPath.endsWith("/PES_RecetteAller/Bordereau/")) {
            // The status moves from 2 to 0 at the first Bordereau close.
            if (getStatusControle() == 2) { setStatusControle(0); }
            if (Float.parseFloat(mtBordHT) <= 0) {
                anosBord.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, 
                        xPath.endsWith("/PES_DepenseAller/Bordereau/"), exercice, typeBordereau, idBordereau, "MCOM26", mtBordHTNodeId, "Bordereau", null));
            }
            // Example: without MtBordTVA the flag stays false and no MCOM27 is raised, even though
            // mtBordTVA holds "0.00".
            if (indMtBordTVAPresent && (Float.parseFloat(mtBordTVA) <= 0)) {
                anosBord.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, 
                        xPath.endsWith("/PES_DepenseAller/Bordereau/"), exercice, typeBordereau, idBordereau, "MCOM27", mtBordTVANodeId, "Bordereau", null));
            }
            if (indMtCumulAnnuelPresent && (Float.parseFloat(mtCumulAnnuel) <= 0)) {
                anosBord.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, 
                        xPath.endsWith("/PES_DepenseAller/Bordereau/"), exercice, typeBordereau, idBordereau, "MCOM30", mtCumulAnnuelNodeId, "Bordereau", null));
            }
            compteurAnos += anosBord.size();
            // Both returned lists are fields reused across Bordereaux and pieces. Each is cleared
            // at the next Bordereau, Piece or IdPce start.
            return anosBord;
        }
        // Piece anomalies are added to compteurAnos here, separately from the Bordereau anomalies
        // counted above.
        if (xPath.endsWith("/Bordereau/Piece/")) {
            compteurAnos += anosPiece.size();
            // This list is returned even when empty; only closing elements that match none of
            // these paths yield null.
            return anosPiece;
        }
        return null;
    }

    public void setDocumentLocator(final Locator locator) { }

    public void endDocument() throws SAXException {
        // The total adds the size of every Bordereau list and every piece list returned.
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
