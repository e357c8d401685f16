package fr.quanenix.finances.cp.obmevo.controls.pesv2.rec;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
import fr.quanenix.finances.dgfip.obmevo.controls.core.Anomalie;
import fr.quanenix.finances.dgfip.obmevo.controls.core.ControlReturn;
import fr.quanenix.finances.dgfip.obmevo.controls.core.MessagesProvider;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Contrôle des informations de majoration et de rattachement des lignes de pièce :
 * 
 * MREC17 : si Majo vaut 0 / false, ni la date ni le taux de majoration ne doivent etre remontés.
 * 
 * MREC18 : pour un bordereau de type 01 et une pièce de type 09 et de nature 01,
 * la nature de pièce d'origine 'NatPceOrig' doit valoir 05 et 'IdLigneOrig'
 * doit etre vide ou à 0.
 * 
 * MREC19 : si Majo vaut 1 / true, la date et le taux de majoration sont obligatoires.
 * 
 * MREC20 : date et taux de majoration sont remontés ensemble, et seulement si Majo vaut 1 / true ;
 * ils sont absents seulement si Majo vaut 0 / false.
 */
public class REC12 extends ControlUtilsPes{
	
	
	public static final String CTRL_ID=REC12.class.getSimpleName();
	
	
	/**
	 * logger
	 */
	private static final Logger logger = Logger.getLogger( REC12.class );
	
	/**
	 * contient les anomalies de la pièce courante
	 */
	private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
	

	
	/**
	 * resources contenant les messages d'erreur du controle
	 */
	private MessagesProvider messageAnomalie;
	
	/**
	 * compteur d'anomalies dans le document
	 */
	private int compteurAnos=0;
	
	/**
	 * NodeID de la ligne de pièce
	 */
	private String ligneNodeId;
	
	
	/**
	 * l'exercice du bordereau
	 */
	private String exercice;
	
	
	/**
	 *l'identifiant du bordeau sur lequel porte l'anomalie 
	 */
	private String idBordereau;
	
	/**
	 * le type du bordereau 
	 */
	private String typeBordereau;
	
	/**
	 * le booleen majo
	 */
	private String majo;
	
	/**
	 * la date de majoration
	 */
	private String dateMajo;
	/**
	 * node-id de la date de majoration
	 */
	private String dateMajoNodeId; 
	/**
	 * La taxe majorée
	 */
	private String taxeMajo; 
	
	/**
	 * Node Id de la taxe majorée
	 */
	private String taxeMajoNodeId;
	
	/**
	 * l'identifiant de la pièce sur laquelle porte l'anomalie
	 */
	private String idPce;
	
	/**
	 * le type de pièce
	 */
	private String typePce;
	
	/**
	 * la nature de la pièce d'origine - bloc rattachement
	 */
	private String natPceOrigin;

	/**
	 * node-id de la nature de la pièce d'origine - bloc rattachement
	 */
	private String natPceOriginNodeId; 
	
	/**
	 * identifiant de la ligne de pièce d'origine - bloc rattachement
	 */
	private String idLigneOrig = "";
	
	/**
	 * node-id de l'identifiant de la ligne de pièce d'origine - bloc rattachement
	 */
	private String idLigneOrigNodeId = "";
	
	/**
	 * true si la date de majo est présente;
	 */
	private boolean dateMajoPresente;
	
	/**
	 * true si la txe de majo est présente;
	 */
	private boolean taxeMajoPresente = false;
	
	/**
	 * la nature de pièce
	 */
	private String natPce;
	
	/**
	 * Chemin de la pièce, au niveau de laquelle les anomalies sont retournées
	 */
	private static final String ON_RETURN_ANOMALIE = "/PES_RecetteAller/Bordereau/Piece/";
	
	/**
	 * Chemins menant aux informations de majoration et de rattachement
	 */
	private static final String CHEMIN_LIGNE_PIECE_MAJO = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePiece/Majo/";
	private static final String CHEMIN_LIGNE_PIECE_DATE_MAJO = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePiece/DteMajo/";
	private static final String CHEMIN_LIGNE_PIECE_TAXE_MAJO = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePiece/TxMajo/";
	private static final String CHEMIN_LIGNE_PIECE_NAT_PCE_ORIGIN = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/RattachPiece/NatPceOrig/";
	private static final String CHEMIN_LIGNE_PIECE_ID_LIGNE_ORIG = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/RattachPiece/IdLigneOrig/";


	/**
	 * Contrôle REC12
	 */
	public void startDocument() throws SAXException {
		logger.info(CTRL_ID + " : Début du controle.");
	
		this.messageAnomalie = getMessagesProvider();
		this.setStatusControle( 2 );

	}

	
	/**
	 * Piece type, nature and id are cleared per Piece, and majoration and attachment fields per
	 * LigneDePiece. typeBordereau is kept from the last Bordereau header, which MREC18 relies on.
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes atts, String xpath) throws SAXException {
		
		//a chaque nouvelle Piece,On réinitialise les valeurs
		if(xpath.endsWith( ON_RETURN_ANOMALIE )){
			typePce = "";
			natPce = "";
			idPce = "";
			this.anos.clear();
		}
		
		//a chaque nouvelle ligne de pièce, On fait la raz des informations de majoration et de rattachement
		if(xpath.endsWith( "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/" )){
			
			this.dateMajoNodeId = "";
			this.taxeMajoNodeId = "";
			this.taxeMajo = "";
			this.dateMajo = "";
			this.majo = "";
			this.idLigneOrigNodeId = "";
			this.natPceOriginNodeId = "";
			this.idLigneOrig = "";
			this.natPceOrigin = "";
			this.taxeMajoPresente = false;
			this.dateMajoPresente = false;
			// The line node-id lets an anomaly point to the line, with a child name, when that
			// child element is absent.
			this.ligneNodeId = atts.getValue("ano:node-id");
		}
		
	
		//bordereau
		if(xpath.endsWith("/Bordereau/BlocBordereau/Exer/")){
			exercice = atts.getValue("V");
		}else if(xpath.endsWith("/Bordereau/BlocBordereau/IdBord/")){
			idBordereau = atts.getValue("V");
		}else if(xpath.endsWith("/Bordereau/BlocBordereau/TypBord/")){
			typeBordereau = atts.getValue("V");
		}
		//Pièce
		else if(xpath.endsWith("/Bordereau/Piece/BlocPiece/IdPce/")){
			idPce = atts.getValue("V");
		}
		//nature de pièce
		else if(xpath.endsWith("/Bordereau/Piece/BlocPiece/NatPce/")){ 
			natPce = atts.getValue("V");
		}
		//type de pièce
 		else if(xpath.endsWith("/Bordereau/Piece/BlocPiece/TypPce/")){
			typePce = atts.getValue("V");
		}
		//Information de rattachement -> ligne d'origine
		else if (xpath.endsWith(CHEMIN_LIGNE_PIECE_NAT_PCE_ORIGIN)){
			natPceOrigin = atts.getValue("V");
			natPceOriginNodeId = atts.getValue("ano:node-id");
		}else if (xpath.endsWith(CHEMIN_LIGNE_PIECE_ID_LIGNE_ORIG)){
			idLigneOrig = atts.getValue("V");
			idLigneOrigNodeId = atts.getValue("ano:node-id");
		}
		
		//informatons de la majoration
		else if (xpath.endsWith(CHEMIN_LIGNE_PIECE_MAJO)){	
			majo = atts.getValue("V");
		} else if (xpath.endsWith(CHEMIN_LIGNE_PIECE_DATE_MAJO)){	
			dateMajo = atts.getValue("V");
			dateMajoNodeId = atts.getValue("ano:node-id");
			// The presence flags are set even when V is empty, whereas MREC17 and MREC19 test the
			// value length. So DteMajo V="" counts as present for MREC20 but missing for MREC19.
			dateMajoPresente = true ;
			 
		}else if (xpath.endsWith(CHEMIN_LIGNE_PIECE_TAXE_MAJO)){	
			taxeMajo = atts.getValue("V");
			taxeMajoNodeId = atts.getValue("ano:node-id");
			taxeMajoPresente = true ;
		}
	}
	
	
	/**
	 * Contrôle des informations de majoration et de rattachement à la fin de chaque ligne de pièce ;
	 * les anomalies sont retournées à la fin de la pièce
	 * 
	 */
	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
		
		// DEBUT DES TESTS Au niveau des lignes de pieces 
		if(xpath.endsWith( "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/" )){
	
			//-------------------------------------------
			// Test des majorations
			
			//TEST 1 si 0 / false ni date ni taux ne doivent etre remontés
			
			if( majo.length() > 0 && ( "0".equals(majo) || "false".equals(majo) )  ){
		
				// Only "0" and "false" count as false here. Any other Majo value is left to the
				// MREC20 check.
				if( taxeMajo.length() > 0 || dateMajo.length() >0 ){ // si l'une est remontée -> anomalie
				
					// The anomaly is created without a node, and then one node is added per
					// offending element.
					Anomalie ano =  this.addPesAnomalie(this, getDocumentModel(), messageAnomalie,
							false, exercice,typeBordereau, idBordereau,  "MREC17",null,"Piece",idPce);
					if ( taxeMajo.length() > 0 ) ano.addNode(taxeMajoNodeId);
					if ( dateMajo.length() > 0 ) ano.addNode(dateMajoNodeId);
					this.anos.add(ano);
				}
			}
			
			//-------------------------------------------
			// Test du rattachement pour un bordereau 01, une pièce de type 09 et de nature 01 :
			// la nature de pièce d'origine doit valoir 05
			// et l'identifiant de ligne d'origine doit etre vide ou à 0
			if ( 
				   "01".equals(typeBordereau) && 
				   "09".equals(typePce) &&
				   "01".equals(natPce)
					&& (
							!"05".equals(natPceOrigin)
								|| !idLigneOrig.equals("") && !idLigneOrig.equals("0") 
					   )
			 )
			{ 
				
				// This fires when NatPceOrig is not "05", or when IdLigneOrig is neither "" nor
				// "0", because && binds tighter than ||. Comparisons are on strings, so "00"
				// counts as a non-zero line id.
				Anomalie ano =  this.addPesAnomalie(this, getDocumentModel(), messageAnomalie,
						false, exercice,typeBordereau, idBordereau,  "MREC18",null,"Piece",idPce);
				
				if ( ! "05".equals(natPceOrigin) ) { //si natPceOrigin != 05 => anomalie
					// An absent NatPceOrig has no node-id, so the line plus the element name is
					// given instead.
					if ( natPceOrigin.equals("") ){
						ano.addNode( ligneNodeId,"NatPceOrig");	
					} else {
						ano.addNode( natPceOriginNodeId);
					}
				}
				if ( !idLigneOrig.equals("") && !idLigneOrig.equals("0") ){
					ano.addNode(idLigneOrigNodeId);
				}
				this.anos.add(ano);
			}
			
			//-------------------------------------------
			// Test supplémentaire si majo à true on exige la date et le taux
			
			if( majo.length() > 0 &&  ( "1".equals(majo) || "true".equals(majo) )   ){
				// Only "1" and "true" require the date and the rate. A value with V="" counts as
				// missing.
				if ( taxeMajo.length() == 0 || dateMajo.length() == 0 ){ 
					Anomalie ano = this.addPesAnomalie(this, getDocumentModel(), messageAnomalie,
							false, exercice,typeBordereau, idBordereau,  "MREC19",null,"Piece",idPce);
					
					if ( taxeMajo.length() == 0 ) ano.addNode(ligneNodeId,"TxMajo");
					if ( dateMajo.length() == 0 ) ano.addNode(ligneNodeId,"DteMajo");

					this.anos.add(ano);			
				}
			}
			
			
			//Test supplémentaire ou/exclusif sur si une info de majoration prrésente alors pas d'autre

		    // presence dates majo et taux contradictoires avec la balise majo ?
		    
		    boolean isAno20 = false;
		    // With only DteMajo present, MREC20 is raised whatever Majo holds. With both present
		    // and Majo "0", it is raised alongside MREC17. With neither present and Majo absent,
		    // it is also raised, since only "0" or "false" allow absence. With Majo "1" and only
		    // TxMajo present, both MREC19 and MREC20 are raised.
		    if ( this.dateMajoPresente != this.taxeMajoPresente )
		    	isAno20 = true;
		    else if ( this.dateMajoPresente == true &&  ! ("1".equals(majo) || "true".equals(majo) ) )  { 
		    	isAno20 = true;
		    }
		    else if ( this.dateMajoPresente == false && ! ("0".equals(majo) || "false".equals(majo) ) )   {
		    	isAno20 = true;
		    }
		    	
			if ( isAno20 == true ) {

				Anomalie ano = this.addPesAnomalie(this, getDocumentModel(), messageAnomalie,
						false, exercice,typeBordereau, idBordereau,  "MREC20",null,"Piece",idPce);
				
				// Present elements are referenced by their own node-id, and absent ones by the
				// line node-id plus the element name.
				if ( taxeMajo.length() > 0 )  ano.addNode(taxeMajoNodeId);
				else ano.addNode(ligneNodeId,"TxMajo");
				if ( dateMajo.length() > 0 )  ano.addNode(dateMajoNodeId);
				else ano.addNode(ligneNodeId,"DteMajo");	   
				
				this.anos.add(ano);				
			}
		}
		
		// On recupère les anomalies rencontrées dans la pièce
		if(xpath.endsWith(ON_RETURN_ANOMALIE)){
			
			// The line checks have already run, since each LigneDePiece closes before its Piece.
			// Status 2 becomes 0 at the first Piece.
			this.compteurAnos += this.anos.size();
			if(this.getStatusControle() == 2){
				this.setStatusControle( 0 );
			}	
			
			// This is the same list instance that is cleared when the next Piece opens, so the
			// caller must use it before then. Every other closing element returns null.
			return this.anos;
		}
		
		
		return null;
	}
	

	public void setDocumentLocator(Locator locator) { }

	public void endDocument() throws SAXException {
		logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. ").append(this.compteurAnos).append(" anomalie(s). Statut : ").append(vStatuts[getStatusControle()]));
	}

	public void startPrefixMapping(String prefix, String uri, String xpath)
			throws SAXException { }

	public void endPrefixMapping(String prefix, String xpath)
			throws SAXException { }

	public void characters(char[] ch, int start, int length, String xpath)
			throws SAXException { }

	public void ignorableWhitespace(char[] ch, int start, int length,
			String xpath) throws SAXException { }

	public void processingInstruction(String target, String data, String xpath)
			throws SAXException { }

	public void skippedEntity(String name, String xpath) throws SAXException { }

	/**
	 * Parameters are ignored, because these checks do not depend on the nomenclature.
	 */
	public void setParameters(Hashtable<String, Object> params) {
	}

	@Override
	public String getControlId() {
		return CTRL_ID;
	}

}
