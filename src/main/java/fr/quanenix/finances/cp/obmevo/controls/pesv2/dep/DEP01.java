/*
 * Checks each expense Bordereau of a PES_DepenseAller file as the parser walks it, reporting
 * anomaly MDEP01 for a TypBord other than 01, 02 or 03 and MDEP02 for a piece whose (TypBord,
 * TypPce, NatPce) triplet is absent from the control's reference table. startDocument loads that
 * table and sets the status. startElement records values and node ids into fields. endElement
 * checks each Piece and then the whole Bordereau. Anomalies pile up in one list that is emptied
 * when a Bordereau starts and returned when it ends; every other element end returns null.
 */
package fr.quanenix.finances.cp.obmevo.controls.pesv2.dep;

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
 *         "MDEP01"
 *         <b>
 *         Le type de bordereau TypBord doit être 01, 02 ou 03.
 *         </b>
 * 
 *         "MDEP02"
 *         <b>
 *         Le triplet (TypBord, TypPce, NatPce) de chaque pièce doit
 *         figurer dans la table de référence du controle.</b>
 */
public class DEP01 extends ControlUtilsPes {
    public static final String     CTRL_ID     = DEP01.class.getSimpleName();
    private static final Logger    logger      = Logger.getLogger(DEP01.class);

    /**
     * Anomalies of the current Bordereau. The same list object is returned at every Bordereau end
     * and cleared at the next Bordereau start, so a caller keeping the reference sees it emptied
     * then.
     */
    private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();

    private MessagesProvider messageAnomalie;
    private int compteurAnos = 0;

    private String typeBordereauNodeId;
    private String typPceNodeId;
    private String natPceNodeId = "";
    
    /**
     * These values are overwritten as elements arrive and never reset between pieces. A Piece
     * without NatPce is therefore checked with the previous piece's value, or with null before
     * any, which xpathLiteral turns into 'null'.
     */
    private String exercice;
    private String idBordereau;
    private String typeBordereau;
    private String typPce;
    private String natPce 		= null;

    private Document tableRef;
    private Nodes    nodesListe;
    private static final String ON_RETURN_ANOMALIE = "/PES_DepenseAller/Bordereau/";

    public void startDocument() throws SAXException {
        logger.info(CTRL_ID + " : " + "Début du controle.");
        this.messageAnomalie = getMessagesProvider();
        setStatusControle(2);
        // The table is loaded under this control's id and queried at every Piece end. A missing
        // table stops the parse here with a SAXException.
        tableRef = getTableReference(DEP01.CTRL_ID);

        if (tableRef == null) {
        	logger.error(new StringBuffer("La/Les table(s) de référence du controle")
        	.append(CTRL_ID)
        	.append("n'est pas définie").toString());
            throw new SAXException();
        }

    }

    public void startElement(String uri, String localName, String qName,
            Attributes atts, String xpath) throws SAXException {

        // A new Bordereau starts here, so the previous one's anomalies are dropped before its
        // pieces add to the list.
        if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
            anos.clear();
        }
        
        // Each recognised element carries its value in attribute V, and the fields an anomaly may
        // point at also carry their node id in ano:node-id.
        if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/TypPce/")) {
        	typPce = atts.getValue("V");
        	typPceNodeId = atts.getValue("ano:node-id");
        }
        
        if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/NatPce/")) {
        	natPce   = atts.getValue("V");
        	natPceNodeId = atts.getValue("ano:node-id");
        }
        
        if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/")) {
        	exercice = atts.getValue("V");
        }
        if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/")) {
        	idBordereau   = atts.getValue("V");
        }
        if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")) {
        	typeBordereau   = atts.getValue("V");
        	typeBordereauNodeId = atts.getValue("ano:node-id");
        }
    }

    public ArrayList<ControlReturn> endElement(String uri, String localName,
            String qName, String xpath) throws SAXException {

    		/*
             *  Fin de la Pièce
             *  
             *   --------------------------------------------------------------------------------------------
                 Le type de pièce au dépense doit être cohérent avec le type de bordereau et la nature      --
                 de la pièce                                                                                --
                 --------------------------------------------------------------------------------------------
             */
    		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/")) {
    			// on recherche le typbord/typpce/natpce dans la table de ref
    			nodesListe = tableRef.query("/triplets/depense/triplet[@typbord = " + xpathLiteral(typeBordereau)
    					+ " and @typpce = " + xpathLiteral(typPce) + " and @natpce = " + xpathLiteral(natPce) + "]");
    			// si on n'a pas trouvé le triplet, on lève l'anomalie
    			if(nodesListe.size() == 0) {
    				// The anomaly is created without a node id. All three node ids are then
    				// attached, since any of the three fields may be the one that breaks the
    				// triplet.
    				Anomalie ano =	addPesAnomalie(this, getDocumentModel() , messageAnomalie, true,
    		    			exercice, typeBordereau, idBordereau, "MDEP02", null, "Bordereau", null);
    				// on ajoute les noeuds bordereau & piece à la recherche de l'anomalie
    				ano.addNode(natPceNodeId);
    				ano.addNode(typPceNodeId);
    				ano.addNode(typeBordereauNodeId);
    				anos.add(ano);		
    			}
    		}
            /*
             *  Fin du Bordereau
             *  
             *  --------------------------------------------------------------------------------------------
                Le type de bordereau doit être 01, 02 ou 03                                              --
             *  --------------------------------------------------------------------------------------------
            */
            if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
                // Status 2, set in startDocument, moves to 0 at the first Bordereau end; any other
                // value is left as it is.
                if (getStatusControle() == 2) {
                    setStatusControle(0);
                }
            	// on vérifie si le bordereau est l'un des bordereaux autorisés
            	if(!typeBordereau.equals("01") && !typeBordereau.equals("02") && !typeBordereau.equals("03") ) {
            		// The comparison is on exact strings, so '1' or '04' fails all three tests and
            		// gives MDEP01 pointing at the TypBord node.
            		anos.add(
        			addPesAnomalie(this, getDocumentModel() , messageAnomalie, true,
        					exercice, typeBordereau, idBordereau, "MDEP01", typeBordereauNodeId, "Bordereau", null));
            	}
            	
                // Running total, reported by endDocument.
                compteurAnos += anos.size();
                return anos;
            }
        // Every element end other than a Bordereau end returns null, so nothing is reported for
        // it.
        return null;
    }

    /*
     * Construit un littéral XPath sûr pour la valeur donnée (les valeurs null donnent 'null').
     */
    private static String xpathLiteral(String value) {
        // The quoting is chosen so the value cannot close the literal early. Single quotes are
        // used if the value has none, else double quotes, else concat of single-quoted pieces with
        // each ' emitted as "'". For example a'b"c becomes concat('a',"'",'b"c').
        String s = String.valueOf(value);
        if (!s.contains("'")) {
            return "'" + s + "'";
        }
        if (!s.contains("\"")) {
            return "\"" + s + "\"";
        }
        return "concat('" + s.replace("'", "',\"'\",'") + "')";
    }

    /**
     * The remaining SAX callbacks carry nothing this control reads, so they are left empty.
     */
    public void setDocumentLocator(Locator locator) {
    }

    public void endDocument() throws SAXException {
        // The status value is used as the index into ControlUtilsPes.vStatuts.
        logger.info(new StringBuilder(CTRL_ID)
        					.append(" : " + "Fin du controle. ")
        					.append(compteurAnos)
        					.append(" anomalie(s). Statut : ")
        					.append(ControlUtilsPes.vStatuts[getStatusControle() ]));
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
     * No parameters are read; the reference table is the control's only outside input.
     */
    public void setParameters(Hashtable<String, Object> params) {
    }

    @Override
    public String getControlId() {
        // This is the same id that startDocument uses to fetch the reference table.
        return CTRL_ID;
    }

}
