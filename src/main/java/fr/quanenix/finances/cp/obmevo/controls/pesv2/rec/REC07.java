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
 * Contrôle : Sous-niveau incohérent MREC10
 * 
 * Les balises DebFact et FinFact sont interdites hors nomenclatures M21 et M22.
 */
public class REC07 extends ControlUtilsPes
{
	// Identifiant du contrôle
	public static final String CTRL_ID = REC07.class.getSimpleName();
	// Le logger
	private static final Logger logger = Logger.getLogger(REC07.class);
	// Liste des anomalies
    private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
	// Referentiel des messages d'anomalie
	private MessagesProvider messageAnomalie;
	// Compteur d'anomalies
	private int compteurAnos = 0;																					

	// Paramètres de contrôle
	private Hashtable<String, Object> hParams;

	// Données de contexte
	private String exercice;
	private String idBordereau;
	private String typeBordereau;
	private String debFact; 
	private String finFact;
	private String debFactNodeId; 
	private String finFactNodeId = null;
	private String idPce = null;
	/**
	 * With no "nomencl" parameter this stays empty, so the control applies.
	 */
	private String nomenclature = "";
	
	private static final String ON_RETURN_ANOMALIE            = "/PES_RecetteAller/Bordereau/Piece/";	
	private static final String CHEMIN_PIECE_DEB_FACT    = "/PES_RecetteAller/Bordereau/Piece/BlocPiece/DebFact/";	
	private static final String CHEMIN_PIECE_FIN_FACT = "/PES_RecetteAller/Bordereau/Piece/BlocPiece/FinFact/";	

	public REC07()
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
		
		// setParameters must run first, because hParams is dereferenced with no null check and the
		// value is cast to String.
		if(hParams.get("nomencl") != null)
        {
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
    		// Debut d'une pièce, on vide les valeurs
    		anos.clear();
    		// Empty means the tag is absent from this Piece. Resetting here keeps tags from a
    		// previous Piece from raising MREC10 again.
    		finFact = "";
    		debFact = "";
    		finFactNodeId = "";
    		debFactNodeId = "";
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
        } 
       
        /**
         * Bloc Pièce
         */
        // Bordereau/Piece/IdPce pour messages d'anomalie
        else if (xpath.endsWith("/Bordereau/Piece/BlocPiece/IdPce/"))   
        {            
            idPce = atts.getValue("V");
        }
        // Période de validité
        else if (xpath.endsWith(CHEMIN_PIECE_DEB_FACT))
        {         
        	debFact = atts.getValue("V");
        	// This node id is attached to the anomaly as a node and is not used as its location.
        	debFactNodeId = atts.getValue("ano:node-id");
        }
        // Période de validité
        else if (xpath.endsWith(CHEMIN_PIECE_FIN_FACT))
        {         
        	finFact = atts.getValue("V");  
        	finFactNodeId = atts.getValue("ano:node-id");
        }        
    }
    	
    /**
     * End of an element.
     * @throws SAXException
     */
	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath) throws SAXException
    {
		/*
		* Controle MREC10 : 
		* Presence d'une balise DebFact ou FinFact dans la piece
		*/
		if (xpath.endsWith(ON_RETURN_ANOMALIE))                          
        {			
			// :+: Contrôle non effectif pour les nomenclatures des M21; M22 
			if (! ("M21".equals(nomenclature) || "M22".equals(nomenclature)))
			{
				// Si l'une des balises est presente, on rejette l'anomalie
				if (debFact.length() > 0 || finFact.length() > 0)
				{		
					// The location is null, and the offending tags are attached as nodes below. A
					// Piece gets at most one anomaly, whether one or both tags are present.
					Anomalie ano = ControlUtilsPes.addPesAnomalie(this, this.getDocumentModel(), messageAnomalie, 
						false, this.exercice, this.typeBordereau, this.idBordereau, "MREC10", null, "Piece", this.idPce);
					
					// Ajouter les noeuds concernes en PJ
					if (debFact.length() > 0)
					{
						// For example, DebFact alone gives one node, and DebFact with FinFact
						// gives two nodes on the same anomaly.
						ano.addNode(debFactNodeId);
					}
					
					if (finFact.length() > 0)
					{
						ano.addNode(finFactNodeId);
					}
					
					// Alimentation de la liste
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
	        
            // Returns the reused field, which is cleared when the next Piece starts, so the caller
            // must use it before then.
            return anos;
        }
		
        // Elements other than Piece return null.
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
	public void setParameters(Hashtable<String, Object> params) 
    {
        // Kept for startDocument, which reads "nomencl" from it.
        hParams = params;
    }

	@Override
	public String getControlId() 
	{
		return CTRL_ID;
	}
}
