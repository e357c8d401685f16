package fr.quanenix.finances.cp.obmevo.controls.pesv2.tiers;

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
 *
 * Contrôle n° TIE02.<br>
 *
 * Si <b>NatIdTiers</b> = 01 ou 02 et que <b>IdTiers</b> commence par 1 ou par 2,<br>
 * vérifier que <b>CatTiers</b> fait partie des valeurs autorisées.<br>
 *
 */
public class TIE02 extends ControlUtilsPes {

    /** identifiant du contrôle */
    public static final String CTRL_ID = TIE02.class.getSimpleName();
    /** logger */
    private static final Logger logger = Logger.getLogger(TIE02.class);
    /** liste des anomalies du contrôle */
    private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
    /** fournisseur de messages d'anomalies */
    private MessagesProvider messageAnomalie;
    /** compteur des anomalies */
    private int compteurAnos = 0;
    /** le numéro de nœud catTiers */
    private String catTiersNodeId = "";
    /** l'exercice en cours */
    private String exercice;
    /** l'identifiant du bordereau */
    private String idBordereau;
    /** le type de bordereau */
    private String typeBordereau;
    /** la catégorie de tiers */
    private String catTiers;
    /** l'identifiant tiers */
    private String idTiers;
    /** la nature de l'identifiant du tiers */
    private String natIdTiers;
    /** l'identifiant de la pièce */
    private String idPce = "";
    /** vaut vrai si le fichier traité est un PES Dépense */
    private boolean isDepense = false;
    /** liste des valeurs autorisées pour catTiers */
    private final ArrayList<String> valeursCatTiers = new ArrayList<String>();

    /** chemin où se positionner pour lancer le retour d'anomalie */
    private static final String ON_RETURN_ANOMALIE = "/Bordereau/Piece/";
    /** chemin du nœud cattiers du tiers */
    private static final String CHEMIN_TIERS_CATTIERS = "/Bordereau/Piece/LigneDePiece/Tiers/InfoTiers/CatTiers/";
    /** chemin du nœud idtiers du tiers */
    private static final String CHEMIN_TIERS_IDTIERS = "/Bordereau/Piece/LigneDePiece/Tiers/InfoTiers/IdTiers/";
    /** chemin du nœud natidtiers du tiers */
    private static final String CHEMIN_TIERS_NATIDTIERS = "/Bordereau/Piece/LigneDePiece/Tiers/InfoTiers/NatIdTiers/";

    public void startDocument() throws SAXException {
        logger.info(CTRL_ID + " : Début du controle.");
        messageAnomalie = getMessagesProvider();
        setStatusControle(2);
        // Called on each startDocument. Any duplicate entries added by a reused instance do not
        // change the result of contains.
        initValeurs();
    }

    public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {

        // The values are reset to empty for each Tiers. A missing NatIdTiers or IdTiers then fails
        // the test below, and the check is skipped.
        if (xpath.endsWith("/Bordereau/Piece/LigneDePiece/Tiers/")) {
            catTiersNodeId = "";
            catTiers = "";
            natIdTiers = "";
            idTiers = "";
        }
        if (xpath.endsWith("/Bordereau/Piece/")) {
            anos.clear();
        }
        if (xpath.endsWith("/PES_DepenseAller/")) {
            isDepense = true;
        }
        if (xpath.endsWith("/PES_RecetteAller/")) {
            isDepense = false;
        }
        if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/")) {
            exercice = atts.getValue("V");

        } else if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/")) {
            idBordereau = atts.getValue("V");

        } else if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
            typeBordereau = atts.getValue("V");

        } else if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/IdPce/") || xpath.endsWith("/Bordereau/Piece/BlocPiece/IdPce/")) {
            idPce = atts.getValue("V");

        } else if (xpath.endsWith(CHEMIN_TIERS_CATTIERS)) {
            catTiers = atts.getValue("V");
            catTiersNodeId = atts.getValue("ano:node-id");

        } else if (xpath.endsWith(CHEMIN_TIERS_IDTIERS)) {
            idTiers = atts.getValue("V");

        } else if (xpath.endsWith(CHEMIN_TIERS_NATIDTIERS)) {
            natIdTiers = atts.getValue("V");
        }
    }

    public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath) throws SAXException {

        // Example: NatIdTiers 01 and IdTiers 2123 with CatTiers 73 give MTIE02, while CatTiers 74
        // passes. NatIdTiers 03 is never checked.
        if (xpath.endsWith("/Bordereau/Piece/LigneDePiece/Tiers/")) {
            /* Vérifier que catTiers fait partie des valeurs autorisées */
            if (((natIdTiers.equals("01")) || (natIdTiers.equals("02")))
                    && (idTiers.startsWith("1") || idTiers.startsWith("2"))) {

                // Exact string match, so "2" or "020" is not accepted as "20". A missing CatTiers
                // is empty and always reported.
                if (!valeursCatTiers.contains(catTiers)) {
                    anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau, idBordereau,
                        "MTIE02", catTiersNodeId, "Piece", idPce));
                }
            }

            if (getStatusControle() == 2) {
                setStatusControle(0);
            }
        }

        if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
            /* Compter le nombre d'anomalies et renvoyer la valeur de retour */
            compteurAnos += anos.size();
            return anos;
        }

        return null;
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void endDocument() throws SAXException {
        logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. ").append(compteurAnos)
                .append(" anomalie(s). Statut : ").append(vStatuts[getStatusControle()]));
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

    /**
     * Initialisation de la liste des valeurs autorisées pour catTiers.
     */
    private void initValeurs() {
        // Accepted values are 20 to 29 and then 70, 71, 72 and 74. Anything outside this list
        // triggers MTIE02.
        valeursCatTiers.add("20");
        valeursCatTiers.add("21");
        valeursCatTiers.add("22");
        valeursCatTiers.add("23");
        valeursCatTiers.add("24");
        valeursCatTiers.add("25");
        valeursCatTiers.add("26");
        valeursCatTiers.add("27");
        valeursCatTiers.add("28");
        valeursCatTiers.add("29");
        valeursCatTiers.add("70");
        valeursCatTiers.add("71");
        valeursCatTiers.add("72");
        valeursCatTiers.add("74");
    }
}
