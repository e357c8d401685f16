package fr.quanenix.finances.cp.obmevo.controls.pesv2.dep;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Anomalie si la balise CodIntMor est présente et que Dgp est différent de 0
 *
 */
public class DEP14 extends ControlUtilsPes {

    public static final String CTRL_ID = DEP14.class.getSimpleName();
    private static final Logger logger = Logger.getLogger(DEP14.class);
    private final ArrayList<ControlReturn> anos = new ArrayList<>();
    private MessagesProvider messageAnomalie;
    private int compteurAnos = 0;
    /**
     * The node id of the DGP block is kept so the anomaly points to that block, not to the piece.
     */
    private String dgpNodeId = "";

    /**
     * Données permettant la constitution d'un message d'anomalie.
     */
    private String exercice;
    private String idBordereau;
    private String typeBordereau;
    private String idPce;

    /**
     * Données propres au contrôle.
     */
    private String dgp = null;
    private boolean isCodeIntMoratoire = false;

    /**
     * Chemins de contrôle/récupération des données dans le flux.
     */
    private static final String ON_RETURN_ANOMALIE = "/PES_DepenseAller/Bordereau/Piece/";
    private static final String CHEMIN_LIGNEPIECE_CODE_INT_MORATOIRE = "/PES_DepenseAller/Bordereau/Piece/BlocPiece/DGP/CodIntMor/";
    private static final String CHEMIN_LIGNEPIECE_DGP = "/PES_DepenseAller/Bordereau/Piece/BlocPiece/DGP/";
    private static final String CHEMIN_LIGNEPIECE_DGP_DGP = "/PES_DepenseAller/Bordereau/Piece/BlocPiece/DGP/Dgp/";

    /**
     * Méthode appelée au démarrage de l'analyse du flux par Obmevo.
     *
     * @throws SAXException
     */
    @Override
    public void startDocument() throws SAXException {
        logger.info(CTRL_ID + " : Début du controle.");
        messageAnomalie = getMessagesProvider();
        setStatusControle(2);
    }

    /**
     * Méthode appelée au chargement d'une balise par Obmevo.
     *
     * @param uri namespace URI
     * @param localName label
     * @param qName qualified label
     * @param atts attributs
     * @param xpath : chemin d'accès à la balise dans l'arborescence du
     * fichier.
     * @throws SAXException
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts,String xpath) throws SAXException {

        /* Réinitialisation des anomalies et des données du contrôle. */
        if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
            // The exact-path match resets state only at the start of a piece directly under the
            // bordereau.
            anos.clear();
            this.isCodeIntMoratoire = false;
            // An empty string rather than null lets the check at the end of DGP compare safely.
            // When CodIntMor is present but Dgp is absent, "" differs from "0", so an anomaly is
            // raised.
            this.dgp = "";
            this.dgpNodeId = "";
        }

        if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/IdPce/")) {
            this.idPce = atts.getValue("V");
        }

        if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/")) {
            this.exercice = atts.getValue("V");
        }

        if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/")) {
            this.idBordereau = atts.getValue("V");
        }

        if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
            this.typeBordereau = atts.getValue("V");
        }

        // Only the presence of CodIntMor is recorded; its value is not read.
        if (xpath.endsWith(CHEMIN_LIGNEPIECE_CODE_INT_MORATOIRE)) {
            this.isCodeIntMoratoire = true;
        }

        if (xpath.endsWith(CHEMIN_LIGNEPIECE_DGP)) {
            this.dgpNodeId = (atts.getValue("ano:node-id"));
        }

        if (xpath.endsWith(CHEMIN_LIGNEPIECE_DGP_DGP)) {
            // Kept as the raw attribute text; the check compares it as a string.
            this.dgp = atts.getValue("V");
        }
    }

    /**
     * Méthode appelée à la sortie d'une balise par Obmevo.
     *
     * @param uri namespace URI
     * @param localName label
     * @param qName qualified label
     * @param xpath : chemin d'accès à la balise dans l'arborescence du
     * fichier.
     * @return une ArrayList contenant les anomalies détectées sur la pièce ;
     * `null` si l'élément n'est pas une fin de pièce.
     * @throws SAXException
     */
    @Override
    public ArrayList<ControlReturn> endElement(String uri, String localName, String qName,String xpath) throws SAXException {

        // Evaluated when the DGP block closes, after both children have been read. For example,
        // CodIntMor with Dgp V="30" raises MDEP36, and V="0" does not. The comparison is textual,
        // so "00" also raises it.
        if (xpath.endsWith(CHEMIN_LIGNEPIECE_DGP) && this.isCodeIntMoratoire && !this.dgp.equals("0")) {
            anos.add(addPesAnomalie(this, this.getDocumentModel(), this.messageAnomalie, true, this.exercice, this.typeBordereau, this.idBordereau, "MDEP36", this.dgpNodeId, "Piece", this.idPce));
        }

        /* Fin de la pièce. */
        if (xpath.endsWith(ON_RETURN_ANOMALIE)) {

            // Status 2 from startDocument becomes 0 at the first piece end; any other status is
            // kept.
            if (this.getStatusControle() == 2) {
                setStatusControle(0);
            }
            this.compteurAnos += anos.size();
            // The same list instance is cleared at the next piece start, so the caller must use it
            // before then.
            return anos;
        }

        // Null means this element closes no piece and there is nothing to report.
        return null;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void skippedEntity(String name,String xpath) throws SAXException {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri,String xpath) throws SAXException {
    }

    @Override
    public void endPrefixMapping(String prefix,String xpath) throws SAXException {
    }

    @Override
    public void characters(char[] ch, int start, int length,String xpath) throws SAXException {
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length,String xpath) throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data,String xpath) throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
        logger.info(new StringBuilder().append(CTRL_ID).append(" : Fin du controle. ").append(this.compteurAnos).append(" anomalie(s). Statut : ").append(vStatuts[getStatusControle()]));
    }

    @Override
    public void setParameters(Hashtable<String, Object> paramHash) {
    }

    @Override
    public String getControlId() {
        return CTRL_ID;
    }
}
