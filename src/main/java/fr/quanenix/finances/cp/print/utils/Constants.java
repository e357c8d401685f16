/*
 * Shared string and number constants for the print component. Most are keys used to look up
 * settings in a Properties object: proxy, cache directory, download timeout, resource URLs and
 * generation flags. The rest are a default log configuration path, MIME types and network limits.
 * NetAccess and OpenStreamUtils read several of these keys from the Properties passed to them.
 */
package fr.quanenix.finances.cp.print.utils;

/**
 * Constantes de l'application
 * 
 */
public interface Constants {
    public static final String NOM_APP = "Composant d'impression PDF des Documents Budgétaires";

    /**
     * The five proxy keys are read by NetAccess.getHttpClient. The port must parse as an int, and
     * a non-empty domain switches proxy authentication to NT credentials.
     */
    public static final String SYS_PROP_PROXY_SERVER = "print-comp.proxy.server";
    public static final String SYS_PROP_PROXY_PORT = "print-comp.proxy.port";
    public static final String SYS_PROP_PROXY_USER = "print-comp.proxy.user";
    public static final String SYS_PROP_PROXY_PASSWD = "print-comp.proxy.password";
    public static final String SYS_PROP_PROXY_DOMAIN =  "print-comp.proxy.domain";
    /**
     * OpenStreamUtils.openStream creates this directory if needed. It stores each downloaded file
     * under the path that follows the resources base URL.
     */
    public static final String SYS_PROP_CACHE_DIRECTORY =  "print-comp.cache.directory";
    /**
     * Parsed with Integer.parseInt and used as a socket timeout in milliseconds; a non-numeric
     * value throws NumberFormatException.
     */
    public static final String SYS_PROP_DOWNLOAD_TIMEOUT =  "print-comp.download.timeout";
    public static final String SYS_PROP_RESOURCES_BASE_URL =  "print-comp.resources.base.url";
    public static final String SYS_PROP_RESOURCES_LOCAL_URL =  "print-comp.local.repository.url";
    public static final String SYS_PROP_CLEAN_CACHES =  "print-comp.clean.caches";
    public static final String SYS_PROP_GENERE_XHTML =  "print-comp.genere.xhtml";
    public static final String SYS_PROP_GENERE_PDF =  "print-comp.genere.pdf";
    public static final String SYS_PROP_DIRECTORY_TEMP =  "print-comp.directory.temp";
    public static final String SYS_PROP_INHERIT_LOG_CONFIG =  "print-comp.inherit-log-config";
    public static final String SYS_PROP_SKIP_SECOND_PASSAGE =  "print-comp.skip-second-passage";
    public static final String SYS_PROP_LOG4J =  "print-comp.log4j";
    
    public static final String SYS_PROP_INPUT_FILE_PROP = "print-comp.private.inputfile";
    public static final String SYS_PROP_OUTPUT_FILE_PROP = "print-comp.private.outputfile";
    public static final String SYS_PROP_OUTPUT_XHTML_DIR_PROP = "print-comp.outputXhtmlDir";
    
    public static final String SYS_PROP_RUN_ALL_XSL =  "print-comp.run.all.xsl";
    
    public static final String DEFAULT_LOG4J =  "fr/quanenix/finances/cp/print/log4j.xml";
    
    public static final String NORMAL_EXCEPTION = "exception.noerror";
    
    public static final String MIME_HTML = "text/html";
    public static final String MIME_PDF = "application/pdf";
    
    // propriétés spécifiques à la dématérialisation
    public static final String CODE_ETAT_REMAT = "print-comp.code.etat";
    public static final String CODE_VERSION = "print-comp.version";
      
    /**
     * Timeout pour la connexion d'accès aux ressources
     */
    public static final int SO_TIMEOUT_IN_MS = 45000;
    /**
     * Passed to DefaultHttpMethodRetryHandler as the retry count, with retries of already sent
     * requests turned off.
     */
    public static final int NB_RETRY_AFTER_FAIL = 1;
    
}
