package fr.quanenix.finances.cp.obmevo.plugin.signerfichier;

/**
 * Outcomes of loadKeystore and loadAlias are read through loadKsOK and loadPkOK, not return
 * values.
 */
public interface IKeystoreValider 
{    
    public void setKeystorePassword( String p ) ;

    public String getKeystorePassword( ) ;

    public void loadKeystore() throws Exception ;
    
    
    public void setAlias( String alias ) ;   
    
    public void setAliasPassword( String aliasPassword ) ;
    
    /**
     * Returns nothing; check loadPkOK afterwards.
     */
    public void loadAlias() ;
    
	/**
	 * résultat du chargement du magasin de clés
	 * @return
	 */
	public boolean loadKsOK() ;

	/**
	 * résultat du chargement de la clé privée
	 * @return
	 */
	public boolean loadPkOK() ;
	
	/**
	 * résultat de l'initialisation de l'algo de signature
	 * @return
	 */
	public boolean algoIdOK() ; // l'algorithme de signature n'a pas pu être déterminé

}
