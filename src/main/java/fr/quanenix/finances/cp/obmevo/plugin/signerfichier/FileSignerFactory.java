/*
 * Builds file signers from settings stored under integer keys. Callers store values with the
 * setAttribute overloads, then newFileSigner reads them back through the typed getters. Those
 * getters fall back to false, Integer.MIN_VALUE or null when a key is missing or holds another
 * type. From these values newFileSigner picks a backend, loads the matching class by name, and
 * passes on the namespace context set earlier.
 */
package fr.quanenix.finances.cp.obmevo.plugin.signerfichier;

import java.util.Hashtable;

import javax.xml.namespace.NamespaceContext;

import org.apache.log4j.Logger;

/**
 * Fabrique de signeurs de fichiers IFileSigner.
 *  
 *  <p>
 * exemple d'utilisation :
 * <br>
 * <code>
 * FileSignerFactory sf = FileSignerFactory.newInstance();
 * // play with sf...
 * sf.setAttribute( FileSignerFactory.MAX_FILE_SIZE_APACHEXMLSEC, 1000000 ) ;
 * sf.setAttribute( FileSignerFactory.USE_APACHEXMLSEC, true );
 * sf.setAttribute( FileSignerFactory.DO_POSTTRAIT, true );
 * sf.setAttribute( FileSignerFactory.ACTUAL_FILE_SIZE, actualFileSize ) ;
 * sf.setAttribute( FileSignerFactory.VALIDATE_SCHEMA_OR_DTD, true );
 * ...
 * IFileSigner f = sf.newFileSigner();
 * </code>
 * </p>
 * 
 */

public class FileSignerFactory {

	static Logger logger = Logger.getLogger(FileSignerFactory.class); 

	/**
	 * Hashtable rejects null values, so setAttribute with a null String throws
	 * NullPointerException.
	 */
	private Hashtable<Integer, Object> attributes = new Hashtable<Integer, Object>() ;

	private NamespaceContext nsCtx ;
	
	/**
	 * Attribute keys. The int overload of setAttribute autoboxes these to the same Integer keys
	 * that the getters look up.
	 */
	public static int MAX_FILE_SIZE_APACHEXMLSEC = 0 ;
	public static int ACTUAL_FILE_SIZE = 1 ;
	public static int USE_APACHEXMLSEC = 2 ;
	public static int USE_LIBXML2 = 3 ;
	public static int DO_POSTTRAIT = 4 ;
	public static int VALIDATE_SCHEMA_OR_DTD = 5 ;
	public static int EXTERNAL_DTD = 6 ;
	public static int SIGNATURE_XPATH = 7 ;
	
	protected FileSignerFactory()
	{
		
	}
	
	public static FileSignerFactory newInstance()
	{
		return new FileSignerFactory();
	}
	
	public 	void setNsCtx( NamespaceContext ctx ) 
	{
		nsCtx = ctx ;		
	}	
	

	
	/**
	 * Returns null rather than throwing when the class is missing, has no usable no-argument
	 * constructor, or is not an IFileSigner; the failure is only printed.
	 */
	protected IFileSigner getFileSignerByName( String svName ) 
	{ 
		try 
		{ 
			// Prefers the thread's context loader so classes visible only to it can be found, and
			// falls back to this factory's own loader when none is set.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if( loader == null ) 
			{ 
				loader = getClass().getClassLoader(); 
			} 
			Class scClass = Class.forName(svName, true, loader);			
			return (IFileSigner) scClass.newInstance() ;
		} 
		catch (ClassNotFoundException cnfe) 
		{ 
			cnfe.printStackTrace();
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace();
		} 
		catch (Error e) 
		{ 
			e.printStackTrace();
		} 
		return null ;
	}
	
	/**
	 * Throws when no signer could be created, so a non-null result always carries the stored
	 * namespace context.
	 */
	public IFileSigner newFileSigner() throws Exception
	{
		IFileSigner signer = null ;
		boolean useApache, useLibXml ;
		
		useApache = getAttributeAsBoolean( USE_APACHEXMLSEC ) ;
		useLibXml = getAttributeAsBoolean( USE_LIBXML2 ) ;
		boolean postTraite = 		getAttributeAsBoolean( DO_POSTTRAIT ) ;
		boolean valid = 		getAttributeAsBoolean( VALIDATE_SCHEMA_OR_DTD ) ;
		String dtd = 		getAttributeAsString( EXTERNAL_DTD ) ;
		String xpath = 		getAttributeAsString( SIGNATURE_XPATH ) ;
		int maxFileSizeApacheXmlSec =		getAttributeAsInt( MAX_FILE_SIZE_APACHEXMLSEC ) ;
		int actualFileSize =		getAttributeAsInt( ACTUAL_FILE_SIZE ) ;
		// Apache wins when both backends are requested, and is the default when neither is.
		if( useApache && useLibXml ) useLibXml = false ;
		if( !useApache && !useLibXml ) useApache = true ;
		// The size check runs only if both sizes were stored as ints. With max 1000000 and actual
		// 1500000, libxml2 is chosen, so no class is loaded and the exception below is thrown.
		if( useApache && maxFileSizeApacheXmlSec != Integer.MIN_VALUE && actualFileSize != Integer.MIN_VALUE )
		{
			if( actualFileSize > maxFileSizeApacheXmlSec )
			{
				useApache = false ;
				useLibXml = true ;
			}
		}
		if( useApache )
		{
			 signer = getFileSignerByName( "fr.quanenix.finances.cp.obmevo.plugin.signerfichier.APXSFileSigner" ) ;
		}
		if( signer == null ) throw new Exception( "Aucun signeur de fichier disponible" ) ;
		signer.setNsCtx( nsCtx );
		logger.debug( signer.getClass().getName() );
		return signer ;
	}
	

	

	/**
	 * A later call with the same key replaces the earlier value, even one of another type; storing
	 * "5" under ACTUAL_FILE_SIZE then makes getAttributeAsInt return Integer.MIN_VALUE.
	 */
	public void setAttribute( int attribute, String value ) 
	{
		attributes.put( new Integer( attribute ), value ) ;
	}

	public void setAttribute( int attribute, int value ) 
	{
		attributes.put( new Integer( attribute ), new Integer( value ) ) ;
	}

	public void setAttribute( int attribute, boolean value ) 
	{
		attributes.put( new Integer( attribute ), new Boolean( value ) ) ;
	}

	public Object getAttribute( int attribute ) 
	{
		if( attributes.containsKey( attribute ) )
		{
			return attributes.get( attribute );
		}
		return null ;
	}

	public boolean getAttributeAsBoolean( int attribute ) 
	{
		if( attributes.containsKey( attribute ) )
		{
			Object o = attributes.get( attribute );
			if( o instanceof Boolean ) return (Boolean) o ;
		}
		return false ;
	}

	/**
	 * Integer.MIN_VALUE marks "not set", so an int attribute explicitly set to that value cannot
	 * be told apart from a missing one.
	 */
	public int getAttributeAsInt( int attribute ) 
	{
		if( attributes.containsKey( attribute ) )
		{
			Object o = attributes.get( attribute );
			if( o instanceof Integer ) return (Integer) o ;
		}
		return Integer.MIN_VALUE ;
	}
	
	
	public String getAttributeAsString( int attribute ) 
	{
		if( attributes.containsKey( attribute ) )
		{
			Object o = attributes.get( attribute );
			if( o instanceof String ) return (String) o ;
		}
		return null ;
	}

	
}
