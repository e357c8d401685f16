/*
 * Checks the FinJur element of the PES header against two parameters. When the nomencl parameter
 * is M21 or M22 the element must be present, and when it is present its V value must equal the
 * finJur parameter. startElement records FinJur, its node id, the header node id and the current
 * bordereau's exercise, identifier and type. endElement sets the control status when EnTetePES
 * closes and returns the anomalies each time a Bordereau closes. setParameters must run before
 * startDocument, which reads hParams directly.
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

@SuppressWarnings({ "rawtypes", "serial", "unused" })
public class COMM04B extends ControlUtilsPes {

    private static final Logger logger = Logger.getLogger(COMM04B.class);

    ///////////////////////////////////////////////////////////////////////////
    /** The Constant CTRL_ID. */

    public static final transient String CTRL_ID = COMM04B.class.getSimpleName();

    ///////////////////////////////////////////////////////////////////////////

    /** The anos. */
    private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();

    ///////////////////////////////////////////////////////////////////////////

    /** The h params. */
    private Hashtable<String, Object> hParams;

    ///////////////////////////////////////////////////////////////////////////

    /** The message anomalie. */
    private MessagesProvider messageAnomalie;

    ///////////////////////////////////////////////////////////////////////////

    /** The compteur anos. */
    private int compteurAnos = 0;

    // Anomalies are built each time a Bordereau closes, so a header problem is repeated for every
    // bordereau.
    private static String onReturnAnomalie = "/Bordereau/";

    ///////////////////////////////////////////////////////////////////////////

    /** The par1. */
    private String PAR1 = "";

    /** The par2. */
    private String PAR2 = "";

    /** The fin jur. */
    private String finJur = "";

    ///////////////////////////////////////////////////////////////////////////

    /** The fin jur node id. */
    private String finJurNodeId;

    /** The entete node id. */
    private String enteteNodeId = null;

    /** The exercice. */
    private String exercice;

    /** The id bordereau. */
    private String idBordereau;

    /** The type bordereau. */
    private String typeBordereau = null;

    /** The is depense. */
    private boolean isDepense = false;

    ///////////////////////////////////////////////////////////////////////////

    private static final String CHEMIN_FINJUR = "/EnTetePES/FinJur/";

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void startDocument() throws SAXException {

        logger.info(CTRL_ID + " : Début du controle.");
        messageAnomalie = getMessagesProvider();
        // Status 2 means undecided; it becomes 1 on a failed check at header end, or 0 when
        // PES_Aller closes with the status still at 2.
        this.setStatusControle(2);

        // PAR1 holds nomencl and PAR2 the expected FinJur value; either stays empty when its
        // parameter is absent.
        if (hParams.get("nomencl") != null) {
            PAR1 = (String) hParams.get("nomencl");
            logger.debug("PAR1 = " + PAR1);
        }

        if (hParams.get("finJur") != null) {
            PAR2 = (String) hParams.get("finJur");
            logger.debug("PAR2 = " + PAR2);
        }

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts, String xpath)
            throws SAXException {

        if (xpath.endsWith("/PES_DepenseAller/")) {
            isDepense = true;
        }
        if (xpath.endsWith("/EnTetePES/")) {
            // Kept so that MCOM19 can point at the header, because a missing FinJur has no node of
            // its own.
            enteteNodeId = atts.getValue("ano:node-id");
        }
        if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/")) {
            exercice = atts.getValue("V");
        }
        if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/")) {
            idBordereau = atts.getValue("V");
        }
        if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
            typeBordereau = atts.getValue("V");
        }
        // finJur stays empty until this element is seen, and that empty value is what the
        // required-element test checks.
        if (xpath.endsWith(CHEMIN_FINJUR)) {
            finJur = atts.getValue("V");
            finJurNodeId = atts.getValue("ano:node-id");
            logger.debug("finJur = " + finJur);
        }

    }

    @Override
    public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
            throws SAXException {

        if (xpath.endsWith("/EnTetePES/")) {

            // These two tests mirror the anomaly conditions below and must stay in step with them.
            // Example: nomencl M21 with no FinJur sets status 1 here and yields MCOM19 at every
            // Bordereau end.
            if ((PAR1.equals("M21") || PAR1.equals("M22")) && finJur.equals("")) {
                setStatusControle(1);
            }
            // Only a present FinJur is compared, so a missing one never also produces MCOM20.
            // Example: PAR2 "A" and FinJur V="B" give status 1 and MCOM20.
            if (!finJur.equals("") && !PAR2.equals(finJur)) {
                setStatusControle(1);
            }
        }

        // This runs after the header block, so a status of 1 set there is kept.
        if (xpath.endsWith("PES_Aller/") && getStatusControle() == 2) {
            setStatusControle(0);
        }

        if (xpath.endsWith(onReturnAnomalie)) {

            // The same list is cleared and returned each time, so the caller must use it before
            // the next Bordereau closes.
            anos.clear();

            if ((PAR1.equals("M21") || PAR1.equals("M22")) && finJur.equals("")) {
                // The WithTag variant names the missing FinJur tag on the header node instead of
                // pointing at an element.
                anos.add(addPesAnomalieWithTag(this, getDocumentModel(), messageAnomalie, isDepense, exercice,
                        typeBordereau, idBordereau, "MCOM19", enteteNodeId, "FinJur", "Bordereau", null));
            }

            if (!finJur.equals("") && !PAR2.equals(finJur)) {
                anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau,
                        idBordereau, "MCOM20", finJurNodeId, "Bordereau", null));
            }

            // Running total, logged by endDocument.
            compteurAnos += anos.size();
            return anos;
        }
        // Null means nothing is reported for this element.
        return null;

    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void setDocumentLocator(Locator locator) {

    }

    @Override
    public void endDocument() throws SAXException {

        // vStatuts is indexed directly by the status, which this class only sets to 0, 1 or 2.
        logger.info(CTRL_ID + " : Fin du controle. " + compteurAnos + " anomalie(s). Statut : "
                + vStatuts[getStatusControle()]);

    }

    @Override
    public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {

    }

    @Override
    public void endPrefixMapping(String prefix, String xpath) throws SAXException {

    }

    @Override
    public void characters(char[] ch, int start, int length, String xpath) throws SAXException {

    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {

    }

    @Override
    public void processingInstruction(String target, String data, String xpath) throws SAXException {

    }

    @Override
    public void skippedEntity(String name, String xpath) throws SAXException {

    }

    @Override
    public void setParameters(Hashtable<String, Object> params) {

        this.hParams = params;

    }

    @Override
    public String getControlId() {

        return CTRL_ID;
    }

}
