/*
 * Holds the settings and step-by-step outcome of one XML signing run: input and output files,
 * keystore location and passwords, alias, algorithm, namespace context and XPath filter lists.
 * Each signing step has its own bit in status, and the protected setters are the only shown way to
 * set or clear those bits. The public readers, getStatusAsString and getStatusAsSeverity all read
 * that same bitmask, so their answers only mean something after the steps have recorded their
 * outcome. getKeystoreType works out the keystore format from the keystore file's extension.
 */
package fr.quanenix.finances.cp.obmevo.plugin.signerfichier;

import java.io.File;
import java.util.Vector;

import javax.xml.namespace.NamespaceContext;

/**
 * Cette classe abstrait un signeur de fichier, c'est à dire qui insert une balise  
 * 
 * <D*signature>
 * 
 * Ceci est valable que pour les fichiers XML bien sûr...
 * 
 */

public abstract class FileSigner implements IFileSigner {

	/**
	 * Files for the document to sign and the signed result; getStatusAsString uses outputFile's
	 * name only after the sign step succeeded.
	 */
	protected File inputFile;
	protected File outputFile;

	protected File keystoreFile;
	protected String keystorePassword;
	protected String alias;
	protected String aliasPassword;
	/**
	 * Rewritten by getKeystoreType whenever keystoreFile is set, so a value stored here directly
	 * is only returned while keystoreFile is null.
	 */
	protected String keystoreType;
	protected String algorithm;
	
	/**
	 * The factory sets this on every signer it returns, just after creating it.
	 */
	protected NamespaceContext nsCtx ;
	
	public void setNsCtx( NamespaceContext ctx ) 
	{
		nsCtx = ctx ;		
	}
	
	/**
	 * XPath expressions kept in insertion order; duplicates are kept too.
	 */
	protected Vector<String> subtractFilters = new Vector<String>() ;
	protected Vector<String> intersectFilters = new Vector<String>() ;
	
	/**
	 * Severity codes returned by getStatusAsSeverity, from best to worst.
	 */
	public static final int SIGN_GOOD = 0 ;
	public static final int SIGN_BAD = 1 ;
	public static final int SIGN_VERYBAD = 2 ;
	
	// combinaison des bits PARSEOK, LOADKSOK, LOADPKOK, ALGOIDOK, SIGNOK et WRITEOK
	protected int status = 0 ;
	
	
	/**
	 * Each flag is a distinct power of two, so they combine freely: status 3 means parsing and
	 * keystore loading both succeeded.
	 */
	public static final int PARSEOK = 1 ;
	public static final int LOADKSOK = 2 ;
	public static final int LOADPKOK = 4 ;
	public static final int ALGOIDOK = 8 ;
	public static final int SIGNOK = 16 ;
	public static final int WRITEOK = 32 ;
	
	public boolean parseOK()
	{
		return (status & PARSEOK) != 0 ;
	}
	
	public boolean loadKsOK()
	{
		return (status & LOADKSOK) != 0 ;
	}
	
	public boolean loadPkOK()
	{
		return (status & LOADPKOK) != 0 ;
	}
	
	public boolean algoIdOK()
	{
		return (status & ALGOIDOK) != 0 ;
	}
	
	public boolean signOK()
	{
		return (status & SIGNOK) != 0 ;
	}
	
	public boolean writeOK()
	{
		return (status & WRITEOK) != 0 ;
	}
	
	
	/**
	 * Sets or clears only this flag and leaves the other five bits as they are; the other set
	 * methods below work the same way.
	 */
	protected void setParseOK(boolean b) 
	{
		if( b )
			status |= PARSEOK ;
		else
			status &= ~PARSEOK ;
	}
	
	protected void setLoadKsOK(boolean b) 
	{
		if( b )
			status |= LOADKSOK ;
		else
			status &= ~LOADKSOK ;
	}
	
	protected void setLoadPkOK(boolean b) 
	{
		if( b )
			status |= LOADPKOK ;
		else
			status &= ~LOADPKOK ;
	}
	
	protected void setAlgoIdOK(boolean b) 
	{
		if( b )
			status |= ALGOIDOK ;
		else
			status &= ~ALGOIDOK ;
	}
	
	protected void setSignOK(boolean b) 
	{
		if( b )
			status |= SIGNOK ;
		else
			status &= ~SIGNOK ;
	}
	
	protected void setWriteOK(boolean b) 
	{
		if( b )
			status |= WRITEOK ;
		else
			status &= ~WRITEOK  ;
	}
	
	
	public File getInputFile() {
		return inputFile;
	}

	public void setInputFile(File inputFile) 
	{
		this.inputFile = inputFile;
	}

	public File getOutputFile() {
		return outputFile;
	}

	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}

	public File getKeystoreFile() {
		return keystoreFile;
	}

	public void setKeystoreFile(File keystoreFile) {
		this.keystoreFile = keystoreFile;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}


	/**
	 * Default returns the alias unchanged; getIssuedFor does the same.
	 */
	public String getDetails(String rawalias)
	{
		return rawalias ;
	}

	public String getIssuedFor(String rawalias)
	{
		return rawalias ;
	}

	
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAliasPassword() {
		return aliasPassword;
	}

	public void setAliasPassword(String aliasPassword) {
		this.aliasPassword = aliasPassword;
	}

	protected void setAlgorithm( String algorithm ) 
	{
		this.algorithm = algorithm ;
	}

	protected String getAlgorithm() 
	{
		return algorithm ;
	}

	/**
	 * Matching ignores case; null, an unknown suffix and "p12"/"pfx" all give PKCS12, so "JCE"
	 * gives JCEKS and "pem" gives PKCS12.
	 */
	protected static String kstypeFromSuffix( String suffix )
	{
		if( suffix == null )
		{
			return "PKCS12" ;
		} 
		else
		{
			if( suffix.equalsIgnoreCase("jks") || suffix.equalsIgnoreCase("ks") ) return "JKS" ;
			else if( suffix.equalsIgnoreCase( "jce") ) return "JCEKS" ;
			else if( suffix.equalsIgnoreCase("p12") || suffix.equalsIgnoreCase("pfx") ) return "PKCS12" ;
		} 
		return "PKCS12" ;
	}
	
	public String getKeystoreType() 
	{
		if( keystoreFile != null )
		{
			// With no dot, lastIndexOf gives -1 and substring(0) is the whole name, so "mykeys"
			// maps to PKCS12 while "certs.JKS" maps to JKS.
			int n = keystoreFile.getName().lastIndexOf('.');
			String extension = keystoreFile.getName().substring(n+1);
			keystoreType = kstypeFromSuffix( extension );
		}
		return keystoreType;
	}

	public void addSubtractFilter(String xpath) 
	{
		subtractFilters.add( xpath );	
	}

	public void addIntersectFilter(String xpath) 
	{
		intersectFilters.add( xpath );	
	}
	
	public void dispose()
	{
		
	}

	
	/**
	 * A parse failure hides every later step. Otherwise the message goes into detail only when the
	 * keystore loaded, and it reports the sign and write steps even when the alias failed to load.
	 */
	public String getStatusAsString() 
	{
		StringBuffer sb = new StringBuffer() ;
		if( !parseOK() ) { sb.append( "Le fichier n'est pas un fichier XML correct \n" );  }
		else if( loadKsOK() )
		{
			sb.append( "Le magasin de clés est correctement chargé\n" );
			if( loadPkOK() )
			{				
				sb.append( "La cle d'alias " + getAlias() + " est correctement chargée\n" );
				if( algoIdOK() ) sb.append( "Algorithme de signature reconnu : " + getAlgorithm() + "\n" );
				else sb.append( "Algorithme de signature INCONNU ou non supporté : " + getAlgorithm() + "\n" );
			}
			else
			{
				sb.append( "La cle d'alias " + getAlias() + " N'A PAS PU ETRE CHARGEE\n" );	
			}
			if( signOK() )
			{				
				sb.append( "La signatures a réussi!\n" );
				if( writeOK() )
				{
					sb.append( "L'écriture du fichier de sortie " + getOutputFile().getName() + " a réussi!\n" );
				}
				else
				{
					sb.append( "L'écriture du fichier de sortie " + getOutputFile().getName() + " a ECHOUE\n" );
				}
			}
			else
			{
				sb.append( "La  signature a ECHOUE\n ");
			}
		}
		else 
		{
			sb.append( "Impossible de charger magasin de cles " + getKeystoreFile().getName() + " \n" );
		}
		return sb.toString() ;
	}
	
	/**
	 * Parse failure or a loaded keystore followed by a failed sign or write gives VERYBAD; a
	 * keystore that did not load gives only BAD. The alias and algorithm flags are never
	 * consulted.
	 */
	public int getStatusAsSeverity()
	{
		if( !parseOK() ) return SIGN_VERYBAD ;
		else if( loadKsOK() )
		{
			if( !signOK() ) return SIGN_VERYBAD ;
			else if( !writeOK() ) return SIGN_VERYBAD ;
			else return 	SIGN_GOOD ;
		}
		else return SIGN_BAD ;
	}
	

}
