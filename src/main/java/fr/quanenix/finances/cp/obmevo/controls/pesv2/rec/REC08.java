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
 * Contrôle : Sous-niveau incohérent MREC11
 * Contrôle : Sous-niveau incohérent MREC12
 * 
 * Pour les nomenclatures M21 et M22, les balises DebFact et FinFact
 * doivent figurer ensemble.
 */
public class REC08 extends ControlUtilsPes
{
	// Identifiant du contrôle
	public static final String CTRL_ID = REC08.class.getSimpleName();
	// Le logger
	private static final Logger logger = Logger.getLogger(REC08.class);
	// Liste des anomalies
    private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
	// Referentiel des messages d'anomalie
	private MessagesProvider messageAnomalie;
	// Compteur d'anomalies
	private int compteurAnos = 0;																					

	// Paramètres de contrôle
	private Hashtable<String, Object> hParams;
	
	// Données de contexte
	private String idPiece;
	/**
	 * Node id of the current Piece. It marks where a missing DebFact or FinFact should be.
	 */
	private String pieceNodeId = "";
	
	
	private String exercice;
	private String idBordereau;
	private String typeBordereau;
	private String debFact; 
	private String finFact;
	private String debFactNodeId; 
	private String finFactNodeId = null;
	/**
	 * With no "nomencl" parameter this stays empty, so both checks are skipped.
	 */
	private String nomenclature = "";
	
	private static final String ON_RETURN_ANOMALIE            = "/PES_RecetteAller/Bordereau/Piece/";	
	private static final String CHEMIN_PIECE_DEB_FACT    = "/PES_RecetteAller/Bordereau/Piece/BlocPiece/DebFact/";	
	private static final String CHEMIN_PIECE_FIN_FACT = "/PES_RecetteAller/Bordereau/Piece/BlocPiece/FinFact/";	

	public REC08()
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
    		// Debut d'une piece, on vide les valeurs
    		anos.clear();	
    		// Empty means absent. An empty V attribute is treated the same as a missing tag.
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
       
		// Ajout du node-id courant de la pièce
		else if (xpath.endsWith(ON_RETURN_ANOMALIE))
		{         
			// Reached for the Piece element itself, since it matches none of the Bordereau
			// branches. The reset block above is a separate if and does not stop this chain.
			pieceNodeId = atts.getValue("ano:node-id");
		}          
        /**
         * Bloc Pièce
         */
        // Bordereau/Piece/IdPce pour messages d'anomalie
        else if (xpath.endsWith("/Bordereau/Piece/BlocPiece/IdPce/"))   
        {            
            // Stored as idPiece, the identifier used in both anomaly messages.
            idPiece = atts.getValue("V");
        }
        // Période de validité
        else if (xpath.endsWith(CHEMIN_PIECE_DEB_FACT))
        {         
        	debFact = atts.getValue("V");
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
		* Controle : 
		* Debut ou fin de période absent dans la piece
		* Si les deux balises sont presentes ou absentes, aucune anomalie
		*/

		if (xpath.endsWith(ON_RETURN_ANOMALIE))                          
		{			
			// :+: Contrôle effectif uniquement pour les nomenclatures M21 et M22
			if (("M21".equals(nomenclature) || "M22".equals(nomenclature)))
			{
				// 1er cas ou debFact est present et finFact est absent
				// --> On rejete MREC11
				if (debFact.length() > 0 && finFact.length() == 0)
				{
					// DebFact is present without FinFact. The debFact test below is therefore
					// always true, so the nodes are debFactNodeId plus the Piece node tagged
					// "FinFact".
					Anomalie ano = ControlUtilsPes.addPesAnomalie(this, this.getDocumentModel(), messageAnomalie, 
							false, this.exercice, this.typeBordereau, this.idBordereau, "MREC11", null, "Piece", this.idPiece);
						
					// Ajouter les noeuds concernes en PJ.
					// Si la balise n'est pas present on associe la balise DebFact ou FinFact a la piece
					if (debFact.length() > 0)
						ano.addNode(debFactNodeId);
					else
						ano.addNode(pieceNodeId, "DebFact");
					
					// Pairing pieceNodeId with "FinFact" names the missing child under the Piece,
					// so the anomaly points where FinFact should be.
					if (finFact.length() > 0)
						ano.addNode(finFactNodeId);
					else
						ano.addNode(pieceNodeId, "FinFact");

					// Alimentation de la liste
					anos.add(ano);
				}
				// 2e  cas ou debFact est absent et finFact est present
				// --> On rejete MREC12
				else if (debFact.length() == 0 && finFact.length() > 0)
				{
					// FinFact is present without DebFact. The nodes are the Piece node tagged
					// "DebFact" plus finFactNodeId.
					Anomalie ano = ControlUtilsPes.addPesAnomalie(this, this.getDocumentModel(), messageAnomalie, 
							false, this.exercice, this.typeBordereau, this.idBordereau, "MREC12", null, "Piece", this.idPiece);
						
					// Ajouter les noeuds concernes en PJ
					// Si la balise n'est pas present on associe la balise DebFact ou FinFact a la piece					
					if (debFact.length() > 0)
						ano.addNode(debFactNodeId);
					else
						ano.addNode(pieceNodeId, "DebFact");
					
					if (finFact.length() > 0)
						ano.addNode(finFactNodeId);
					else
						ano.addNode(pieceNodeId, "FinFact");

					// Alimentation de la liste
					anos.add(ano);
				}
				// Autres cas : les deux elements sont presents ou absents --> on fait rien
			}			
			// Si la nomenclature est differente de M21 et M22 on ignore le controle
		}

		// Fin Pieces
		if (xpath.endsWith(ON_RETURN_ANOMALIE))                         
        {
			// Mise a jour du nombre d'anomalies
			compteurAnos += anos.size();
			
			 // Mise a jour du statut
	        if (getStatusControle() == 2)																                    
	            setStatusControle(0);
	        
            // The count is updated after the checks. The returned list is the reused field and is
            // cleared when the next Piece starts.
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
