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
 * Contrôle : Sous-niveau incohérent MREC08
 * MREC09 : Cohérence type pièce titre
 */
public class REC06 extends ControlUtilsPes
{
	// Identifiant du contrôle
	public static final String CTRL_ID = REC06.class.getSimpleName();
	// Le logger
	private static final Logger logger = Logger.getLogger(REC06.class);
	// Liste des anomalies
    private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
	// Referentiel des messages d'anomalie
	private MessagesProvider messageAnomalie;
	// Compteur d'anomalies
	private int compteurAnos = 0;																					
		
	// Paramètres de contrôle
	private Hashtable<String, Object> hParams;	

	// Données de contexte
	private String typeBordereauNodeId;	
	/**
	 * These node ids are either the anomaly location or nodes attached to it.
	 */
	private String natPceNodeId;	
	private String typePceNodeId;	
	private String idRoleNodeId = "";

	private String exercice;
	private String idBordereau;
	private String typeBordereau;
	private String idRole;
	private String idPce;
	private String natPce;
	/**
	 * Stays null until the first Piece starts.
	 */
	private String typePce = null;
	/**
	 * With no "nomencl" parameter this stays empty, which counts as not M21 and selects the MREC08
	 * branch.
	 */
	private String nomenclature = "";
	
	private static final String ON_RETURN_ANOMALIE            = "/PES_RecetteAller/Bordereau/Piece/";	
	private static final String CHEMIN_PIECE_ID_ROL    = "/PES_RecetteAller/Bordereau/Piece/BlocPiece/IdRol/";	

	public REC06()
	{
		super();
	}
    
    /**
     * Receive document locator.
     * @param locator : document locator
     */
	public void setDocumentLocator(Locator locator)
	{
		// Utilisation du contrôle PES => NE RIEN FAIRE DANS LA FONCTION
	}
	
	public void startDocument() throws SAXException
	{
		logger.info(CTRL_ID + " : Début du controle.");
		
		messageAnomalie = getMessagesProvider();
		// Initialisation du statut
		setStatusControle(2);

        // setParameters must be called before this point, because hParams is dereferenced with no
        // null check.
        if(hParams.get("nomencl") != null)
        {
            // The value is cast, so the parameter must be a String.
            nomenclature = (String)hParams.get("nomencl");
        }        
	}

    /**
     * Start of an element.
     */
	public void startElement(String uri, String localName, String qName, Attributes atts, String xpath) throws SAXException
    {
        // Piece
    	if (xpath.endsWith(ON_RETURN_ANOMALIE))
    	{
    		// Debut d'une piece, on vide les valeurs
    		typePce = "";
    		// Reset at each Piece so that a Piece lacking TypPce, NatPce or IdPce is not judged on
    		// the previous Piece's values.
    		natPce = "";
    		idPce = "";
    		typePceNodeId = null;
    		anos.clear();
        } 
    	
    	// Piece : identifiant de role
    	if (xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/"))
    	{
    		// Debut d'une piece, on vide les valeurs
    		idRoleNodeId = "";
    		// Empty means this Piece has no IdRol. Both checks test its length.
    		idRole = "";
        }
    	
        /**
         * Bloc Bordereau
         */
        // Exercice
        if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/"))   
        {            
            exercice = atts.getValue("V");
        }
        // Identifiant Bordereau
        else if (xpath.endsWith("/Bordereau/BlocBordereau/IdBord/"))   
        {          
            idBordereau = atts.getValue("V");                  
        }
        // Bordereau : Type de bordereau
        else if (xpath.endsWith("/Bordereau/BlocBordereau/TypBord/"))   
        {         
            typeBordereau = atts.getValue("V");    
            // Kept for the whole Bordereau. MREC09 attaches it as a node when the 01/06/01
            // combination fires.
            this.typeBordereauNodeId = atts.getValue("ano:node-id");
      
        } 
       
        /**
         * Bloc Pièce
         */
        // Bordereau/Piece/IdPce pour messages d'anomalie
        else if (xpath.endsWith("/Bordereau/Piece/BlocPiece/IdPce/"))   
        {
        	// Récupération de l'identifiant de la pièce
            idPce = atts.getValue("V");
        }        
        // Nature de pièce
        else if (xpath.endsWith("/Bordereau/Piece/BlocPiece/NatPce/"))   
        {        	
        	// Récupération de la nature de la pièce
            natPce = atts.getValue("V");
            natPceNodeId = atts.getValue("ano:node-id");
        }
        // Type de pièce
        else if (xpath.endsWith("/Bordereau/Piece/BlocPiece/TypPce/"))   
        {        	
        	// Récupération du type de la pièce
            typePce = atts.getValue("V");
            typePceNodeId = atts.getValue("ano:node-id");
        }
        // Identifiant role
        else if (xpath.endsWith(CHEMIN_PIECE_ID_ROL))
        {         
        	idRole = atts.getValue("V");
        	idRoleNodeId = atts.getValue("ano:node-id");
        }
    }	

    /**
     * End of an element.
     * @throws SAXException
     */
	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath) throws SAXException
    {		
		/*
		* Controle MREC08 : 
		* Présence d'un identifiant de rôle pour un type de pièce différent : 06 Prise en charge des recettes
		*/
		if (xpath.endsWith(ON_RETURN_ANOMALIE))                          
        {			
			// :+: Contrôle non effectif pour la nomenclature M21
			if (! ("M21".equals(nomenclature)))
			{
				// This runs at the end of the Piece, after all of BlocPiece has been read. For
				// example, IdRol with TypPce "01" raises MREC08, while IdRol with TypPce "06" does
				// not.
				if (idRole.length() > 0 && ! "06".equals(typePce))
				{
					// Rejet du controle MREC08
					Anomalie ano = ControlUtilsPes.addPesAnomalie(this, this.getDocumentModel(), messageAnomalie, 
						false,
						this.exercice,
			            this.typeBordereau, this.idBordereau, 
			            "MREC08",
			            this.typePceNodeId, /* L'emplacement où poser la présence de l'anomalie */ 
						"Piece", this.idPce);
					anos.add(ano);
				}
			}
			else 
			{
				/*
				 * Controle MREC09 : 
				 * Rapprochement du type de pièce
				 */
				
				if (idRole.length() > 0 || ("01".equals(typeBordereau) && "06".equals(natPce) && "01".equals(typePce)))
				{
					// Rejet du controle MREC09
					Anomalie ano = ControlUtilsPes.addPesAnomalie(this, this.getDocumentModel(), messageAnomalie, 
						false,
						this.exercice,
			            this.typeBordereau, this.idBordereau, 
			            "MREC09",
			            null,
						"Piece", this.idPce);
					
					// Ajouter en PJ les noeuds concernes
					if (idRole.length() > 0)
					{
						// MREC09 has no single location, so each node that triggered it is
						// attached instead. Both triggers can hold at once, which puts four nodes
						// on one anomaly.
						ano.addNode(idRoleNodeId);
					}
					if ("01".equals(typeBordereau) && "06".equals(natPce) && "01".equals(typePce))
					{
						// TypBord "01", NatPce "06" and TypPce "01" together raise MREC09 even
						// when there is no role identifier.
						ano.addNode(typeBordereauNodeId);
						ano.addNode(natPceNodeId);
						ano.addNode(typePceNodeId);						
					}
					anos.add(ano);
				}
			}
            
		}
		// Fin Pieces
		if (xpath.endsWith(ON_RETURN_ANOMALIE))                         
        {
			// Mise a jour du nombre d'anomalies
			compteurAnos += anos.size();
			
			 // Mise a jour du statut
	        if (getStatusControle() == 2)																                    
	            setStatusControle(0);
	        
            // The checks above must run before the count update so this Piece's anomalies are
            // counted. The returned list is the reused field and is cleared when the next Piece
            // starts.
            return anos;
        }
		
        // Only the end of a Piece returns anomalies.
        return null;
    }	

	public void endDocument() throws SAXException
	{		
		logger.info(CTRL_ID + " : Fin du controle. " + compteurAnos + " anomalie(s)."
                + " Statut : " + vStatuts[getStatusControle()]);
    }
    
    /**********************************************************************
     *					Methodes non utilisees
     *********************************************************************/
    public void startPrefixMapping(String prefix, String uri, String xpath) throws SAXException
    {
    }
    public void endPrefixMapping(String prefix, String xpath) throws SAXException
    {
    }
    public void characters(char[] ch, int start, int length, String xpath) throws SAXException
    {
    }
    public void ignorableWhitespace(char[] ch, int start, int length, String xpath) throws SAXException
    {
    }
    public void processingInstruction(String target, String data, String xpath) throws SAXException
    {
    }
    public void skippedEntity(String name, String xpath) throws SAXException
    {
    }
	/**
	 * Must be called before startDocument, which reads "nomencl" from this table.
	 */
	public void setParameters(Hashtable<String, Object> params) 
    {
        hParams = params;
    }

	@Override
	public String getControlId() 
	{
		return CTRL_ID;
	}
}
