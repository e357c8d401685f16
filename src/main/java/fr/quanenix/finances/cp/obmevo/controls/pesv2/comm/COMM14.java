/*
 * Checks each piece line of a PES expense or revenue file: a VAT amount (MtTVA) must be present or
 * absent as the piece's service code and the collectivity's VAT status require. The
 * bordereau-level amount (MtBordTVA) is checked the same way. startDocument reads the service code
 * arrays and the coltva flag from parameters given earlier to setParameters. startElement records
 * header identifiers, the piece's service code and where VAT amounts appear; endElement tests each
 * line at its end and the bordereau at its end. Line anomalies are returned per piece and
 * bordereau anomalies per bordereau, each list being cleared when its next element starts.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.comm;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Contrôle COMM14 : cohérence entre le montant de TVA (ligne de pièce ou bordereau),
 * le code service et l'assujettissement de la collectivité à la TVA.
 */
public class COMM14 extends ControlUtilsPes {

    private static final Logger   logger            = Logger.getLogger(COMM14.class);
    public final static transient String CTRL_ID = COMM14.class.getSimpleName();

    /**
     * anos holds the current piece's line anomalies and anos_bord the current bordereau's own;
     * each is returned as the field itself at its element's end.
     */
    private final ArrayList<ControlReturn> anos            = new ArrayList<ControlReturn>();
    private final ArrayList<ControlReturn> anos_bord       = new ArrayList<ControlReturn>();

    private Hashtable<String, Object> hParams;
    private MessagesProvider        messageAnomalie;

    /**
     * Total anomalies across pieces and bordereaux, logged by endDocument.
     */
    private int                     compteurAnos         = 0;

    /**
     * Node ids of the latest MtTVA in a line and of MtBordTVA, where VAT anomalies point.
     */
    private String  mtTVANodeId;
    private String  mtBordTVANodeId;
    private String ligneNodeId = null;
    private String exercice;
    private String idBordereau;
    private String typeBordereau;
    private String idPce;
    /**
     * Service code of the current piece, reset to empty at each piece start, so a piece without
     * CodServ matches only an empty entry in the arrays.
     */
    private String codServ = null;
    
    /**
     * Both arrays stay null when their parameter is absent, which switches off the checks that use
     * them; a servTVA supplied but empty is one condition of MCOM47.
     */
    private String[] servTVA;
    private String[] servADM = null;
    private boolean isDepense = false;
    private boolean indMtTVAPresent = false;
    private boolean indBordTVAPresent = false;
    /**
     * Defaults to false, so without the coltva parameter the collectivity is treated as not liable
     * for VAT.
     */
    private boolean coltva = false;

    /**
     * These paths omit the root element, so they match both expense and revenue files.
     */
    private static final String CHEMIN_BLOCBORDEREAU =
        "/Bordereau/BlocBordereau/";

    private static final String CHEMIN_BLOCBORDEREAU_MTTVA =
        "/Bordereau/BlocBordereau/MtBordTVA/";

    /**
     * IdPce and CodServ sit under InfoPce for expenses and directly under BlocPiece for revenues.
     */
    private static final String CHEMIN_PIECE_DEPENSE_IDPIECE =
            "/Bordereau/Piece/BlocPiece/InfoPce/IdPce/";
    private static final String CHEMIN_PIECE_RECETTE_IDPIECE =
            "/Bordereau/Piece/BlocPiece/IdPce/";
    
    private static final String CHEMIN_PIECE_DEPENSE_CODSERV =
            "/Bordereau/Piece/BlocPiece/InfoPce/CodServ/";
    private static final String CHEMIN_PIECE_RECETTE_CODSERV =
            "/Bordereau/Piece/BlocPiece/CodServ/";
    
    /**
     * MtTVA nests under InfoLignePce for expenses and InfoLignePiece for revenues.
     */
    private static final String CHEMIN_LIGNEPIECE_DEPENSE_MTTVA =
        "/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePce/MtTVA/";
    
    private static final String CHEMIN_LIGNEPIECE_RECETTE_MTTVA =
            "/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePiece/MtTVA/";

    public void startDocument() throws SAXException {
        logger.info(CTRL_ID + " : Début du controle.");
        // Récupération du MessagesProvider.
        messageAnomalie = getMessagesProvider();
        // Status starts at 2 and is lowered to 0 at a bordereau end if still 2.
        setStatusControle(2);

        // Chargement des paramètres.
        StringBuilder sb = null;
        if (hParams.get("servTVA") != null) {
            // binarySearch in endElement needs this array sorted ascending; an unsorted array
            // gives unreliable matches.
            servTVA = (String[]) hParams.get("servTVA");
            sb = new StringBuilder("");
            for (String code : servTVA) {
                sb.append(code).append(" ");
            }
            logger.debug("Liste des codes services assujeties à TVA = " + sb.toString());
        }
        
        if (hParams.get("servADM") != null) {
            servADM = (String[]) hParams.get("servADM");
            sb = new StringBuilder("");
            for (String code : servADM) {
                sb.append(code).append(" ");
            }
            logger.debug("Liste des codes administratifs = " + sb.toString());
        }
        
        if (hParams.get("coltva") != null) {
            coltva = ((Boolean) hParams.get("coltva")).booleanValue();
            logger.debug("Collectivité assujetie à la TVA = " + coltva);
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
        
        // On réinitialise les anomalies et les indicateurs.
        if (xpath.endsWith("/Bordereau/Piece/")) {
            // Piece start clears the previous piece's anomalies and service code; each line is
            // checked with whatever CodServ has been read by its end.
            anos.clear();
            codServ = "";
        }
        if (xpath.endsWith("/Bordereau/")) {
            // Bordereau start clears its own anomalies and the MtBordTVA flag.
            anos_bord.clear();
            indBordTVAPresent = false;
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
       
        if (xpath.endsWith(CHEMIN_PIECE_DEPENSE_IDPIECE) ||
        		xpath.endsWith(CHEMIN_PIECE_RECETTE_IDPIECE)) {
            idPce = atts.getValue("V");
        }
        if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/")
        || xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/LigneDePiece/")) {
        		ligneNodeId = atts.getValue("ano:node-id");
        }
        if (xpath.endsWith(CHEMIN_LIGNEPIECE_DEPENSE_MTTVA) ||
        		xpath.endsWith(CHEMIN_LIGNEPIECE_RECETTE_MTTVA)) {
            mtTVANodeId = atts.getValue("ano:node-id");
            indMtTVAPresent = true;
        }
        
        if (xpath.endsWith(CHEMIN_PIECE_DEPENSE_CODSERV) ||
        	xpath.endsWith(CHEMIN_PIECE_RECETTE_CODSERV)) {
            codServ = atts.getValue("V");
        }
        
        if (xpath.endsWith(CHEMIN_BLOCBORDEREAU_MTTVA) ) {
            mtBordTVANodeId = atts.getValue("ano:node-id");
            indBordTVAPresent = true;
        }
    }

    public ArrayList<ControlReturn> endElement(String uri, String localName, 
    String qName, String xpath) throws SAXException {
    	
        if (xpath.endsWith("/Bordereau/Piece/LigneDePiece/")) {
            // Si le code service est assujeti à la TVA et qu'il n y a pas de MtTVA renseigné dans les ligne(s) de pièce.
            if( servTVA != null && Arrays.binarySearch(servTVA, codServ) >= 0 && ( ! indMtTVAPresent )  ){
                // MCOM45 has no MtTVA node to point at, so it uses the line node with the tag name
                // MtTVA.
                anos.add(addPesAnomalieWithTag(this, getDocumentModel(), messageAnomalie,
                        isDepense, exercice, typeBordereau, idBordereau, "MCOM45", 
                        ligneNodeId, "MtTVA", "Piece", idPce) );
            }
        		
            // Si le code service est un code administratif et qu'un montant de TVA est renseigné.
            if( servADM != null && Arrays.binarySearch(servADM, codServ) >= 0 && indMtTVAPresent ){
                // servADM stays null when its parameter is absent; the check is then skipped. It
                // must be sorted for binarySearch.
                anos.add( addPesAnomalie(this, getDocumentModel(), messageAnomalie,
                        isDepense, exercice, typeBordereau, idBordereau, "MCOM46", 
                        mtTVANodeId, "Piece", idPce) );
            }
            
            // Si la collectivité n'est pas assujetie à la TVA et qu'un montant de TVA est renseigné, rejet.
            if( ! coltva && servTVA != null && servTVA.length == 0 && indMtTVAPresent ){
                // MCOM47 fires only when servTVA was supplied and is empty; with that parameter
                // absent it never fires, whatever coltva says.
                anos.add( addPesAnomalie(this, getDocumentModel(), messageAnomalie,
                        isDepense, exercice, typeBordereau, idBordereau, "MCOM47", 
                        mtTVANodeId, "Piece", idPce) );
            }
            // Reset after the checks so the next line starts without MtTVA; the flag is not
            // cleared at line start.
            indMtTVAPresent = false;
        }
        else if( xpath.endsWith("/Bordereau/") ) {
            // Si la collectivité n'est pas assujetie à la TVA et qu'un montant de TVA au niveau du bordereau est renseigné, rejet.
            if( ! coltva && servTVA != null && servTVA.length == 0 && indBordTVAPresent ){
                // Same rule as MCOM47 on lines, applied to MtBordTVA and attached to the bordereau
                // with no piece id.
                anos_bord.add( addPesAnomalie(this, getDocumentModel(), messageAnomalie,
                        isDepense, exercice, typeBordereau, idBordereau, "MCOM47", 
                        mtBordTVANodeId, "Bordereau", null) );
            }
        }

        // Piece end returns the piece's line anomalies, which the next piece start clears.
        if (xpath.endsWith("/Bordereau/Piece/")) {
            compteurAnos += anos.size();
            return anos;
        }
        if (xpath.endsWith("/Bordereau/")) {
            // Status only moves from the initial 2 to 0 here; any other value already set is kept.
            if( getStatusControle() == 2 )
                setStatusControle(0);
            compteurAnos += anos_bord.size();
            return anos_bord;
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
        logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. ")
            .append(compteurAnos)
            .append(" anomalie(s). Statut : ")
            .append(vStatuts[getStatusControle()]));
    }

    public void startPrefixMapping(String prefix, String uri, String xpath)
            throws SAXException {
    }

    public void endPrefixMapping(String prefix, String xpath)
            throws SAXException {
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
