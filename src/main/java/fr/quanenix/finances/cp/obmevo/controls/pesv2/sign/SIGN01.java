package fr.quanenix.finances.cp.obmevo.controls.pesv2.sign;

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
 * Contrôle SIGN01 de la section signature,<br>
 * traitant des co-conditions entre InfoDematerialisee, MtCumulAnnuel et Signature.<br>
 *
 * Ce contrôle effectue les opérations suivantes :<br>
 *
 * 1- Si « InfoDematerialisee » vaut 1, vérifier que « Bordereau/<b>BlocBordereau/</b>MtCumulAnnuel »
 * est renseigné et non négatif.<br>
 * 2- Vérifier qu'aucune balise « Signature » n'est présente au niveau d'un bordereau
 * lorsqu'elle n'est pas attendue.<br>
 * 3- Vérifier, au niveau de l'ensemble du fichier PESV2, la cohérence entre
 * les conditions relevées et la présence d'une signature.<br>
 *
 */
public class SIGN01 extends ControlUtilsPes {

    /** Identifiant du contrôle */
    public static final String CTRL_ID = SIGN01.class.getSimpleName();
    /** Logger */
    private static final Logger logger = Logger.getLogger(SIGN01.class);

    /** Liste contenant les anomalies du contrôle au niveau du bordereau */
    private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
    /** Liste contenant les anomalies globales du contrôle */
    private final ArrayList<ControlReturn> anos_globale = new ArrayList<ControlReturn>();

    /** Fournisseur de message d'anomalie */
    private MessagesProvider messageAnomalie;
    /** Compteur d'anomalies du contrôle */
    private int compteurAnos = 0;

    // Données concernant les nœuds à "forcer" en cas d'anomalie.
    /** Contient l'info infodemat */
    private String infoDemat;
    /** Contient le montant de MtCumulAnnuel */
    private String mtCumulAnnuel;
    /** Contient le numéro de NodeId du montant de MtCumulAnnuel */
    private String mtCumulAnnuelNodeId;
    /** Contient le numéro de NodeId de la signature */
    private String signatureNodeId = "";

    /** Exercice */
    private String exercice;
    /** Identifiant du bordereau */
    private String idBordereau;
    /** Type du bordereau */
    private String typeBordereau = null;
    /** Vaut vrai si le fichier traité est un PES Dépense */
    private boolean isDepense = false;

    /** Vaut vrai si le nœud Signature est présent au niveau d'un bordereau */
    private boolean isSignaturePresente = false;
    /** Vaut vrai si le nœud Signature est présent ailleurs dans le PES */
    private boolean isSignatureGlobalePresente = false;

    /** Vaut vrai si une anomalie d'absence de Signature a été détectée */
    private boolean ano01 = false;
    /** Vaut vrai si un InfoDemat à 0 a été rencontré */
    private boolean ano02 = false;
    /** Vaut vrai si un bordereau sans signature ne nécessitant pas de signature a été rencontré */
    private boolean ano03 = false;
    /** Vaut vrai si un InfoDemat vide a été rencontré */
    private boolean ano04 = false;

    /** Chemin où se positionner avant le retour de l'anomalie */
    private static final String ON_RETURN_ANOMALIE = "/Bordereau/";

    /** Chemin de la balise Information dématérialisée au niveau d'un fichier PESV2 de recette */
    private static final String CHEMIN_ENTETE_RECETTE_INFODEMAT = "/PES_RecetteAller/EnTeteRecette/InfoDematerialisee/";
    /** Chemin de la balise Information dématérialisée au niveau d'un fichier PESV2 de dépense */
    private static final String CHEMIN_ENTETE_DEPENSE_INFODEMAT = "/PES_DepenseAller/EnTeteDepense/InfoDematerialisee/";
    /** Chemin de la balise cumul annuel au niveau d'un bordereau */
    private static final String CHEMIN_BORDEREAU_MTCUMUL = "/Bordereau/BlocBordereau/MtCumulAnnuel/";
    /** Chemin de la balise Signature au niveau d'un bordereau */
    private static final String CHEMIN_BORDEREAU_SIGNATURE = "/Bordereau/Signature/";

    /**
     * Status 2 marks a control that has not yet finished any bordereau; it drops to 0 in
     * endElement once one has been checked.
     */
    public void startDocument() throws SAXException {
        logger.info(CTRL_ID + " : Début du controle.");
        messageAnomalie = getMessagesProvider();
        setStatusControle(2);
    }

    /**
     * Tests every element path by suffix. The bordereau fields are reset here and filled by the
     * child elements before endElement evaluates them.
     */
    public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {

        // Initialisation des champs à chaque début de bordereau
        if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
            // Values are reset to empty, not null, because endElement calls equals and contains on
            // them. A bordereau without MtCumulAnnuel is then seen as having an absent amount.
            mtCumulAnnuelNodeId = "";
            mtCumulAnnuel = "";
            isSignaturePresente = false;
            signatureNodeId = "";

            // The same list instance is returned at the end of each bordereau, so the caller must
            // use it before the next bordereau starts.
            anos.clear();
        }

        // Remise à zéro de l'infoDemat à chaque en-tête de dépense ou de recette.
        if (xpath.endsWith("/PES_DepenseAller/EnTeteDepense/") || xpath.endsWith("/PES_RecetteAller/EnTeteRecette/")) {
            // A header without InfoDematerialisee leaves this empty, which endElement handles as
            // the ano04/MSIGN04 case.
            infoDemat = "";
        }
        // Différencie le type du fichier
        if (xpath.endsWith("/PES_DepenseAller/")) {
            // isDepense selects the Dépense or Recette form of each bordereau anomaly.
            isDepense = true;
        }
        if (xpath.endsWith("/PES_RecetteAller/")) {
            isDepense = false;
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

        // Stockage de la balise Information dématérialisée.
        if (xpath.endsWith(CHEMIN_ENTETE_DEPENSE_INFODEMAT) || xpath.endsWith(CHEMIN_ENTETE_RECETTE_INFODEMAT)) {
            infoDemat = atts.getValue("V");
        }

        // Stockage du montant du cumul annuel
        if (xpath.endsWith(CHEMIN_BORDEREAU_MTCUMUL)) {
            mtCumulAnnuel = atts.getValue("V");
            mtCumulAnnuelNodeId = atts.getValue("ano:node-id");
        }

        // Test de la présence de la balise signature au niveau du bordereau
        if (xpath.endsWith(CHEMIN_BORDEREAU_SIGNATURE)) {
            // Only the exact /Bordereau/Signature/ path counts as a bordereau signature. Its child
            // elements fall into the else branch and also set the file-wide flag.
            isSignaturePresente = true;
            signatureNodeId = atts.getValue("ano:node-id");
            // S'il se trouve ailleurs dans le document.
        } else if (!isSignatureGlobalePresente && xpath.contains("Signature")) {
            // The file-wide flag is never reset, so one Signature anywhere in the file affects
            // every global test at the end.
            isSignatureGlobalePresente = true;
        }
    }

    public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath) throws SAXException {

        // Si l'on arrive à la fin d'un bordereau PESV2
        if (xpath.endsWith(ON_RETURN_ANOMALIE)) {

            // Test de la co-condition InfoDemat = 1.
            if (infoDemat.equals("1") || infoDemat.equals("true")) {
                // Anomalie si le cumul annuel est absent ou négatif.
                if (mtCumulAnnuel.equals("") || mtCumulAnnuel.contains("-")) {
                    // Both "1" and "true" count as dematerialised. A "-" anywhere in the amount
                    // marks it as negative. The anomaly points at the MtCumulAnnuel node, whose id
                    // is empty when the node is absent.
                    anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau, idBordereau,
                            "MSIGN01", mtCumulAnnuelNodeId, "Bordereau", null));
                // On teste que la balise Signature soit présente au niveau du bordereau.
                } else if (!isSignaturePresente) {
                    // A missing signature is not reported per bordereau. The flag is resolved at
                    // the end of the file against isSignatureGlobalePresente.
                    ano01 = true;
                }
            }

            // Test de la co-condition InfoDemat = 0.
            if (infoDemat.equals("0") || infoDemat.equals("false")) {
                // Set for any bordereau with InfoDemat at 0, whether it is signed or not.
                ano02 = true;
                // Ajout d'une erreur si InfoDemat = 0 et qu'une Signature est présente.
                if (isSignaturePresente) {
                    anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau, idBordereau,
                            "MSIGN02", signatureNodeId, "Bordereau", null));
                }
            }

            // Test de la co-condition InfoDemat différent de 1, ou cumul annuel absent ou négatif.
            if (!(infoDemat.equals("1") || infoDemat.equals("true")) || mtCumulAnnuel.equals("") || mtCumulAnnuel.contains("-")) {
                // Si une balise Signature est trouvée, elle est enregistrée comme une anomalie ...
                if (isSignaturePresente) {
                    // These tests overlap on purpose. With InfoDemat 0 and a Signature, the
                    // bordereau gets both MSIGN02 and MSIGN03. With InfoDemat 1, MtCumulAnnuel -5
                    // and a Signature, it gets MSIGN01 and MSIGN03. Without the Signature it gets
                    // MSIGN01 and sets ano03.
                    anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau, idBordereau,
                            "MSIGN03", signatureNodeId, "Bordereau", null));
                // ... sinon elle est enregistrée comme une anomalie globale.
                } else {
                    ano03 = true;
                }
            }

            // Test de la co-condition InfoDemat dépourvu de valeur.
            if (infoDemat.equals("")) {
                ano04 = true;
                // Ajout d'une erreur si InfoDemat est vide et qu'une Signature est présente.
                if (isSignaturePresente) {
                    anos.add(addPesAnomalie(this, getDocumentModel(), messageAnomalie, isDepense, exercice, typeBordereau, idBordereau,
                            "MSIGN04", signatureNodeId, "Bordereau", null));
                }
            }

            // Mise à jour du compteur d'anomalies
            compteurAnos += anos.size();

            // Only the 2 to 0 transition is made, so a status already set to something else is
            // left unchanged.
            if (getStatusControle() == 2) {
                setStatusControle(0);
            }

            return anos;
        }

        // Si l'on arrive à la fin de l'ensemble du document PESV2.
        if (xpath.endsWith("PES_Aller/")) {

            if (getStatusControle() == 2) {
                setStatusControle(0);
            }

            // Signature absente d'un bordereau dématérialisé et aucune signature
            // ailleurs dans le fichier : ajout d'une anomalie globale.
            if (ano01 && !isSignatureGlobalePresente) {
                anos_globale.add(addPesSignAnomalie(this, getDocumentModel(), messageAnomalie, "MSIGN01", null, null));
            }

            // InfoDemat à 0 alors qu'une signature est présente au sein du fichier :
            // ajout d'une anomalie globale.
            if (ano02 && isSignatureGlobalePresente) {
                anos_globale.add(addPesSignAnomalie(this, getDocumentModel(), messageAnomalie, "MSIGN02", null, null));
            }

            // Signature non attendue présente au sein du fichier
            // : ajout d'une anomalie globale
            if (ano03 && isSignatureGlobalePresente) {
                anos_globale.add(addPesSignAnomalie(this, getDocumentModel(), messageAnomalie, "MSIGN03", null, null));
            }

            // InfoDemat vide alors qu'une signature est présente au sein du fichier
            // : ajout d'une anomalie globale
            if (ano04 && isSignatureGlobalePresente) {
                anos_globale.add(addPesSignAnomalie(this, getDocumentModel(), messageAnomalie, "MSIGN04", null, null));
            }

            // Mise à jour du compteur d'anomalies globales
            compteurAnos += anos_globale.size();
            return anos_globale;
        }

        // Any other element produces no anomalies.
        return null;
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void endDocument() throws SAXException {
        // vStatuts is indexed by the status value, so the status must stay within its bounds.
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
