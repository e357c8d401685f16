/*
 * Streams a PES expense or revenue file through SAX-style callbacks and checks each piece line. It
 * tests whether the Fonction and Operation codes are allowed by the configured nomenclature, and
 * whether the operation code appears in a reference table. setParameters must run before
 * startDocument, which reads the parameters and loads the operation codes from the reference
 * document into a set. startElement records bordereau and piece identifiers and, for each line,
 * which of Nature, Fonction and Operation appear, with their node ids; endElement raises anomalies
 * when the line ends. Anomalies gather in one list per piece, which is returned at the piece's end
 * and cleared when the next piece starts, while the control status and a running total are
 * updated.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.comm;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

import nu.xom.Document;
import nu.xom.Nodes;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Contrôle COMM12 : présence du code fonction et/ou du code opération sur les lignes de pièce
 * selon la nomenclature, et appartenance du code opération à la table de référence.
 */
public class COMM12 extends ControlUtilsPes {

    private static final Logger logger = Logger.getLogger(COMM12.class);
    public final static transient String CTRL_ID = COMM12.class.getSimpleName();
    /**
     * Anomalies of the current piece; the same list object is returned at piece end and cleared at
     * the next piece start, so a caller holding it sees it emptied later.
     */
    private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
    /** les parametres acceptes par le controle.
     * <h1>Parametres</h1>
     * <ul>
     * <li>nomencl : <i>"String"</i> nomenclature </li>
     * <li>typnomencl : <i>"String"</i> type de nomenclature ("Fonction", "Nature-ref-fonct", ...) </li>
     * <li>votop : <i>"Boolean"</i> vote par opérations. </li>
     * </ul>
     */
    private Hashtable<String, Object> hParams;
    private MessagesProvider messageAnomalie;
    /**
     * Running total of anomalies over all pieces, added at each piece end and logged by
     * endDocument.
     */
    private int compteurAnos = 0;
    /** Chemin de l'élément qui réinitialise la liste des anomalies. */
    private static String onReturnAnomalie = "";

    /**
     * Values of the ano:node-id attribute on the current line and on its Operation, Fonction and
     * Nature children; they tell each anomaly which nodes to point at, and are reset to empty at
     * each line start.
     */
    private String ligneNodeId;
    private String operationNodeId = "";
    private String fonctionNodeId = "";
    private String natureNodeId = "";
    /**
     * Header values read from the V attribute of Exer, IdBord, TypBord and IdPce, copied into
     * every anomaly raised afterwards.
     */
    private String exercice;
    private String idBordereau;
    private String typeBordereau;
    private String idPce;

    /**
     * Empty defaults keep the equals tests in endElement from failing when a parameter is absent;
     * with nomencl empty, every M21/M22 and M4/M14/M52/M71 test is false.
     */
    private String nomencl = "";
    private String typnomencl = "";
    /**
     * Last Operation code seen; it is not reset at line start, but both checks that read it also
     * require isOperationPresent, so a code left by an earlier line is never tested.
     */
    private String operation = "";

    /**
     * isDepense follows the enclosing PES_DepenseAller or PES_RecetteAller bordereau, while the
     * three presence flags describe only the current line.
     */
    private boolean isDepense;
    private boolean isNaturePresent;
    private boolean isFonctionPresent;
    private boolean isOperationPresent;
    private boolean votop = false;

    private Document tableRef;
    private Nodes nodesListeCodeOp;
    /**
     * Operation codes from the reference table; duplicates collapse and lookup is by exact string
     * match.
     */
    private final HashSet<String> listeCodeOp = new HashSet<String>();


    /**
     * Expense lines nest under InfoLignePce and revenue lines under InfoLignePiece, hence one path
     * per flow for each child element.
     */
    private static final String CHEMIN_LIGNEPIECE_DEPENSE_NATURE =
        "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/Nature/";

    private static final String CHEMIN_LIGNEPIECE_RECETTE_NATURE =
        "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePiece/Nature/";

    private static final String CHEMIN_LIGNEPIECE_DEPENSE_FONCTION =
        "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/Fonction/";

    private static final String CHEMIN_LIGNEPIECE_RECETTE_FONCTION =
        "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePiece/Fonction/";

    private static final String CHEMIN_LIGNEPIECE_DEPENSE_OPERATION =
        "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/Operation/";

    private static final String CHEMIN_LIGNEPIECE_RECETTE_OPERATION =
        "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePiece/Operation/";

    public void startDocument() throws SAXException {
        logger.info(CTRL_ID + " : Début du controle.");
        // Récupération du MessagesProvider.
        messageAnomalie = getMessagesProvider();
        // Status starts at 2 and becomes 0 or 1 at each piece end; if the file has no piece it is
        // still 2 when endDocument logs it.
        setStatusControle(2);
        // Set before any element arrives so the clear in startElement fires at every Piece start;
        // the field is static, so all instances share it.
        onReturnAnomalie = "/Bordereau/Piece/";

        // Chargement des paramètres.
        if (hParams.get("nomencl") != null) {
            nomencl = (String) hParams.get("nomencl");
            logger.debug("Nomenclature = " + nomencl);
        }
        if (hParams.get("typnomencl") != null) {
            typnomencl = (String) hParams.get("typnomencl");
            logger.debug("Type de nomenclature = " + typnomencl);
        }
        if (hParams.get("votop") != null) {
            // A votop value that is not a Boolean makes this cast throw ClassCastException.
            votop = ((Boolean) hParams.get("votop")).booleanValue();
            logger.debug("Vote par opérations = " + votop);
        }

        //we retrieve the code operation table
        tableRef = getTableReference(CTRL_ID);
        // A missing reference table stops the whole run with a SAXException, as the operation code
        // checks cannot work without it.
        if (tableRef == null) {
            logger.error(new StringBuffer("La/Les table(s) de référence du controle").append(CTRL_ID).append("n'est pas définie").toString());
            //we throw an error that aborts the process
            throw new SAXException();
        }
        // Each text node under codeOperations/codeOperation gives one code, taken as its string
        // value without trimming.
        nodesListeCodeOp = tableRef.query("/codeOperations/codeOperation/text()");
        for (int i=0;i<nodesListeCodeOp.size();i++){
            listeCodeOp.add(nodesListeCodeOp.get(i).getValue());
        }
    }

    public void startElement(String uri, String localName, String qName,
    Attributes atts, String xpath) throws SAXException {
        // On initialise le type d'émetteur à chaque fois.
        if (xpath.endsWith("/PES_DepenseAller/Bordereau/")) {
            isDepense = true;
        }
        if (xpath.endsWith("/PES_RecetteAller/Bordereau/")) {
            isDepense = false;
        }

        // On réinitialise la liste des anomalies.
        if (xpath.endsWith(onReturnAnomalie)) {
            anos.clear();
        }
        
        // A new line starts with no child seen and empty node ids, so presence flags never carry
        // over from the previous line.
        if (xpath.endsWith("/Bordereau/Piece/LigneDePiece/")) {
            isNaturePresent = false;
            isFonctionPresent = false;
            isOperationPresent = false;
            natureNodeId = "";
            fonctionNodeId = "";
            operationNodeId = "";
            ligneNodeId = "";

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


        // Expense pieces hold IdPce under InfoPce, revenue pieces directly under BlocPiece.
        if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/IdPce/") ||
        		xpath.endsWith("/Bordereau/Piece/BlocPiece/IdPce/")) {
            idPce = atts.getValue("V");
        }
        // Only lines under one of the two known roots record their node id; it anchors the MCOM39
        // anomaly when Fonction is absent.
        if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/")
        || xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/LigneDePiece/")) {
        	ligneNodeId = atts.getValue("ano:node-id");
        }
        
        if (xpath.endsWith(CHEMIN_LIGNEPIECE_DEPENSE_NATURE) ||
        		xpath.endsWith(CHEMIN_LIGNEPIECE_RECETTE_NATURE)) {
            isNaturePresent = true;
            natureNodeId = atts.getValue("ano:node-id");
        }
        if (xpath.endsWith(CHEMIN_LIGNEPIECE_DEPENSE_FONCTION) ||
        		xpath.endsWith(CHEMIN_LIGNEPIECE_RECETTE_FONCTION)) {
            isFonctionPresent = true;
            fonctionNodeId = atts.getValue("ano:node-id");
        }
         
        if (xpath.endsWith(CHEMIN_LIGNEPIECE_DEPENSE_OPERATION) ||
        		xpath.endsWith(CHEMIN_LIGNEPIECE_RECETTE_OPERATION)) {
            operation = atts.getValue("V");
            operationNodeId = atts.getValue("ano:node-id");
            isOperationPresent = true;
        }

    }

    public ArrayList<ControlReturn> endElement(String uri, String localName, String qName,
    String xpath) throws SAXException {
        // All checks run at the line's end, once every child has been seen; one line may raise
        // several anomalies.
        if (xpath.endsWith("/Bordereau/Piece/LigneDePiece/")) {
            // MCOM38: under M21 or M22 a line may carry neither Fonction nor Operation; the
            // anomaly points at whichever of the two is present.
            if ((nomencl.equals("M21") || nomencl.equals("M22")) && 
                    ( isFonctionPresent || isOperationPresent ) ) {
                Anomalie ano = addPesAnomalie(this, getDocumentModel(), messageAnomalie,
                        isDepense, exercice, typeBordereau, idBordereau, "MCOM38",
                        null, "Piece", idPce);
                if( isFonctionPresent )
                    ano.addNode(fonctionNodeId);
                if( isOperationPresent )
                    ano.addNode(operationNodeId);
                anos.add(ano);
            }
            
            
            // MCOM39: under another nomenclature typed Fonction, a line needs Fonction and no
            // Operation; a missing Fonction has no node, so the line node is used with the tag
            // name Fonction.
            if( !nomencl.equals("M21") && !nomencl.equals("M22") && typnomencl.equals("Fonction") &&
                    ( ! isFonctionPresent  || isOperationPresent ) ){
                Anomalie ano = addPesAnomalieWithTag(this, getDocumentModel(), messageAnomalie,
                        isDepense, exercice, typeBordereau, idBordereau, "MCOM39",
                        null,"", "Piece", idPce);
                if( ! isFonctionPresent )
                    ano.addNode(ligneNodeId, "Fonction");
                if( isOperationPresent )
                    ano.addNode(operationNodeId);
                anos.add(ano);
            }
            
            // On vérifie que si un code opération est présent, il doit être dans notre liste.
            if(!listeCodeOp.contains(operation) && isNaturePresent && isFonctionPresent && isOperationPresent &&
                    	(nomencl.equals("M21") || nomencl.equals("M22") || !typnomencl.equals("Nature-ref-fonct") || !votop ) ){
                // MCOM40 needs all three children and an unknown code, and is skipped only when
                // the nomenclature is neither M21 nor M22, typnomencl is Nature-ref-fonct and
                // votop is true; with M14, Nature-ref-fonct and votop false, an unknown code still
                // raises it.
                Anomalie ano = addPesAnomalie(this, getDocumentModel(), messageAnomalie,
                        isDepense, exercice, typeBordereau, idBordereau, "MCOM40", 
                        null, "Piece", idPce);
                ano.addNode(natureNodeId);
                ano.addNode(fonctionNodeId);
                ano.addNode(operationNodeId);
                anos.add(ano);
            }
            
            // MCOM42: for M4, M14, M52 or M71 without vote by operation, an unknown code is
            // flagged even without Nature or Fonction; when both are present and votop is false,
            // the same line also gets MCOM40.
            if( (nomencl.equals("M4") || nomencl.equals("M14") || nomencl.equals("M52") || nomencl.equals("M71")) 
                    && !votop && isOperationPresent && !listeCodeOp.contains(operation) ){
            	anos.add( addPesAnomalie(this, getDocumentModel(), messageAnomalie,
                        isDepense, exercice, typeBordereau, idBordereau, "MCOM42", operationNodeId,
                        "Piece", idPce) );
            }
  
        }
        
                
        if (xpath.endsWith("/Bordereau/Piece/")) {
            // The status is set at each piece end: 1 once any piece produced anomalies, 0
            // otherwise.
            setStatusControle(anos.size() > 0 || getStatusControle() == 1 ? 1 : 0);
            // The total counts the piece's list before it is handed back; the caller receives the
            // field itself.
            compteurAnos += anos.size();
            return anos;
        }
        // null means no anomaly list is due for this element.
        return null;
    }


    /**
     * The remaining SAX callbacks do nothing; this control works only from element starts and
     * ends.
     */
    public void setDocumentLocator(Locator locator) {
    }

    public void endDocument() throws SAXException {
        // vStatuts is indexed by the status, so it needs entries for 0, 1 and 2.
        logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. ")
            .append(compteurAnos)
            .append(" anomalie(s). Statut : ")
            .append(vStatuts[getStatusControle()]));
    }

    public void startPrefixMapping(String prefix, String uri, String xpath)
            throws SAXException {
    }

    public void endPrefixMapping(String prefix, String xpath) throws SAXException {
    }

    public void characters(char[] ch, int start, int length, String xpath)
            throws SAXException {
    }

    public void ignorableWhitespace(char[] ch, int start, int length,
            String xpath) throws SAXException {
    }

    public void processingInstruction(String target, String data, String xpath)
            throws SAXException {
    }

    public void skippedEntity(String name, String xpath) throws SAXException {
    }
    /**
     * Must be called before startDocument, which reads hParams without a null check.
     */
    public void setParameters(Hashtable<String, Object> params) {
        hParams = params;
    }

    @Override
    public String getControlId() {
        return CTRL_ID;
    }

}
