/*
 * Collects the shared string constants of the program: system property keys (the dsc. and sys.
 * names), command-line option flags starting with --, default locations, action names and network
 * timing values. Many option flags have a system property of matching purpose, for example
 * OPT_PROXY_PORT and SYS_PROP_PROXY_PORT, but no mapping between the two is held here. As fields
 * of an interface they are implicitly public, static and final, so any implementing class can use
 * them unqualified.
 */
package fr.quanenix.finances.cp.dsc.common;

public interface Constants {
	/**
	 * le namespace des documents budgétaires
	 */
	public static final String DOC_BUDG_NS = "http://www.minefi.quanenix.fr/cp/demat/docbudgetaire";
	
	/**
	 * Proxy settings kept as system properties; each key has a flag of matching name in the
	 * OPT_PROXY_ group below.
	 */
	public static final String SYS_PROP_PROXY_SERVER = "sys.proxy.server";
	public static final String SYS_PROP_PROXY_PORT = "sys.proxy.port";
	public static final String SYS_PROP_PROXY_USER = "sys.proxy.user";
	public static final String SYS_PROP_PROXY_PASSWD = "sys.proxy.passwd";
	public static final String SYS_PROP_PROXY_DOMAIN = "sys.proxy.domain";
	
	/**
	 * System property pour le paramètre --base-url
	 */
	public static final String SYS_PROP_BASE_URL = "dsc.base.url";
	
	/**
	 * le type d'action réalisée par le DSC
	 */
	public static final String SYS_PROP_ACTION = "dsc.action";
	
	public static final String SYS_PROP_TARGET_CTR_FILE = "dsc.ctrl-target-file";
	
	
	public static final String SYS_PROP_CACHE_DIRECTORY = "dsc.cache.directory";
	
	/**
	 * clean le repository cache
	 */
	public static final String SYS_PROP_CLEAN_CACHE = "dsc.clean.cache";
	
	/**
	 * The seal date and actes-b keys pair by name with OPT_SEAL_DATE and OPT_POUR_ACTES_B.
	 */
	public static final String SYS_PROP_SEAL_DATE = "dsc.seal.date";
	public static final String SYS_PROP_ACTES_B = "dsc.actes.b";
	
	public static final String SYS_PROP_ROOT_LOCATION = "dsc.local.repository.url";
	
	public static final String SYS_PROP_VERSION = "dsc.version";
	
	public static final String SYS_PROP_DEBUG = "dsc.debug";
	
	/**
	 * Two separate switches, one for schema validation and one for the MD5 check, matching
	 * OPT_SKIP_SCHEMA_VALIDATION and OPT_SKIP_MD5_VALIDATION by name.
	 */
	public static final String SYS_PROP_SKIP_VALIDATING = "dsc.skip.validating";
	public static final String SYS_PROP_SKIP_VALIDATING_MD5 = "dsc.skip.validating.md5";
	
	public static final String SYS_PROP_INHERIT_LOG_CONFIG = "dsc.inherit-log-config";
	public static final String SYS_PROP_LOG4J = "dsc.log4j";
	
	public static final String SYS_PROP_DOWNLOAD_TIMEOUT = "dsc.download.timeout";
	
	/*
	 * #############################################
	 * Properties privées
	 * #############################################
	 */
	public static final String SYS_PROP_PRVT_INPUTFILE = "dsc.private.inputfile";
	public static final String SYS_PROP_PRVT_OUTPUTFILE = "dsc.private.outputfile";

	
	public static final String SYS_PROP_PRVT_AVOID_DOWNLOAD = "dsc.private.avoid.download";
	public static final String SYS_PROP_PRVT_AVOID_JARLOADING = "dsc.private.avoid.jar-loading";
	
	public static final String SYS_PROP_PRVT_USE_LAST_SCHEMA = "dsc.private.use.last-schema";

	public static final String SYS_PROP_PRVT_USE_PREVIOUS_RESOURCES = "dsc.private.use.previous-resources";
	public static final String SYS_PROP_PRVT_AVOID_VERSION_READING = "dsc.private.avoid.version-reading";
	
	public static final String SYS_PROP_PRVT_FORCE_EXERCICE = "dsc.private.force.exercice";
	
	
	
	
	/*
	 * #########################################################
	 * Paramètres d'entrée
	 * #########################################################
	 * Préfixé de --
	 */
	/**
	 * Configuration du proxy server
	 */
	public static final String OPT_PROXY_SERVER = "--proxy-server";
	public static final String OPT_PROXY_PORT = "--proxy-port";
	public static final String OPT_PROXY_USER = "--proxy-user";
	public static final String OPT_PROXY_PASSWD = "--proxy-passwd";
	public static final String OPT_PROXY_DOMAIN = "--proxy-domain";
	
	/**
	 * base URL pour le téléchargement des resources
	 */
	public static final String OPT_BASE_URL = "--base-url";
	
	/**
	 * Le délais au-delà duquel la connection est "coupée"
	 */
	public static final String OPT_DOWNLOAD_TIMEOUT = "--download-timeout";
	
	/**
	 * These two flags match by name keys in the private group above, SYS_PROP_PRVT_AVOID_DOWNLOAD
	 * and SYS_PROP_PRVT_AVOID_JARLOADING.
	 */
	public static final String OPT_AVOID_DOWNLOAD = "--avoid-download";

	public static final String OPT_AVOID_JAR_LOADING = "--avoid-jar-loading";
	
	/**
	 * le type d'action réalisée par le DSC
	 */
	public static final String OPT_ACTION = "--action";
	
	public static final String OPT_TARGET_CTRL_FILE = "--target-ctrl-file";
	
	/**
	 * ne pas faire la validation du schema
	 */
	public static final String OPT_SKIP_SCHEMA_VALIDATION = "--skip-schema-validation";
	
	/**
	 * ne pas vérifier les md5
	 */
	public static final String OPT_SKIP_MD5_VALIDATION = "--skip-md5-validation";
	
	public static final String OPT_CACHE_DIRECTORY = "--cache-directory";
	/**
	 * donne directive de nettoyage du cache
	 */
	public static final String OPT_CLEAN_CACHE = "--clean-cache";
	
	public static final String OPT_SEAL_DATE = "--seal-date";
	
	/**
	 * The constant name contains POUR but the flag text is only --actes-b, so search by the value
	 * when tracing this flag.
	 */
	public static final String OPT_POUR_ACTES_B = "--actes-b";
	
	public static final String OPT_USE_LAST_SCHEMA = "--use-last-schema";
	
	public static final String OPT_USE_LAST_RESOURCES = "--use-last-resources";
	
	public static final String OPT_VERSION = "--version";
	
	
	
	/**
	 * Fallback base address, paired by name with OPT_BASE_URL and SYS_PROP_BASE_URL.
	 */
	public static final String DEFAULT_BASE_URL = "http://odm-budgetaire.org/composants/remat";
	
	/**
	 * Two forms of one log configuration path: the first is relative to the classpath root, the
	 * second prefixes it with a module source directory, so it resolves against the working
	 * directory instead.
	 */
	public static final String DEFAULT_LOG4J = "fr/quanenix/finances/cp/dsc/log4j.xml";
	public static final String DEFAULT_LOGJ = "totem-dsc/src/main/resources/fr/quanenix/finances/cp/dsc/log4j.xml";
	
	public static final String DEFAULT_SCHEMA_URL = "http://obmevo.adullact.net/doc-budg/dsc/schema/DOC_BUDG/DocumentBudgetaire.xsd";
	
	/**
	 * Values for the action setting, paired by name with OPT_ACTION and SYS_PROP_ACTION; note
	 * seal_cfu uses an underscore where ctrl-only uses a hyphen.
	 */
	public static final String ACTION_CTRL_ONLY = "ctrl-only";
	public static final String ACTION_CALCULATE = "calculate";
	public static final String ACTION_SEAL = "seal";
	
	public static final String ACTION_SEAL_CFU = "seal_cfu";
	
	/**
	 * 45000 milliseconds is 45 seconds.
	 */
	public static final int SO_TIMEOUT_IN_MS = 45000;
	public static final int NB_RETRY_AFTER_FAIL = 1;
	
	
	
	
}
