package fr.quanenix.finances.cp.print.utils;

/**
 * Interface fields are implicitly public static final, so SO_TIMEOUT_IN_MS is a constant too: 45 *
 * 1000 = 45000 ms, used by NetAccess as the socket timeout. NB_RETRY_AFTER_FAIL = 1 means one
 * extra attempt, two calls in all. The proxy keys are read by NetAccess.getHttpClient from the
 * Properties it receives. Changing a key string breaks any configuration still using the old name.
 * NORMAL_EXCEPTION is the message DocBudgHandler puts in the SAXException that stops parsing.
 * Callers must compare it to tell a normal stop from a real error.
 */
public interface Constants {
  /** Nom de l'application pour utilisation dans des logs et autres traces */
  public static final String NOM_APP = "Composant d'impression PDF des Documents Budgétaires";
  
  /** Paramètre du proxy http, le nom ou l'ip du serveur */
  public static final String SYS_PROP_PROXY_SERVER = "print-comp.proxy.server";
  /** Paramètre du proxy http, le numéro de port */
  public static final String SYS_PROP_PROXY_PORT = "print-comp.proxy.port";
  /** Paramètre du proxy http, l'identifiant de l'utilisateur */
  public static final String SYS_PROP_PROXY_USER = "print-comp.proxy.user";
  /** Paramètre du proxy http, le mot de passe */
  public static final String SYS_PROP_PROXY_PASSWD = "print-comp.proxy.password";
  /** Paramètre du proxy http, le domaine windows de l'utilisateur si les informations
   * d'authentifications sont NT */
  public static final String SYS_PROP_PROXY_DOMAIN = "print-comp.proxy.domain";
  
  /** Paramètre system correspondant au chemin du répertoire pour stockage des fichiers
   * et ressources "locales" qui peuvent être réutilisées d'une exécution du composant
   * d'impression à la suivante. */
  public static final String SYS_PROP_CACHE_DIRECTORY = "print-comp.cache.directory";
  /** Paramètre system désignant l'url "préfixe" entre la racine du repertoire configuré
   * par {@link Constants#SYS_PROP_CACHE_DIRECTORY} et une ressource externalisée */
  public static final String SYS_PROP_RESOURCES_BASE_URL = "print-comp.resources.base.url";
  /** Paramètre system désignant l'url servant de préfixe au résultat affiché à
   * l'utilisateur final */
  public static final String SYS_PROP_RESOURCES_LOCAL_URL= "print-comp.local.repository.url";
  /** Paramètre system indiquant si il faut nettoyer le référentiel local des ressources */
  public static final String SYS_PROP_CLEAN_CACHES = "print-comp.clean.caches";
  /** Paramètre system demandant au composant d'ouvrir le résultat généré
   * avec l'application par défaut du système d'exploitation */
  public static final String SYS_PROP_OPEN_RESULT = "print-comp.open.result";
  
  /** Paramètre du composant print qui indique que l'utilisateur souhaite récupérer
   * le résultat intermédiaire XHTML */
  public static final String SYS_PROP_GENERE_XHTML = "print-comp.genere.xhtml";
  /** Paramètre du composant print qui indique que l'utilisateur souhaite récupérer
   * le résultat PDF */
  public static final String SYS_PROP_GENERE_PDF = "print-comp.genere.pdf";
  /** Paramètre system donnant le nom du répertoire temporaire */
  public static final String SYS_PROP_DIRECTORY_TEMP = "print-comp.directory.temp";
  
  /**
   * The constant name holds only the key. The meaning comes from wherever the value is read.
   */
  public static final String SYS_PROP_INHERIT_LOG_CONFIG = "print-comp.inherit-log-config";
  
  /** Paramètre de conversion indiquant s'il faut sauter le second passage */
  public static final String SYS_PROP_SKIP_SECOND_PASSAGE = "print-comp.skip-second-passage";
  
  /** Paramètre qui indique le fichier de configuration souhaité par l'utilisateur
   * pour configurer Log4J */
  public static final String SYS_PROP_LOG4J = "print-comp.log4j";
  
  /** Propriété interne désignant le fichier d'entrée */
  public static final String SYS_PROP_INPUT_FILE_PROP = "print-comp.private.inputfile";
  /** Propriété interne désignant le fichier de sortie */
  public static final String SYS_PROP_OUTPUT_FILE_PROP = "print-comp.private.outputfile";
  /** Paramètre désignant le répertoire de sortie des fichiers XHTML */
  public static final String SYS_PROP_OUTPUT_XHTML_DIR_PROP = "print-comp.outputXhtmlDir";
  
  /** Paramètre du composant print qui indique que l'utilisateur désire que les fichiers 
   * de contenu des balises (remarques, canevas) soient copiées sur son disque */
  public static final String SYS_PROP_ZIP = "print-comp.zip";
  
  /** Paramètre du composant qui indique que l'on ne recherche pas uniquement la
   * XSL de l'exercice courant mais que l'on monte vers le passé */
  public static final String SYS_PROP_RUN_ALL_XSL = "print-comp.run.all.xsl";
  
  
  /** Désigne le fichier de log4j.xml par défaut */
  public static final String DEFAULT_LOG4J = "fr/quanenix/finances/cp/print/log4j.xml";
  
  /** Message utilisé pour signaler la fin normal d'une conversion lorsque l'on n'a pas 
   * besoin de continuer à traiter le fichier d'entrée */
  public static final String NORMAL_EXCEPTION = "exception.noerror";
  /** Type MIME html */
  public static final String MIME_HTML = "text/html";
  /** Type MIME pour pdf */ 
  public static final String MIME_PDF = "application/pdf";
  
  /**
   * Unlike the others, this name has no SYS_PROP_ prefix, but the value shares the "print-comp."
   * key prefix.
   */
  public static final String CODE_ETAT_REMAT = "print-comp.code.etat";
  
  
  /** délai d'attente maximal en millisecondes pour recevoir une réponse à une requête HTTP */
  int SO_TIMEOUT_IN_MS = 45 * 1000;
  /** nombre de tentatives d'appels supplémentaires avant de lever une exception */
  public static final int NB_RETRY_AFTER_FAIL = 1;
}
