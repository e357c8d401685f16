package fr.quanenix.finances.helios.axis.api;

import fr.quanenix.finances.helios.axis.api.conf.DefaultProps;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/** 
 * Permet de charger des fichiers de proprietes pour recuperer des strings
 * La classe est surchargee pour n'avoir qu'une seul jeu de propriete (singleton)
 * If file is null, the system key axis.conf is used
 **/
public class Configuration {

	/** Name of the axis properties file */
	public static final String PROPERTY_FILE = "axis.conf";
	
	protected Configuration() {}   
	
	// Instance unique
	private static Properties properties = null; // chargees au premier acces (checkInitialized)
	private static Set<String> strictEnumKeys = null;
	// No reload for enum class
	private static Set<Class<? extends Enum>> initializedProps = new HashSet<>();
	
	private static InputStream getStreamFromClasspath(String resource) {
		
		return Configuration.class.getClassLoader().getResourceAsStream(resource);
	}
	
	private static InputStream getStreamFromFilename(String file) {
		
		File f = new File(file);
		if (!f.exists() || !f.canRead()) return null;
		try {
			return new FileInputStream(f);
		} catch(Exception ex) {
			return null;
		}
	}
	
	private static boolean loadInputStream(InputStream is) {
		
		if (is != null) {
			try {
				properties.load(is);
				return true;
			} catch (Exception e) {
				(new RuntimeException("Unable to load properties from stream ["+is+"]", e)).printStackTrace();
				return false;
			} finally {
				try {
					is.close();
				} catch (Exception ex) {
					// ignore
				}
			}
		}
		return false;
	}
	
	/** 
	 * Initialisation des prop non enum, chargement du fichier en memoire.
	 * If file is null, the system key axis.conf is used
	 * RAZ des prop enum, chargement aussi car peut etre appele en debut d'appli
	 */
	public static synchronized void initialize(String filename) { // synchronized : fix double initialisation
		
		if (properties == null) {
			initializedProps.clear();
			properties = new Properties(); // raz pour ne pas charger les prop par defaut
		}
		
		if (filename == null){
			filename = System.getProperty(PROPERTY_FILE);
			if (filename!=null) {
				File f = new File(filename);
				if (!f.exists() || !f.canRead()) throw new RuntimeException(filename + " does not exists or cannot be read");
			}
		}
		if(filename != null) {
			boolean loaded = false;
			
			// Chargement du fichier depuis le classpath
			loaded = loadInputStream(getStreamFromClasspath(filename)) || loaded;
			// Chargement du fichier externe
			loaded = loadInputStream(getStreamFromFilename(filename)) || loaded;
			
			if (!loaded) throw new RuntimeException("Unable to find ["+filename+"] in classpath or system");
		}
	}	
	
	/** 
	 * Verrouiller/restreindre les clefs disponibles a un ensemble de proprietes, 
	 * en vue de pouvoir verifier ensuite quelles conf proviennent d'un fichier mais ne fait pas partie des enums.
	 * Affecte toutes les prop chargees dans la VM
	 */
	public static synchronized Set<String> restrictKnownEnumKeys(Class<?>[] enumClasses) {
		
		// Construction de la liste des clefs valides
		Set<String> enumKeys = new HashSet<>();
		for (Class<? extends Enum<?>> ce : (Class[]) enumClasses) {
			// Ajout des valeurs par defaut
			checkInitialized(ce);
			// Puis on retient les key valides au runtime
			for (Enum<?> e : ce.getEnumConstants()) {
				enumKeys.add(e.name());
			}
		}
		
		// Construction de la liste des clefs orphelines/deprecied du fichier de conf
		Set<String> deprecatedKeys = new HashSet<>(properties.stringPropertyNames());
		deprecatedKeys.removeAll(enumKeys);
		
		strictEnumKeys = enumKeys;
		return deprecatedKeys;
	}
	
	/** 
	 * Initialise une prop enumeree definie par une serie de prop et leurs valeurs par defaut divers
	 * Si une prop enum n'est pas trouve en memoire, i.e par un apport externe (var env, ou axis.conf)
	 * Elle doit etre definie dans la classe appelante pour settee sa propre valeur par defaut
	 */
	private static synchronized void initializeEnum(Class<? extends Enum> propClass) {
		
		if (!initializedProps.contains(propClass)){
			
			if (propClass!=null && DefaultProps.class.isAssignableFrom(propClass)){
				for (Enum e: propClass.getEnumConstants()){
					// Si la prop n'est pas dans axis.conf, est-ce qu'elle a une valeur par defaut ?
					if (!properties.contains(e.name())){
						String v = ((DefaultProps)e).getDefaultValue();
						// Le fichier axis.conf ne doit pas etre override par une valeur par defaut.
						if (v!=null && properties.getProperty(e.name())==null){
							properties.setProperty(e.name(), v);
						}
					}
				}
			}
			
			initializedProps.add(propClass); // Pour ne pas reloader
		}
	}
	
	/** 
	 * Verifie que les props sont correctement chargees, puis
	 * initialise les prop enum quand necessaire qui sont verouillees dans le set.
	 */
	private static void checkInitialized(Class<? extends Enum> propClass) {
		
		if (properties==null) initialize(null);
		if (!initializedProps.contains(propClass)) initializeEnum(propClass);
	}
	
	/** 
	 * Recuperer une info en memoire depuis une prop Enum/Initialise les prop 
	 * Renvoi null si prop non definie
	 **/
	public static String get(Enum<?> key){
		return get(key.name(), null, key.getClass());
	}

	/** Recuperer une info en memoire depuis une prop Enum/Initialise les prop **/
	public static String get(Enum<?> key, String defaultValue){
		return get(key.name(), defaultValue, key.getClass());
	}
	
	/** 
	 * Recuperer une info en memoire depuis une prop String.
	 * Si le fichier axis.conf ou autre contient une co qui n'est plus valide,
	 * Une exception est levee car en conf non declare dans une enum
	 **/
	public static String get(String key){
		return get(key, null, null);
	}

	/** 
	 * Recuperer une info en memoire depuis une prop String.
	 * Si le fichier axis.conf ou autre contient une co qui n'est plus valide,
	 * Une exception est levee car en conf non declare dans une enum
	 **/
	public static String get(String key, String defaultValue){
		return get(key, defaultValue, null);
	}
	
	/** Retrieve a conf info in memory. Set properly given initializeClass as enum, to load default props **/
	private static String get(String key, String defaultValue, Class<? extends Enum> initializeClass){
		
		checkInitialized(initializeClass);
		// Restriction des prop
		if (strictEnumKeys!=null && !strictEnumKeys.contains(key)) throw new RuntimeException("Unknown configuration key ["+key+"]");
		return properties.getProperty(key, defaultValue);
	}
	
	/** 
	* Positionner une info en memoire par une prop String.
	* Si le fichier axis.conf ou autre contient une co qui n'est plus valide,
	* Une exception est levee car en conf non declare dans une enum
	**/
	public static void set(String key, String value){
		set(key, value, null);
	}
		
	/** Positionner une info en memoire depuis une prop Enum/Initialise les prop **/
	public static void set(Enum<?> key, String value){
		set(key.name(), value, key.getClass());
	}
	/** Positionner une info en memoire. Set properly given initializeClass as enum, to load default props **/
	private static void set(String key, String value, Class<? extends Enum> initializeClass){
		
		checkInitialized(initializeClass);
		// Restriction des prop
		if (strictEnumKeys!=null && !strictEnumKeys.contains(key)) throw new RuntimeException("Unknown configuration key ["+key+"]");
		properties.setProperty(key, value);
	}
	
}
