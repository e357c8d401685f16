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
 * Présence de la balise LibVir1 en cas de compte bancaire sur la ligne de pièce
 *
 */
public class DEP13 extends ControlUtilsPes {

    /**
     * Anomalies are gathered per piece, but the LibVir1 and bank-account flags are tracked per
     * piece line and checked when each line ends.
     */
    private static final Logger logger = Logger.getLogger(DEP13.class);
    public static final transient String CTRL_ID = DEP13.class.getSimpleName();
    private final ArrayList<ControlReturn> anos = new ArrayList<>();
    private MessagesProvider messageAnomalie;
    private int compteurAnos = 0;

    /**
     * Chemin de la pièce, au niveau duquel les anomalies sont réinitialisées
     * et renvoyées.
     */
    private static String ON_RETURN_ANOMALIE = null;

    /**
     * Données permettant la constitution d'un message d'anomalie.
     */
    private String ligneNodeId = null;
    private String exercice;
    private String idBordereau;
    private String typeBordereau;
    private String idPce = null;

    /**
     * Données propres au contrôle.
     */
    private boolean isLibVir1;
    private boolean isCompteBancaire = false;

    /**
     * Chemins de contrôle/récupération des données dans le flux.
     */
    private static final String CHEMIN_LIGNEPIECE_LIBVIR1 = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/LibVir1/";
    private static final String CHEMIN_LIGNEPIECE_COMPTEBANCAIRE = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/Tiers/CpteBancaire/";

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
        // Both element handlers test xpath against this path, so startDocument must run before any
        // element callback. The field is static, so every DEP13 instance shares it.
        ON_RETURN_ANOMALIE = "/PES_DepenseAller/Bordereau/Piece/";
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

        /* Réinitialisation des ArrayList stockant les anomalies. */
        if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
            // The same list object is returned for every piece and emptied here, so a returned
            // list only holds its contents until the next piece starts.
            anos.clear();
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

        if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/IdPce/")) {
            this.idPce = atts.getValue("V");
        }

        if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/")) {
            // Node id of the current piece line; the anomaly raised at the end of this line points
            // to it.
            this.ligneNodeId = (atts.getValue("ano:node-id"));
        }

        /* La présence de la balise à vérifier est suffisante pour initialiser le flag. */
        if (xpath.endsWith(CHEMIN_LIGNEPIECE_LIBVIR1)) {
            // Only the element's presence matters; its attributes and text are not read.
            isLibVir1 = true;
        }

        if (xpath.endsWith(CHEMIN_LIGNEPIECE_COMPTEBANCAIRE)) {
            isCompteBancaire = true;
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

        /* Fin d'une ligne de pièce. */
        if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/")) {

            // Checked at the end of the line, once both children have been seen, so their order
            // inside the line does not matter.
            if (this.isCompteBancaire && !this.isLibVir1) {
                anos.add(addPesAnomalieWithTag(this, this.getDocumentModel(), this.messageAnomalie, true, this.exercice, this.typeBordereau, this.idBordereau, "MDEP34", this.ligneNodeId, "LibVir1", "Piece", this.idPce));
            }

            // Reset after every line so a flag set on one line never carries into the next line or
            // the next piece.
            this.isLibVir1 = false;
            this.isCompteBancaire = false;
        }

        /* Fin de la pièce : on renvoie les anomalies et on détermine le statut du contrôle. */
        if (xpath.endsWith(ON_RETURN_ANOMALIE)) {

            // Status 2, set at document start, becomes 0 at the first piece end whether or not
            // anomalies were found; any other status is left as it is.
            if (this.getStatusControle() == 2) {
                setStatusControle(0);
            }

            // Running total used only in the end-of-document log.
            this.compteurAnos += anos.size();

            return anos;

        }

        // Null tells the caller there is nothing to report for this element.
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
        // The current status is used as an index into vStatuts.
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
