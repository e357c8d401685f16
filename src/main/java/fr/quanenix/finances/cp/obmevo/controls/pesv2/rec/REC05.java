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
 * Contrôle : Sous-niveau incohérent MREC06
 * Contrôle : Sous-niveau incohérent MREC07
 */
public class REC05 extends ControlUtilsPes
{
	// Identifiant du contrôle
	public static final String CTRL_ID = REC05.class.getSimpleName();
	// Le logger
	private static final Logger logger = Logger.getLogger(REC05.class);
	// Liste des anomalies
    private final ArrayList<ControlReturn> anos = new ArrayList<ControlReturn>();
	// Referentiel des messages d'anomalie
	private MessagesProvider messageAnomalie;
	// Compteur d'anomalies
	private int compteurAnos = 0;																					

	// Données de contexte
	private String natPceNodeId = "";
	private String exercice;
	private String idBordereau;
	private String typeBordereau;
	private String idActif;
	private String idEmpruntOrdo;
	private String idPce;	
	/**
	 * Stays null until the first Piece starts. Each Piece then resets it to "" before NatPce is
	 * read.
	 */
	private String natPce = null;
	
	/**
	 * These paths end with a slash and are matched by suffix, so any new path needs the same
	 * trailing slash to match.
	 */
	private static final String ON_RETURN_ANOMALIE            = "/PES_RecetteAller/Bordereau/Piece/";	
	private static final String CHEMIN_LIGNE_PIECE_ID_ACTIF    = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/LiensIdent/IdActif/";	
	private static final String CHEMIN_LIGNE_PIECE_ID_EMPRUNT_ORDO = "/PES_RecetteAller/Bordereau/Piece/LigneDePiece/BlocLignePiece/LiensIdent/IdEmpruntOrdo/";

	public REC05()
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
	
	/**
	 * Status 2 is set before any Piece is seen. endElement switches it to 0 only from that value.
	 */
	public void startDocument() throws SAXException
	{
		logger.info(CTRL_ID + " : Début du controle.");
		
		messageAnomalie = getMessagesProvider();
		
		// Initialisation du statut
		setStatusControle(2);															                    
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
    		natPce = "";
    		// The same list object is returned at the end of each Piece, so clearing it here
    		// empties what the caller got for the previous Piece. The caller must use those
    		// results before the next Piece starts.
    		anos.clear();
        } 
    	
    	// LignePiece
    	else if (xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/LigneDePiece/"))
    	{
    		// Debut d'une ligne de piece, on vide les valeurs
    		idEmpruntOrdo = "";
    		// Reset for each line so an IdActif or IdEmpruntOrdo from an earlier line is not
    		// checked again. An empty string means the tag is absent from this line.
    		idActif = "";
        }
    	
        /**
         * Bloc Bordereau
         */
        // Exercice
        if (xpath.endsWith("/Bordereau/BlocBordereau/Exer/"))   
        {            
            // Bordereau values are never reset per Piece. They label every anomaly raised inside
            // that Bordereau.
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
         // Nature de piece
        else if (xpath.endsWith("/Bordereau/Piece/BlocPiece/NatPce/"))   
        {            
            natPce = atts.getValue("V");
            // This node id is the location of both MREC06 and MREC07, so the anomaly points at
            // NatPce and not at the offending line.
            natPceNodeId = atts.getValue("ano:node-id");
        }

        /**
         * Lignes de piece
         */
        else if (xpath.endsWith(CHEMIN_LIGNE_PIECE_ID_ACTIF))
        {
        	idActif = atts.getValue("V");     
        }
        else if (xpath.endsWith(CHEMIN_LIGNE_PIECE_ID_EMPRUNT_ORDO))
        {
        	idEmpruntOrdo = atts.getValue("V");     
        }
    }	

    /**
     * End of an element.
     * @throws SAXException
     */
	public ArrayList<ControlReturn> endElement(String uri, String localName, String qName, String xpath) throws SAXException
    {
		/*
		* Controle MREC06 : 
		* Presence d'un identifiant de convention dans la ligne de piece et nature de piece incoherente
		*/
		if (xpath.endsWith("/PES_RecetteAller/Bordereau/Piece/LigneDePiece/"))                          
        {
			// Si Identifiant de convention trouvé et que nature piece interdit un identifiant de convention
			if (idActif.length() > 0 && ! "02".equals(natPce) && ! "03".equals(natPce) && ! "18".equals(natPce))
			{
				// Rejet du controle MREC06
				Anomalie ano = ControlUtilsPes.addPesAnomalie(this, this.getDocumentModel(), messageAnomalie, 
					false,
					this.exercice,
		            this.typeBordereau, this.idBordereau, 
		            "MREC06",
		            natPceNodeId, 
					"Piece", this.idPce);
				// The check runs once per LigneDePiece, so one Piece can collect several MREC06
				// anomalies, one for each line holding an IdActif. Only natures 02, 03 and 18 may
				// carry it.
				anos.add(ano);
			}
			
			/*
			* Controle MREC07 : 
			* Presence d'un identifiant d'emprunt ordonnateur dans la ligne de piece et nature de piece incoherente
			*/
			if (idEmpruntOrdo.length() > 0 && ! "04".equals(natPce))
			{
				// Rejet du controle MREC07
				Anomalie ano = ControlUtilsPes.addPesAnomalie(this, this.getDocumentModel(), messageAnomalie, 
					false,
					this.exercice,
		            this.typeBordereau, this.idBordereau, 
		            "MREC07",
		            natPceNodeId, 
					"Piece", this.idPce);
				// This check is independent of MREC06. For example, one line holding both
				// identifiers under nature "01" gives two anomalies. Only nature "04" may carry
				// IdEmpruntOrdo.
				anos.add(ano);
			}
		}
		// Fin Pieces
		else if (xpath.endsWith(ON_RETURN_ANOMALIE))                         
        {
			// Mise a jour du nombre d'anomalies
			compteurAnos += anos.size();
			
			 // Mise a jour du statut
	        if (getStatusControle() == 2)																                    
	            setStatusControle(0);
	        
            // The status drops from 2 to 0 when the first Piece completes. A document with no
            // Piece ends with status 2.
            return anos;
        }
		
        // Only the end of a Piece hands anomalies back. Every other element returns null.
        return null;
    }
	

	public void endDocument() throws SAXException
	{		
		// The status value indexes vStatuts. Here it is only ever 2 or 0.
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
	 * Parameters are ignored because neither check depends on the nomenclature.
	 */
	public void setParameters(Hashtable<String, Object> params) 
    {
    }

	@Override
	public String getControlId() 
	{
		return CTRL_ID;
	}
}
