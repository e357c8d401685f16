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
 * Présence des identifiants IdMarche, IdActif et IdEmpruntOrdo cohérente
 * avec le type et la nature de pièce
 * 
 */
public class DEP03 extends ControlUtilsPes {
	public static final String CTRL_ID = DEP03.class.getSimpleName();
	private static final Logger logger = Logger.getLogger(DEP03.class);

	/**
	 * MDEP10, 12 and 14 accumulate here across all pieces and are returned at the Bordereau end.
	 */
	private final ArrayList<ControlReturn> anos_bordereau = new ArrayList<ControlReturn>();
	/**
	 * MDEP11, 13 and 15 collect here and are returned at each Piece end. The list is cleared at
	 * the next Piece start.
	 */
	private final ArrayList<ControlReturn> anos_piece 		= new ArrayList<ControlReturn>();

	private MessagesProvider messageAnomalie;
	private int compteurAnos = 0;

    private String typPceNodeId;
    private String natPceNodeId;
    private String ligneNodeId ="";
    
    private String exercice;
    private String idBordereau;
    private String typeBordereau;
    private String typPce;
    private String natPce ;
    
    private String idPce = null;
    
    /**
     * Piece flags become true if any line of the piece carries the identifier. They are reset when
     * TypPce is read.
     */
    private boolean isIdMarchePresent;
    private boolean isIdActifPresent;
    private boolean isIdEmpruntOrdoPresent = false;

    /**
     * Line flags are reset at each LigneDePiece start, so they describe only the current line.
     */
    private boolean isIdMarchePresent_ligne;
    private boolean isIdActifPresent_ligne;
    private boolean isIdEmpruntOrdo_ligne = false;
    
	private static final String ON_RETURN_ANOMALIE = "/PES_DepenseAller/Bordereau/";
	private static final String CHEMIN_LIGNEPIECE_IDMARCHE = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/LiensIdent/IdMarche/";
	private static final String CHEMIN_LIGNEPIECE_IDACTIF =  "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/LiensIdent/IdActif/";
	private static final String CHEMIN_LIGNEPIECE_IDEMPRUNTORDO = "/PES_DepenseAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/LiensIdent/IdEmpruntOrdo/";

	public void startDocument() throws SAXException {
		logger.info(CTRL_ID + " : " + "Début du controle.");
		this.messageAnomalie = getMessagesProvider();
		setStatusControle(2);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException {

		if (xpath.endsWith(ON_RETURN_ANOMALIE)) { anos_bordereau.clear();		}
		
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/")) { anos_piece.clear();	}
        
        if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/TypPce/")) {
        	typPce = atts.getValue("V");
        	typPceNodeId = atts.getValue("ano:node-id");
        	isIdMarchePresent		= false;
        	isIdActifPresent 		= false;
        	isIdEmpruntOrdoPresent 	= false;
        }
        
        if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/NatPce/")) {
        	natPce   = atts.getValue("V");
        	natPceNodeId = atts.getValue("ano:node-id");
        }
        
        if (xpath.endsWith("/Bordereau/Piece/BlocPiece/InfoPce/IdPce/")) {
        	idPce = atts.getValue("V");
        }
        
        if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/")) { exercice 		= atts.getValue("V"); }
        if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/")) {idBordereau = atts.getValue("V"); }
        if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")){typeBordereau = atts.getValue("V"); }
        
		// Each identifier sets both the piece flag and the line flag.
		if (xpath.endsWith(CHEMIN_LIGNEPIECE_IDMARCHE)) { 		isIdMarchePresent = true;		isIdMarchePresent_ligne = true;	}
		if (xpath.endsWith(CHEMIN_LIGNEPIECE_IDACTIF)) {  		isIdActifPresent = true;		isIdActifPresent_ligne = true;}
		if (xpath.endsWith(CHEMIN_LIGNEPIECE_IDEMPRUNTORDO)) { 	isIdEmpruntOrdoPresent = true;	isIdEmpruntOrdo_ligne = true;}
		/*
		 *  Nœud <LigneDePiece>, on récupère l'identifiant de la ligne de pièce
		 * 
		 */
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/")) {
			ligneNodeId = atts.getValue("ano:node-id");
			isIdMarchePresent_ligne = false;
			isIdActifPresent_ligne = false;
			isIdEmpruntOrdo_ligne = false;
		}
	}

	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath)
			throws SAXException {

		/*
		 *  Fin de la Pièce
		 */
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/")) {
			
			/*
			 *  Nature de pièce incohérente avec les lignes de pièces de dépenses
			 *  
			 *  MDEP10
				Présence de l’identifiant d’emprunt d’origine pour ordonnancement (<IdEmpruntOrdo>) incohérente
				avec la nature de pièce
				Présence d’un <IdEmpruntOrdo> sur un bordereau de type 01, alors que NatPce est différente de 04
			 */
			if(isIdEmpruntOrdoPresent && typeBordereau.equals("01")
					&& !natPce.equals("04")) {
	    			// The piece-level checks apply only to TypBord 01. Each raises at most one
	    			// anomaly per piece, however many lines carry the identifier.
	    			anos_bordereau.add(
	        			addPesAnomalie(this, getDocumentModel() , messageAnomalie, true,
	        					exercice, typeBordereau, idBordereau, "MDEP10", natPceNodeId, "Bordereau", null));
			}
			

			/*
			 *  MDEP12
			 *  Nature de pièce incohérente avec les lignes de pièces de dépenses
			 *  Présence d’un <IdMarche> alors que TypPce n'est ni 09 ni 10
			 */
			if(isIdMarchePresent && typeBordereau.equals("01")
					&& !typPce.equals("09")
					&& !typPce.equals("10")) {
	    			anos_bordereau.add(
	        			addPesAnomalie(this, getDocumentModel() , messageAnomalie, true,
	        					exercice, typeBordereau, idBordereau, "MDEP12", typPceNodeId, "Bordereau", null));
			}
			
			/*
			 *  MDEP14
			 *  Nature de pièce incohérente avec les lignes de pièces de dépenses
			 *  Présence non justifiée d’un identifiant d’actif
			 */
			if(isIdActifPresent && typeBordereau.equals("01")
					&& !natPce.equals("02")
					&& !natPce.equals("03")
					&& !natPce.equals("12")
					&& !natPce.equals("13")
					&& !natPce.equals("18")
					) {
	    			anos_bordereau.add(
	        			addPesAnomalie(this, getDocumentModel() , messageAnomalie, true,
	        					exercice, typeBordereau, idBordereau, "MDEP14", natPceNodeId, "Bordereau", null));
			}
		}
		
		
		// These checks run at every line end and do not test TypBord. For example, a NatPce 04
		// piece with three lines, one lacking IdEmpruntOrdo, gives exactly one MDEP11, pointing at
		// that line.
		if(xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/LigneDePiece/")) {
			/*
			 *  MDEP11
				Nature de pièce incohérente avec les lignes de pièces de dépenses :
				Absence obligatoire de l’identifiant d’emprunt d’origine pour ordonnancement (<IdEmpruntOrdo>). 
				Pièce de nature 04 (piece.NatPce=04) dont une ligne de pièce ne contient pas d'<IdEmpruntOrdo>
			*/
			if(!isIdEmpruntOrdo_ligne && natPce.equals("04")) {
    			// Line anomalies are reported on the Piece, using idPce and the name of the
    			// missing tag.
    			anos_piece.add(
    			addPesAnomalieWithTag(this, getDocumentModel(),
    					messageAnomalie, true, exercice, typeBordereau, idBordereau, "MDEP11",
    					ligneNodeId, "IdEmpruntOrdo", "Piece", idPce));
			}
	    		
			/*
			 * MDEP13
			 * Nature de pièce incohérente avec les lignes de pièces de dépenses :
			 * Pièce de type marché mais absence de l’identifiant obligatoire (<IdMarche>)
			 */
			if(!isIdMarchePresent_ligne && typPce.equals("09")) {
				anos_piece.add(
	    			addPesAnomalieWithTag(this, getDocumentModel(),
	    					messageAnomalie, true, exercice, typeBordereau, idBordereau, "MDEP13", 
	    					ligneNodeId, "IdMarche", "Piece", idPce));
			 }
			
			/*
			 * MDEP15
			 * Nature de pièce incohérente avec les lignes de pièces de dépenses :
			 * Pièce de type remboursement d’avance mais absence obligatoire de la référence à l’actif (<IdActif>)
			 */
	    	if(!isIdActifPresent_ligne && natPce.equals("03")) {
				anos_piece.add(
		    			addPesAnomalieWithTag(this, getDocumentModel(),
		    					messageAnomalie, true, exercice, typeBordereau, idBordereau, "MDEP15",
		    					ligneNodeId, "IdActif", "Piece", idPce));
	    	}
		}
		
		/*
		 *  Fin du Bordereau
		 */
		if (xpath.endsWith(ON_RETURN_ANOMALIE)) {
			// Only the initial running status is lowered; any other value is kept.
			if (getStatusControle() == 2) {
				setStatusControle(0);
			}
			// The Bordereau end never matches the Piece test below, so each path returns only its
			// own list.
			compteurAnos += anos_bordereau.size(); 
			return anos_bordereau;
		}
	
		/*
		 *  Fin de la Pièce
		 */
		if (xpath.endsWith("/PES_DepenseAller/Bordereau/Piece/")) {
			// Reached only at a Piece end. The bordereau-level entries added above for this piece
			// stay in anos_bordereau until the Bordereau end.
			compteurAnos += anos_piece.size(); 
			return anos_piece;
	
		}	
		return null;
	}

	public void setDocumentLocator(Locator locator) 	{}

	public void endDocument() throws SAXException {
		logger.info(new StringBuilder(CTRL_ID).append(" : " + "Fin du controle. ").append(compteurAnos)
				.append(" anomalie(s). Statut : ").append(ControlUtilsPes.vStatuts[getStatusControle()]));
	}

	public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException {}

	public void endPrefixMapping(String prefix, String xpath) throws SAXException {}

	public void characters(char[] ch, int start, int length, String xpath) throws SAXException {}

	public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException {}

	public void processingInstruction(String target, String data, String xpath) throws SAXException {}

	public void skippedEntity(String name, String xpath) throws SAXException {}

	public void setParameters(Hashtable<String, Object> params) {
	}

	@Override
	public String getControlId() {
		return CTRL_ID;
	}
}
