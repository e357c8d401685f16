package fr.quanenix.finances.cp.obmevo.plugin.signerfichier;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;

import javax.xml.namespace.NamespaceContext;

/**
 * Les classes qui dérivent de cette classe signent un fichier
 * <fichier>
 * 		toto
 * 		<DocumentSignership>
 * 			certif numérique
 * 		</DocumentSignership>
 * </fichier>
 * 
 * 
 */


public interface IFileSigner extends IKeystoreValider {
	
	
	/**
	 * The factory passes its namespace context here right after creating the signer.
	 */
	public 	void 		setNsCtx( NamespaceContext ctx ) ;

	public File 		getInputFile();

	public void 		setInputFile(File f);

	
	public File 		getOutputFile();

	public void setOutputFile(File f);

	public File getKeystoreFile();

	public void setKeystoreFile(File f);

	/**
	 * In FileSigner this is derived from the keystore file's extension.
	 */
	public String getKeystoreType() ;
	
	public void loadInputFile() throws Exception;
	
	/**
	 * retourne les alias trouvés dans le keystor
	 * @return
	 * @throws Exception
	 */
	public Enumeration<String> getAliases() throws Exception;
	
	public String getAlias() ;
	
	/**
	 * FileSigner's default returns rawalias unchanged.
	 */
	public String getIssuedFor( String rawalias ) ;
	
	/**
	 * retourne les details du certificat :
	 * par exemple :
	 * 
	 * L=LYON, OU=TOTO, C=FR
	 * 
	 * @param rawalias
	 * @return
	 */
	public String getDetails( String rawalias ) ;
	
	/**
	 * retourne le nombonhomme du certificat
	 * 
	 * @param rawalias
	 * @return
	 */
	public String getNomBonhomme( String rawalias ) ;
	
	
	/**
	 * retourne l'emetteur du certificat
	 *  
	 * @param rawalias
	 * @return
	 */
	public String getEmetteur( String rawalias ) ;
	
	
	
	/**
	 * retourne la date de debut de validité du certificat 
	 *  
	 * @param rawalias
	 * @return
	 */
	public Date getDebutValidite( String rawalias ) ;
	/**
	 * retourne la date de fin de validité du certificat 
	 *  
	 * @param rawalias
	 * @return
	 */
	public Date getFinValidite( String rawalias ) ;
		
	/**
	 * paramètre du select des sources XML
	 * 
	 * @param xpath
	 */
	public void addSubtractFilter( String xpath ) ;
	/**
	 * paramètre du select des sources XML
	 * 
	 * @param xpath
	 */
	public void addIntersectFilter( String xpath ) ;
	
	/**
	 * Per-step outcomes are read back through parseOK, algoIdOK, signOK and writeOK, and
	 * summarised by getStatusAsSeverity.
	 */
	public void sign() throws Exception ;
	
	/**
	 * Retourne l'état de la signature sous la forme d'une chaine de caractères 
	 * @return
	 */
	public String getStatusAsString() ;
	
	/**
	 * Retourne l'état de la signature codé sous la forme d'un entier
	 * @return :  SIGN_GOOD, SIGN_BAD, SIGN_VERYBAD ;
	 */
	public int getStatusAsSeverity() ; 
	
	/**
	 * résultat du parsing du IN XML
	 * @return
	 */
	public boolean parseOK() ; // le fichier n'est pas un XML
	/**
	 * résultat de l'initialisation de l'algo de signature
	 * @return
	 */
	public boolean algoIdOK() ; // l'algorithme de signature n'a pas pu être déterminé
	
	/**
	 * résultat de la signature du XML		
	 * @return
	 */
	public boolean signOK() ; // la signature n'a pas réussi
	
	/**
	 * résultat de l'écriture du XML	
	 * @return
	 */
	public boolean writeOK() ; // l'écriture du fichier signé n'a pas réussi 	
	
	/**
	 * FileSigner's default does nothing.
	 */
	public void dispose() ;
}
