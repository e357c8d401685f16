package fr.quanenix.finances.cp.obmevo.controls.pesv2.tiers;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.Hashtable;

import nu.xom.Document;
import nu.xom.Nodes;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 *
 * Contrôle n° TIE01.<br>
 *
 * Vérifier que la combinaison <InfoTiers> CatTiers/NatJur>
 * est répertoriée dans la table de référence du contrôle.
 *
 */
public class TIE01 extends ControlUtilsPes {

    /** identifiant du contrôle */
    public static final String CTRL_ID = TIE01.class.getSimpleName();
    /** logger */
    private static final Logger logger = Logger.getLogger(TIE01.class);
    /** liste des anomalies du contrôle */
    private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
    /** fournisseur de messages d'anomalies */
    private MessagesProvider messageAnomalie;
    /** compteur des anomalies */
    private int compteurAnos = 0;
    /** document de la table de reférence */
    private Document tableRef;
    /** Nodes correspondant aux conditions spécifiées */
    private Nodes nodesListe;
    /** numéro de nœud cattiers en erreur */
    private String catTiersNodeId;
    /** numéro de nœud natjur en erreur */
    private String natJurNodeId = "";
    /** l'exercice en cours */
    private String exercice;
    /** l'identifiant du bordereau */
    private String idBordereau;  // IdBord
    /** le type de bordereau */
    private String typeBordereau;
    /** la catégorie de tiers */
    private String catTiers;
    /** la nature juridique */
    private String natJur;
    /** l'identifiant de la pièce */
    private String idPce = "";
    /** vaut vrai si le fichier traité est un PES Dépense */
    private boolean isDepense = false;

    /** chemin où se positionner pour lancer le retour d'anomalie */
    private static final String ON_RETURN_ANOMALIE = "/Bordereau/Piece/";
    /** chemin du nœud cattiers du tiers */
    private static final String CHEMIN_TIERS_CATTIERS = "/Bordereau/Piece/LigneDePiece/Tiers/InfoTiers/CatTiers/";
    /** chemin du nœud natjur du tiers */
    private static final String CHEMIN_TIERS_NATJUR = "/Bordereau/Piece/LigneDePiece/Tiers/InfoTiers/NatJur/";

    /**
     * Reads the reference table once for the whole file.
     */
    public void startDocument() throws SAXException {
        logger.info(CTRL_ID + " : Début du controle.");
        messageAnomalie = getMessagesProvider();
        setStatusControle(2);

        // Récupération de la table de référence
        tableRef = getTableReference(CTRL_ID);
        if (tableRef == null) {
            logger.error(new StringBuffer("La/Les table(s) de référence du controle").append(CTRL_ID).append("n'est pas définie").toString());
            // Missing reference data aborts the parse instead of reporting every Tiers as an
            // anomaly.
            throw new SAXException();
        }
    }

    public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {

        // The values are reset for each Tiers. A Tiers lacking CatTiers or NatJur is looked up
        // with an empty value and so reports MTIE01 unless the table has such a couple.
        if (xpath.endsWith("/Bordereau/Piece/LigneDePiece/Tiers/")) {
            catTiersNodeId = "";
            catTiers = "";
            natJurNodeId = "";
            natJur = "";
        }
        // Anomalies collect across every Tiers of one Piece and are returned together at the Piece
        // end.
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

        } else if (xpath.endsWith(CHEMIN_TIERS_NATJUR)) {
            natJur = atts.getValue("V");
            natJurNodeId = atts.getValue("ano:node-id");
        }
    }

    public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath) throws SAXException {

        // Both attributes must match on the same couple element. Values go through xpathLiteral so
        // that a quote in the data cannot break the query.
        if (xpath.endsWith("/Bordereau/Piece/LigneDePiece/Tiers/")) {
            /* Requêter la table de référence autant que nécessaire */
            nodesListe = tableRef.query("/tiers/couples/couple[@cattiers = " + xpathLiteral(catTiers) + " and @natjur = "
                    + xpathLiteral(natJur) + "]");

            /* En cas d'anomalie :
             * construire le ControlReturn pertinent et enregistrer l'anomalie. */
            if (nodesListe.size() == 0) {
                // The anomaly gets no node id of its own. Both CatTiers and NatJur nodes are
                // attached so the two values can be located together.
                final Anomalie ano = addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau, idBordereau,
                        "MTIE01", null, "Piece", idPce);
                ano.addNode(catTiersNodeId);
                ano.addNode(natJurNodeId);
                anos.add(ano);
            }

            if (getStatusControle() == 2) {
                setStatusControle(0);
            }
        }

        if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
            /* Compter le nombre d'anomalies et renvoyer la valeur de retour */
            compteurAnos += anos.size();
            // The same list instance is reused and cleared at the next Piece, so the caller must
            // use it first.
            return anos;
        }

        return null;
    }

    /**
     * Construit un littéral XPath pour une valeur quelconque, y compris une valeur contenant des apostrophes.
     */
    private static String xpathLiteral(String value) {
        // A null value becomes the text "null" and is looked up as such.
        String texte = String.valueOf(value);
        // Examples: abc gives 'abc'; O'Brien gives "O'Brien"; a'b"c gives concat('a',"'",'b"c'),
        // because XPath 1.0 literals have no escape character.
        if (texte.indexOf('\'') < 0) {
            return "'" + texte + "'";
        }
        if (texte.indexOf('"') < 0) {
            return "\"" + texte + "\"";
        }
        return "concat('" + texte.replace("'", "',\"'\",'") + "')";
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
}
