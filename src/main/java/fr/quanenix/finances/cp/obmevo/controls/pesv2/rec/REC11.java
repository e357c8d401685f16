package fr.quanenix.finances.cp.obmevo.controls.pesv2.rec;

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
 * Présence du Code géographique :
 * Hors nomenclature 'M21' le code géographique ne doit pas être present
 *
 */
public class REC11 extends ControlUtilsPes{
	
	
	public static final String CTRL_ID=REC11.class.getSimpleName();
	
	
	private static final Logger logger = Logger.getLogger( REC11.class );
	
	/**
	 * contient les anomalies de la pièce courante
	 */
	private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
	
	/**
	 * liste des paramètres fournis au contrôle
	 */
	private Hashtable<String, Object> hParams;
	
	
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
	 * le code géographique
	 */
	private String codEtGeo;
	
	/**
	 * Node id de l'attribut ano:node-id du code géographique
	 */
	private String codEtGeoNodeId = null;
	
	/**
	 * l'identifiant de la pièce sur laquelle porte l'anomalie
	 */
	private String idPce;
	
	/**
	 * Nomenclature de la collectivité
	 */
	private String nomenclature = "";
	
	/**
	 * TRUE si un code géographique est présent hors nomenclature M21
	 */
	private boolean isAno = false;

	/**
	 * Chemin de la pièce, au niveau de laquelle les anomalies sont retournées
	 */
	private static final String ON_RETURN_ANOMALIE = "/PES_RecetteAller/Bordereau/Piece/";
	
	/**
	 * Chemin menant au code géographique
	 */
	private static final String CHEMIN_LIGNE_PIECE_COD_ET_GEO = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/InfoLignePiece/CodEtGeo/";
	



	/**
	 * Contrôle REC11
	 */
	public void startDocument() throws SAXException {
		// setParameters must be called first, because hParams is read without a null check. A
		// missing "nomencl" entry leaves "", which counts as non-M21, so any CodEtGeo then raises
		// MREC16.
		logger.info(CTRL_ID + " : Début du controle.");
	
		this.messageAnomalie = getMessagesProvider();
		// Status 2 is replaced by 0 when the first Piece closes. A document with no Piece keeps 2.
		this.setStatusControle( 2 );
		
		
		//récupération de la nomenclature
		if ( hParams.get("nomencl")!=null )
		   this.nomenclature = (String)hParams.get("nomencl");

	}

	
	/**
	 * Piece state is cleared when a Piece opens, and CodEtGeo is cleared per LigneDePiece.
	 * Bordereau fields carry over from the last header read.
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes atts, String xpath) throws SAXException {
		
		//a chaque nouvelle Piece,On réinitialise les valeurs
		if(xpath.endsWith( ON_RETURN_ANOMALIE )){
			idPce = "";
			this.anos.clear();
			this.isAno=false;
			this.codEtGeoNodeId = "";
		}
		
		//a chaque nouvelle ligne de pièce, On fait la raz du code géographique
		if(xpath.endsWith( "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/" )){
			codEtGeo = "";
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
		else if(xpath.endsWith(CHEMIN_LIGNE_PIECE_COD_ET_GEO)){
			codEtGeo = atts.getValue("V");
			// Only the first CodEtGeo node-id of the piece is kept, so MREC16 points to it even
			// when a later line raised it.
			if ( codEtGeoNodeId.equals("") )
				codEtGeoNodeId = atts.getValue( "ano:node-id" );
		}
	}
	
	
	/**
	 * s'il existe le code geographique -> dès qu'il y a une anomalie (trouvée au niveau de la ligne de pièce)
	 * Dés fois que l'anomalie soit trouvée au niveau de la premiere ligne de pièce,
	 * on vérifie s'il existe une anomalie quelconque ailleurs
	 * 
	 */
	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath) throws SAXException {
		
		
		// DEBUT -------------------------------------------
		// il faut d'abord tester à chaque ligne de pièce s'il y a une anomalie
		// sinon s'il y a une anomalie dans le champ CodEtGeo n'importe où 
		//-------------------------------------------
		if(xpath.endsWith( "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/" )){
			
			// Under M21 this control never raises an anomaly. Once isAno is set, remaining lines
			// of the piece skip the test, which gives at most one MREC16 per piece. An empty
			// CodEtGeo does not count.
			if("M21".equals(this.nomenclature) == false && this.isAno == false){
				//si nomenclature <> de M21
				if( this.codEtGeo.length() > 0  ){
					this.isAno = true;
				}
			}	
		}
		
	
		// On recupère les anomalies rencontrées dans la pièce
		if(xpath.endsWith(ON_RETURN_ANOMALIE)){		
			//s'il existe au moins un code géographique dans la pièce
			if( this.isAno == true ){
				this.anos.add(this.addPesAnomalie(this, getDocumentModel(), messageAnomalie,
						false,
						exercice, 
						typeBordereau,
						idBordereau, "MREC16", codEtGeoNodeId,"Piece", idPce));
			}
			
			this.compteurAnos += this.anos.size();
			if(this.getStatusControle() == 2){
				this.setStatusControle( 0 );
			}	
			
			// This is the same list instance that is cleared at the next Piece start, so the
			// caller must use it before then. Other closing elements return null.
			return this.anos;
		}
		
		
		
		return null;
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
