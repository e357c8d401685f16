package fr.quanenix.finances.cp.obmevo.controls.pesv2.rec;

import fr.quanenix.finances.cp.obmevo.controls.pesv2.ControlUtilsPes;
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
 * La ligne de pièce doit vérifier l'un des cas suivants :
 * <ul>
 * <li>Nomenclature différente de M21. 
 * Il ne doit y avoir aucun code géographique FINESS remonté</li>
 * <li>Nomenclature égale à M21 et le code géographique FINESS remonté
 * commence par l'un des codes FINESS de la table de référence</li>
 * </ul>
 * 
 * Des validateurs indépendants sont appliqués selon la nomenclature (si M21 ou pas)
 * Les anomalies MREC14 et MREC15 sont détectées au niveau <LigneDePiece> et retournées
 * une fois par pièce, avec le node-id de la première occurence de la balise <FinGeo V="..."/>
 */
public class REC10 extends ControlUtilsPes{
	
	
	/**
	 * Also the key used to look up the reference table in startDocument and the value returned by
	 * getControlId.
	 */
	public static final String CTRL_ID=REC10.class.getSimpleName();
	
	
	private static final Logger logger = Logger.getLogger( REC10.class );
	
	/**
	 * contient les anomalies de la pièce courante
	 */
	private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
	
	/**
	 * liste des paramètres fournis au contrôle
	 */
	private Hashtable<String, Object> hParams;
	
	/**
	 * table de référence du controle
	 */
	private Document tableRef;
	
	/**
	 * resources contenant les messages d'erreur du controle
	 */
	private MessagesProvider messageAnomalie;
	
	/**
	 * compteur d'anomalies dans le document
	 */
	private int compteurAnos=0;
	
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
	 * le code géographique FINESS
	 */
	private String finGeo;
	
	/**
	 * Node id de l'attribut ano:node-id du code géographique FINESS
	 */
	private String finGeoNodeId;
	
	/**
	 * l'identifiant de la pièce sur laquelle porte l'anomalie
	 */
	private String idPce= null;
	
	/**
	 * Liste des codes géographiques FINESS de la table REF
	 */
	private final HashSet<String> listeCodeFiness =new HashSet<String>();

	/**
	 * Nomenclature de la collectivité
	 */
	private String nomenclature = "";
	
	/**
	 * TRUE si non respect du code géographique FINESS de la grappe (1 anomalie MREC14 par pièce)
	 */
	private boolean isAno14 = false ;
	
	/**
	 * TRUE s'il existe au moins un code géographique FINESS dans la pièce
	 */
	private boolean isAno15 = false ;

	
	
	
	/**
	 * Chemin de la pièce, au niveau de laquelle les anomalies sont retournées
	 */
	private static final String ON_RETURN_ANOMALIE = "/PES_RecetteAller/Bordereau/Piece/";
	
	/**
	 * Chemin menant au code géographique FINESS
	 */
	private static final String CHEMIN_LIGNE_PIECE_FIN_GEO = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePiece/FinGeo/";
	



	/**
	 * Contrôle REC10
	 */
	public void startDocument() throws SAXException {
		// setParameters must be called before this method, because hParams is read without a null
		// check. A missing "nomencl" entry leaves the nomenclature as "", which is handled as a
		// non-M21 nomenclature.
		logger.info(CTRL_ID + " : Début du controle.");
	
		this.messageAnomalie = getMessagesProvider();
		// Status 2 lasts until the first Piece closes, when endElement replaces it with 0. A
		// document with no Piece ends with status 2.
		this.setStatusControle( 2 );
		
	
		//récupération de la nomenclature
		if ( hParams.get("nomencl")!=null )
		   this.nomenclature = (String)hParams.get("nomencl");
		
		this.tableRef = getTableReference( CTRL_ID );
		// Without a reference table the parse is aborted. The exception carries no message, so the
		// cause appears only in the log.
		if ( this.tableRef == null ){
			logger.error(new StringBuffer("La/Les table(s) de référence du controle").append(CTRL_ID).append("n'est pas définie").toString());
			throw new SAXException();
		}
		
		//récupère la liste des codes géographiques FINESS de la table
		Nodes nodesListeFiness = this.tableRef.query("/finess/code/text()");
		// Duplicate codes collapse in the set. If the table has no code, the set is empty and
		// every non-empty FinGeo under M21 raises MREC14.
		for(int i=0 ; i<nodesListeFiness.size(); i++) {
			this.listeCodeFiness.add( nodesListeFiness.get(i).getValue() );
		}

		
	}

	
	
	/**
	 * Piece state is cleared when a Piece opens, and FinGeo is cleared when each LigneDePiece
	 * opens. Bordereau fields are never cleared, so a piece reports the values of the last
	 * Bordereau header read.
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes atts, String xpath) throws SAXException {
		
		//a chaque nouvelle Piece,On réinitialise les valeurs
		if(xpath.endsWith( ON_RETURN_ANOMALIE )){
			idPce = "";
			this.anos.clear();
			this.isAno14=false;
			this.isAno15=false;
			this.finGeoNodeId = "";
		}
		
		//a chaque nouvelle ligne de pièce, On fait la raz du code géographique
		if(xpath.endsWith( "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/" )){
			finGeo = "";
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
		//code géographique
		else if(xpath.endsWith(CHEMIN_LIGNE_PIECE_FIN_GEO)){
			finGeo = atts.getValue("V");
			// Only the first FinGeo node-id of the piece is kept, because finGeoNodeId is cleared
			// only at Piece start. MREC14 and MREC15 point to it even when a later line raised
			// them.
			if ( finGeoNodeId.equals("") )
				finGeoNodeId = atts.getValue( "ano:node-id" );
		}
	}
	
	
	/**
	 * Si nomencl== M21 REC14 sinon REC15 -> dès qu'il y a une anomalie (trouvée au niveau de la ligne de pièce)
	 * Dés fois que l'anomalie soit trouvée au niveau de la premiere ligne de pièce,
	 * on vérifie s'il existe une anomalie quelconque ailleurs
	 * 
	 */
	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
		
		//-------------------------------------------
		// il faut d'abord tester à chaque ligne de pièce s'il y a une anomalie
		// sinon s'il y a une anomalie dans le champ FinGeo n'importe où 
		//-------------------------------------------
		if(xpath.endsWith( "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/" )){
			// The nomenclature test is exact and case-sensitive. Once a flag is set, later lines
			// of the piece are not tested again, so each anomaly is raised at most once per piece.
			// An empty FinGeo never raises either anomaly.
			if("M21".equals(this.nomenclature)){
				//si nomenclature M21
				if( this.isAno14 == false && this.finGeo.length() > 0 && this.mauvaisFiness() ){
					this.isAno14 = true;
				} 
			}else if ( this.isAno15 == false && this.finGeo.length() > 0 ){
					//alors s'il existe au moins un code géographique
					this.isAno15 = true;
			}
		}
		
	
		// On recupère les anomalies rencontrées dans la pièce
		if(xpath.endsWith( ON_RETURN_ANOMALIE )){
			
			//si un code géographique FINESS de la pièce ne correspond à aucune grappe
			if( this.isAno14 == true ){
				// A piece can raise only one of MREC14 and MREC15, depending on the nomenclature.
				this.anos.add(this.addPesAnomalie(this, getDocumentModel(), messageAnomalie,
						false,exercice, typeBordereau, idBordereau, "MREC14",
						finGeoNodeId, 
						"Piece",
						idPce));
			}
			//s'il existe au moins un code géographique dans la pièce
			if(this.isAno15 == true){
				this.anos.add(this.addPesAnomalie(this, getDocumentModel(), messageAnomalie,
						false, exercice, typeBordereau,idBordereau, "MREC15", 
						finGeoNodeId, 
						"Piece", 
						idPce));
			}
	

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
	
	/**
	 * MREC14 : verifie que le code géographique correspond à une des grappes
	 */
	private boolean mauvaisFiness(){
		
		// This is a prefix match. A table code "75" accepts "750012" but rejects "7". Set order
		// does not matter, since any match ends the search.
		for (String code : this.listeCodeFiness){
			if(finGeo.startsWith(code)){
				return false;
			}
		}
		//aucun code de la table ne correspond
		return true;
	}

	public void setDocumentLocator(Locator locator) { }

	public void endDocument() throws SAXException {
		logger.info(new StringBuilder(CTRL_ID).append(" : Fin du controle. ").append(this.compteurAnos).append(" anomalie(s). Statut : ").append(vStatuts[getStatusControle()]));
		
		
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
	 * Alimentation de la liste de parametres
	 */
	public void setParameters(Hashtable<String, Object> params) {
		this.hParams = params;

	}

	@Override
	public String getControlId() {
		return CTRL_ID;
	}

}
