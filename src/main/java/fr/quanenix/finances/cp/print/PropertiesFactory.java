package fr.quanenix.finances.cp.print;

import fr.quanenix.finances.cp.print.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility that builds the run Properties from the command-line arguments. Only static members; not
 * instantiable.
 */
public class PropertiesFactory {
	
	private static final Logger log = LoggerFactory.getLogger(PropertiesFactory.class);
	
	// Messages d'erreur
	private static final Error[] ERRORS = { 
		new Error("Erreur inconnue"), 
		new Error("Presentation impossible"), 
		new Error("Argument input-file manquant"), 
		new Error("Argument output-file manquant") 
	};

	// Paramètre de l'application
	private static final String CACHE_DIRECTORY = "print-comp.cache.directory";
	private static final String RESSOURCES_BASE_URL = "print-comp.resources.base.url";
	
	private PropertiesFactory() {
		// Constructeur privé de la classe utilitaire
	}
	
	/**
	 * Arrête le processus en remontant une erreur spécifique
	 * 
	 * @param error
	 *            le code d'erreur, à partir de 1
	 */
	private static void stopOnError(final int error) {
		// The error code starts at 1, so code 3 reads ERRORS[2], "Argument input-file manquant".
		log.error(ERRORS[error - 1].getMessage());
		// Codes 3 and 4 are missing-argument errors, so the usage text is printed as well.
		if ((error == 3) || (error == 4)) {
			PrintCompProcessor.printUsage();
		}
		// These Errors have no suppressed exceptions, so the array is empty and its hashCode is 1:
		// the process always exits with status 1.
		System.exit(Arrays.hashCode(ERRORS[error - 1].getSuppressed()));
	}
	
	/**
	 * Paramètre les propriétés selon les arguments
	 * 
	 * @param args
	 *            les arguments saisis par l'utilisateur
	 * @throws Exception
	 */
	protected static Properties parseArguments(final String[] args) throws Exception {
		// Le retour de paramètre
		Properties props = new Properties();

		// Les fichiers passés en paramètre
		String inputFileName = null;
		String outputFileName = null;
		String outputXhtmlDirName = null;

		// Pour savoir si on a déjà parsé la version
		boolean versionOption = false;
		
		// Set before the loop so the timeout is present even when the option is absent.
		props.setProperty("print-comp.download.timeout", String.valueOf(Constants.SO_TIMEOUT_IN_MS));
		
		// on parse les arguments commencant par -- long
		for (String arg : args) {
			if (arg.startsWith("--")) {
				// on choppe le nom et la valeur
				String paramName;
				// "--proxy-port=8080" gives parts[0] "--proxy-port" and parts[1] "8080". Unknown
				// option names are ignored.
				String[] parts = arg.split("=", 2);
				paramName = parts[0].substring(2);

				if ("proxy-server".equals(paramName)) {
					props.put("print-comp.proxy.server", parts[1]);
				} else if ("proxy-port".equals(paramName)) {
					props.put("print-comp.proxy.port", parts[1]);
				} else if ("proxy-user".equals(paramName)) {
					props.put("print-comp.proxy.user", parts[1]);
				} else if ("proxy-passwd".equals(paramName)) {
					props.put("print-comp.proxy.password", parts[1]);
				} else if ("proxy-domain".equals(paramName)) {
					props.put("print-comp.proxy.domain", parts[1]);
				} else if ("resources-base-url".equals(paramName)) {
					props.put("print-comp.resources.base.url", parts[1]);
				} else if ("download-timeout".equals(paramName)) {
					// Analyse du format
					int timeout = Constants.SO_TIMEOUT_IN_MS;
					// The finally block always stores a value, so a bad number such as "abc"
					// leaves 45000.
					try {
						timeout = Integer.parseInt(parts[1]);
					} catch (NumberFormatException ex) {
						log.error(String.format("Parameter 'download-timeout' has an invalid format : %s. Defaulted to %d.", parts[1], timeout));
					} finally {
						// Stockage dans les paramètres
						props.setProperty("print-comp.download.timeout", String.valueOf(timeout));						
					}
				} else if ("cache-directory".equals(paramName)) {
					props.put("print-comp.cache.directory", parts[1]);
				} else if ("clean-caches".equals(paramName)) {
					// Flag options ignore any "=value" and only store "yes".
					props.put("print-comp.clean.caches", "yes");
				} else if ("open-result".equals(paramName)) {
					props.put("print-comp.open.result", "yes");
				} else if ("zip".equals(paramName)) {
					props.put("print-comp.zip", "yes");
				} else if ("codeEtat".equals(paramName)) {
					props.put("print-comp.code.etat", parts[1]);
				} else if ("version".equals(paramName)) {
					props.put("print-comp.version", java.util.Objects.toString(getAppVersion(), "unknown"));
					// With --version, the file arguments, defaults and cache directory below are
					// skipped.
					versionOption = true;
				}
			} else {
				// The first bare argument is the input, the second the output, and each later one
				// overwrites the XHTML directory, so the last one wins.
				if (inputFileName == null) {
					inputFileName = arg;
				} else if (outputFileName == null) {
					outputFileName = arg;
				} else {
					outputXhtmlDirName = arg;
				}
			}
		}

		if (!versionOption) {
			if (inputFileName == null) {
				stopOnError(3);
			} else {
				props.put("print-comp.private.inputfile", inputFileName);
			}

			if (outputFileName == null) {
				stopOnError(4);
			} else {
				props.put("print-comp.private.outputfile", outputFileName);
			}

			if (outputXhtmlDirName != null) {
				props.put("print-comp.outputXhtmlDir", outputXhtmlDirName);
			}

			// On met une valeur par défaut à ce paramètre
			if (props.get(RESSOURCES_BASE_URL) == null) {
				props.put(RESSOURCES_BASE_URL, "http://resources.example/composants/remat");
			}
			// On s'assure que l'URL se termine par un /
			if (!props.getProperty(RESSOURCES_BASE_URL).endsWith("/")) {
				props.setProperty(RESSOURCES_BASE_URL, props.getProperty(RESSOURCES_BASE_URL) + "/");
			}

			// On met par défaut le répertoire de cache de l'utilisateur
			File cacheDir;
			// An empty value is treated like a missing one.
			if (props.getProperty(CACHE_DIRECTORY) == null || props.getProperty(CACHE_DIRECTORY).equals("")) {
				cacheDir = new File(System.getProperty("user.home"), "/.print-comp/cache");
			} else {
				// The subpath is appended to a directory given by the user as well: "/tmp" gives
				// "/tmp/.print-comp/cache".
				cacheDir = new File(props.getProperty(CACHE_DIRECTORY), "/.print-comp/cache");
			}
			props.put(CACHE_DIRECTORY, cacheDir.getAbsolutePath());
		}
		
		return props;
	}
	
	/**
	 * Extrait la version de l'application à partir du Manifest du JAR.
	 * 
	 * @return La version de l'application
	 */
	public static String getAppVersion() {
		String appVersion = null;
		URI appURI;
		try {
			// On recherche le fichier JAR de l'application
			appURI = PropertiesFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI();
			
			// On récupère les attributs du fichier Manifest
			Attributes attributes;
			try (JarFile appJarFile = new JarFile(new File(appURI))) {
				attributes = appJarFile.getManifest().getMainAttributes();
				appVersion = attributes.getValue("Implementation-Version");
			}
		} catch (IOException ex) {
			// Failures are logged and the method returns null.
			log.error("Problème d'accès au JAR.", ex);
		} catch (URISyntaxException ex) {
			log.error("Problème à la récupération de la version.", ex);
		}
		return appVersion;
	}

}
