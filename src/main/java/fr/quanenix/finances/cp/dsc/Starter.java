package fr.quanenix.finances.cp.dsc;

import fr.quanenix.finances.cp.dsc.common.Constants;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.jar.JarFile;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DSC - Starter.
 *
 */
public class Starter {

  /**
   * Process exit codes used by main.
   */
  public static final int RETURN_CODE_OK = 0;
  public static final int RETURN_CODE_INVALID_SYNTAX = 1;
  public static final int RETURN_CODE_INVALID_SCHEMA = 9;
  public static Logger logger = LoggerFactory.getLogger(Starter.class);

  /**
   * Propriétés d'exécution, issues des arguments de la ligne de commande.
   */
  protected Properties runProperties;

  /**
   * Constructeur.
   *
   * @param props
   *          propriétés d'exécution, issues des arguments de la ligne de
   *          commande
   */
  public Starter(Properties props) {
    runProperties = props;
    initDefaultValue();
    // The logger is static and shared. Fetching it again for the same class leaves every instance
    // logging to the same logger.
    logger = LoggerFactory.getLogger(Starter.class);
    // The timeout cannot be null here, because initDefaultValue has just filled it.
    logger.info(String.format("Download time to wait before timeout set to %s ms.",
        runProperties.getProperty("dsc.download.timeout")));

    // A missing or empty base URL is replaced by the default download server. showSyntax announces
    // the same URL.
    if (runProperties.getProperty("dsc.base.url") == null
        || runProperties.getProperty("dsc.base.url").length() == 0) {
      logger.info(" BASE_URL prise par défaut : http://components.example/composants/remat");
      this.runProperties.setProperty("dsc.base.url", "http://components.example/composants/remat");
    } else {
      logger.info(" BASE_URL précisée : " + runProperties.getProperty("dsc.base.url"));
    }

  }

  /**
   * Fills only keys that are absent. A key already present is kept as it is, even when its value
   * is empty.
   */
  private void initDefaultValue() {
    String currentValueAction = runProperties.getProperty("dsc.action",
        String.valueOf("calculate"));
    runProperties.setProperty("dsc.action", currentValueAction);
    String currentValueTimeout = runProperties.getProperty("dsc.download.timeout",
        String.valueOf(Constants.SO_TIMEOUT_IN_MS));
    runProperties.setProperty("dsc.download.timeout", currentValueTimeout);
  }

  public void run() throws Exception {
    // Defaults are applied before checkEnvironment because it calls equals on dsc.action, which
    // must not be null. They are applied again afterwards so the processor always receives an
    // action and a timeout.
    initDefaultValue();
    checkEnvironment(runProperties);
    initDefaultValue();
    DscProcessor processor = new DscProcessor(runProperties);
    processor.process();
  }

  /**
   * Point d'entrée du programme.
   *
   * @param args
   *          Arguments de la ligne de commande.
   * @throws Exception
   *           En cas d'exception.
   */
  public static void main(String[] args) throws Exception {
    // On charge les propriétés de la ligne de commande, à partir des arguments
    Properties props;
    props = checkSyntax(args);
    // checkSyntax returns null only when an option appears after a file argument.
    if (props == null) {
      showSyntax();
      System.exit(RETURN_CODE_INVALID_SYNTAX);
    } else if (props.get("dsc.version") != null) {
      System.out.println(props.get("dsc.version"));
    } else {
      // The proxy password is the only value masked in the log.
      logger.info("Properties :");
      // le mot de passe du proxy n'est pas journalisé en clair
      props.forEach((key, value) -> logger.info("property {} => {}", key,
          "sys.proxy.passwd".equals(key) ? "****" : value));
      // On the command-line path this is always false, overriding any earlier value.
      props.setProperty("dsc.inherit-log-config", "false");
      // Appel de l'API
      Starter st = new Starter(props);
      // Exit code 0 means success. Code 1 means invalid run properties, with the message on stderr
      // and the syntax on stdout. Code 9 means a schema validation failure, with nothing printed.
      // Any other exception propagates out of main.
      try {
        st.run();
        System.exit(RETURN_CODE_OK);
      } catch (InvalidRunPropertiesException ex) {
        System.err.println(ex.getMessage());
        showSyntax();
        System.exit(RETURN_CODE_INVALID_SYNTAX);
      } catch (SchemaValidationException ex) {
        System.exit(RETURN_CODE_INVALID_SCHEMA);
      }
    }
  }

  /**
   * Vérifie que la syntaxe de la ligne de commande est correcte.
   * <p>
   * Les paramètres sont les suivants :
   * </p>
   * <ul>
   * <li>options commençant par -- :
   * <ul>
   * <li>--action=[seal|seal_cfu|ctrl-only|calculate] : action à réaliser. Par
   * défaut 'calculate'</li>
   * <li>--proxy-server : host du proxy si nécessaire</li>
   * <li>--proxy-user : utilisateur du proxy si nécessaire</li>
   * <li>--proxy-passwd : mot de passe du proxy si nécessaire</li>
   * <li>--proxy-port : port du proxy si nécessaire. Si un proxy est défini mais
   * pas le port, 80 est pris par défaut</li>
   * <li>--proxy-domain : domaine du proxy si authentification NTLM nécessaire
   * celui-ci doit être définit</li>
   * <li>--base-url : URL du serveur de téléchargement à utiliser.</li>
   * <li>--skip-schema-validation : pas de validation avec le XSD (non applicable
   * avec --action=seal)</li>
   * <li>--use-last-schema : utilise pour les contrôles XSD la dernière version
   * de fichier XSD publiée (non applicable avec --action=seal)</li>
   * <li>--use-last-resources : utilise pour les calculs les dernières versions
   * de ressources de calcul publiées (non applicable avec --action=seal)</li>
   * <li>--target-ctrl-file : permet de spécifier le fichier de sortie du
   * contrôle métier. Ne s'applique que pour les actions calcul et ctrl-only.</li>
   * <li>--download-timeout : permet de spécifier le nombre de millisecondes
   * avant le timeout de téléchargement.</li>
   * <li>--avoid-download : permet d'interdire le téléchargement des ressources
   * de calcul. Cette option ne doit pas être utilisée. Ne sert que pour des
   * scénarios de tests.</li>
   * <li>--actes-b : permet de calculer les groupes destinés à Actes Budgétaires</li>
   * </ul>
   * </li>
   * <li>chemin du fichier en entrée</li>
   * <li>[optionnellement] chemin du fichier en sortie</li>
   * </ul>
   *
   * @param args
   *          arguments de la ligne de commande
   * @return {@code null} en cas d'erreur de syntaxe, les propriétés décrivant la
   *         commande sinon
   */

  private static Properties checkSyntax(String[] args) {
    // Propriétés qui viennent de la ligne de commande
    Properties runProperties = new Properties();

    // These defaults match those of initDefaultValue: calculate and 45000 ms.
    runProperties.setProperty("dsc.action", "calculate");
    runProperties.setProperty("dsc.download.timeout", String.valueOf(Constants.SO_TIMEOUT_IN_MS));
    // Utilisation par défaut des ressources précédentes
    runProperties.setProperty("dsc.private.use.previous-resources", "true");
    // les options sont finies (passe à true si on rencontre un paramètre ne commençant pas par --)
    boolean optionsEnded = false;
    // on a trouvé le fichier source
    boolean inputFileSpecified = false;
    // on a trouvé le fichier cible
    boolean outputFileSpecified = false;

    // boucle chaque paramètre
    for (String s : args) {
      // Arguments starting with "--" are options and anything else is a file. Once a file has been
      // seen, any later option makes the whole command line invalid and null is returned.
      if (s.startsWith("--")) {
        // les options doivent précéder les fichiers
        if (optionsEnded)
          return null;

        // Options that take a value are matched by prefix and expect the form --name=value. The
        // value starts one character after the name, so that character, normally "=", is skipped
        // without being checked. Unrecognised options fall through every branch and are ignored.
        if (s.startsWith("--proxy-server")) {
          String server = s.substring("--proxy-server".length() + 1);
          if (server != null && server.length() > 0)
            runProperties.setProperty("sys.proxy.server", server);
        } else if (s.startsWith("--proxy-port")) {
          // The port is stored as text and is not parsed here, so any non-empty value is accepted.
          String port = s.substring("--proxy-port".length() + 1);
          if (port != null && port.length() > 0)
            try {
              runProperties.setProperty("sys.proxy.port", port);
            } catch (NumberFormatException nfEx) {
              System.err.println(s + " is an invalid port number. It will be ignored");
            }
        } else if (s.startsWith("--proxy-user")) {
          String user = s.substring("--proxy-user".length() + 1);
          if (user != null && user.length() > 0)
            runProperties.setProperty("sys.proxy.user", user);
        } else if (s.startsWith("--proxy-passwd")) {
          String passwd = s.substring("--proxy-passwd".length() + 1);
          if (passwd != null && passwd.length() > 0)
            runProperties.setProperty("sys.proxy.passwd", passwd);
        } else if (s.startsWith("--proxy-domain")) {
          String domain = s.substring("--proxy-domain".length() + 1);
          if (domain != null && domain.length() > 0)
            runProperties.setProperty("sys.proxy.domain", domain);
        } else if (s.startsWith("--base-url")) {
          String baseUrl = s.substring("--base-url".length() + 1);
          if (baseUrl != null && baseUrl.length() > 0) {
            runProperties.setProperty("dsc.base.url", baseUrl);
          }
        } else if (s.startsWith("--action")) {
          // An unknown action is ignored without a message, which leaves the value already set
          // (calculate by default).
          String action = s.substring("--action".length() + 1);
          if (action.equals("calculate") || action.equals("ctrl-only")
              || action.equals("seal") || action.equals("seal_cfu")) {
            runProperties.setProperty("dsc.action", action);
          }
        } else if (s.startsWith("--target-ctrl-file")) {
          // The target file is stored even when the value after "=" is empty.
          runProperties.setProperty("dsc.ctrl-target-file",
              s.substring(Math.min(s.length(), "--target-ctrl-file".length() + 1)));
        } else if (s.startsWith("--download-timeout")) {
          // A non-integer value falls back to 45000 ms, and the finally block stores the timeout
          // in both cases. For example, "--download-timeout=60000" gives 60000 and
          // "--download-timeout=abc" gives 45000. There is no range check, so zero or negative
          // values are accepted.
          String rawValue = s.substring("--download-timeout".length() + 1);
          int timeout = Constants.SO_TIMEOUT_IN_MS;
          try {
            timeout = Integer.parseInt(rawValue);
          } catch (NumberFormatException ex) {
            System.err.println(String.format("Parameter '%s' has an invalid format : %s. Defaulted to %d.",
                "--download-timeout", rawValue, timeout));
          } finally {
            runProperties.setProperty("dsc.download.timeout", String.valueOf(timeout));
          }
        } else if (s.equals("--avoid-download")) {
          runProperties.setProperty("dsc.private.avoid.download", "true");
        } else if (s.equals("--avoid-jar-loading")) {
          runProperties.setProperty("dsc.private.avoid.jar-loading", "true");
        } else if (s.startsWith("--cache-directory")) {
          runProperties.put("dsc.cache.directory", s.substring("--cache-directory".length() + 1));
        } else if (s.equals("--clean-cache")) {
          runProperties.put("dsc.clean.cache", "true");
        } else if (s.equals("--skip-schema-validation")) {
          runProperties.setProperty("dsc.skip.validating", "true");
        } else if (s.equals("--use-last-schema")) {
          runProperties.setProperty("dsc.private.use.last-schema", "true");
        } else if (s.equals("--use-last-resources")) {
          // --use-last-resources sets the version-reading flag, not a resources key.
          runProperties.setProperty("dsc.private.avoid.version-reading", "true");
        } else if (s.equals("--skip-md5-validation")) {
          runProperties.setProperty("dsc.skip.validating.md5", "true");
        } else if (s.startsWith("--seal-date")) {
          try {
            // The seal date is parsed only to check that it is in xs:dateTime format. A bad value
            // raises an IllegalArgumentException whose message shows the current time as an
            // example of the expected format. main does not catch this exception.
            String sealDate = s.substring("--seal-date".length() + 1);
            DatatypeFactory.newInstance().newXMLGregorianCalendar(sealDate);
            runProperties.setProperty("dsc.seal.date", sealDate);
          } catch (DatatypeConfigurationException ex) {
            throw new RuntimeException(ex);
          } catch (IllegalArgumentException ex) {
            try {
              XMLGregorianCalendar cal = DatatypeFactory.newInstance()
                  .newXMLGregorianCalendar(new GregorianCalendar());
              throw new IllegalArgumentException(
                  "La date de scellement n'a pas le bon format.\nUn format acceptable est " + cal.toXMLFormat());
            } catch (DatatypeConfigurationException e) {
              /* do nothing on ne retourne que l'exception initiale */ }
          }
        } else if (s.equals("--actes-b")) {
          runProperties.setProperty("dsc.actes.b", "true");
        } else if (s.equals("--version")) {
          runProperties.setProperty("dsc.version", java.util.Objects.toString(getAppVersion(), "unknown"));
        }
      } else {
        // The first file argument is the input and the second is the output. Any further ones are
        // reported on stderr and ignored.
        optionsEnded = true;
        if (!inputFileSpecified) {
          runProperties.setProperty("dsc.private.inputfile", s);
          inputFileSpecified = true;
        } else if (!outputFileSpecified) {
          runProperties.setProperty("dsc.private.outputfile", s);
          outputFileSpecified = true;
        } else
          System.err.println("Parameter " + s + " will be ignored");
      }
    }
    // Définit le répertoire du dépôt local
    String customCacheDir = runProperties.getProperty("dsc.cache.directory");
    // Without --cache-directory, the cache defaults to .dsc in the user's home directory.
    if (customCacheDir == null) {
      File localRepository = new File(new File(System.getProperty("user.home")), ".dsc");
      runProperties.setProperty("dsc.cache.directory", localRepository.getAbsolutePath());
    }

    File localRepository = new File(runProperties.getProperty("dsc.cache.directory"));
    // The local repository is a sibling named "dsc" next to the cache directory. A cache of
    // /home/u/.dsc gives /home/u/dsc, and /tmp/cache gives /tmp/dsc.
    runProperties.setProperty("dsc.local.repository.url",
        localRepository.getAbsoluteFile().getParentFile().getAbsolutePath() + File.separator + "dsc");
    return runProperties;
  }

  /**
   * Vérifie que tout est ok et qu'on a au moins en entrée le fichier à contrôler
   * et en sortie le fichier détaillé avec les résultats
   *
   * @param runProperties
   *          Propriétés d'exécution
   * @throws InvalidRunPropertiesException
   *           En cas de paramètres invalides
   */
  private static void checkEnvironment(Properties runProperties) throws InvalidRunPropertiesException {
    // Every rule violation is gathered into one message before throwing, so the user sees all
    // problems in a single run.
    boolean ok = true;
    StringBuilder messageBuilder = new StringBuilder();

    boolean inputFileSpecified = runProperties.getProperty("dsc.private.inputfile") != null;
    boolean outputFileSpecified = runProperties.getProperty("dsc.private.outputfile") != null;
    boolean proxySpecified = runProperties.getProperty("sys.proxy.server") != null;
    boolean proxyPortSpecified = runProperties.getProperty("sys.proxy.port") != null;
    boolean proxyUserSpecified = runProperties.getProperty("sys.proxy.user") != null;
    boolean proxyPasswdSpecified = runProperties.getProperty("sys.proxy.passwd") != null;
    boolean proxyDomainSpecified = runProperties.getProperty("sys.proxy.domain") != null;

    if (!inputFileSpecified) {
      messageBuilder.append("Le fichier d'entrée n'est pas spécifié.\n");
      ok = false;
    } else if (!new File(runProperties.getProperty("dsc.private.inputfile")).isFile()) {
      messageBuilder.append("Le fichier d'entrée n'existe pas : " + runProperties.getProperty("dsc.private.inputfile") + "\n");
      ok = false;
    }

    // The output file is mandatory only for the calculate action. ctrl-only, seal and seal_cfu
    // accept an input file alone.
    if (!outputFileSpecified && runProperties.getProperty("dsc.action").equals("calculate")) {
      messageBuilder.append("Le fichier de sortie n'est pas spécifié.\n");
      ok = false;
    }

    if (proxyPasswdSpecified && (!proxyUserSpecified || !proxySpecified)) {
      messageBuilder.append(
          "Pour pouvoir spécifier un mot de passe de proxy, vous devez spécifier un serveur proxy et un utilisateur proxy.\n");
      ok = false;
    }

    if (proxyUserSpecified && !proxySpecified) {
      messageBuilder
          .append("Vous devez spécifier un serveur proxy pour spécifier un utilisateur proxy.\n");
      ok = false;
    }

    if (proxyPortSpecified && !proxySpecified) {
      messageBuilder
          .append("Vous devez spécifier un serveur proxy pour spécifier un port proxy.\n");
      ok = false;
    }

    // This rule fires when a password or a user is missing. A domain with a user but
    // no server is caught by the user rule above.
    if (proxyDomainSpecified && ((!proxyPasswdSpecified) || (!proxyUserSpecified))) {
      messageBuilder.append(
          "Vous devez spécifier un serveur, un utilisateur et un mot de passe proxy pour spécifier un domaine proxy.\n");
      ok = false;
    }
    // timeout
    if (null == runProperties.getProperty("dsc.download.timeout")
        || "".equals(runProperties.getProperty("dsc.download.timeout").trim())) {
      runProperties.setProperty("dsc.download.timeout", String.valueOf(Constants.SO_TIMEOUT_IN_MS));
    }
    // erreur ?
    if (!ok) {
      throw new InvalidRunPropertiesException(messageBuilder.toString());
    }
  }

  /**
   * Affiche la syntaxe de la ligne de commande.
   *
   */
  private static void showSyntax() {
    StringBuilder sb = new StringBuilder();
    sb.append("java ").append(Starter.class.getName()).append(" [options] <inputFile>[ <outputFile>]")
        .append("\n");
    sb.append("\t où <inputFile> est :\n");
    sb.append("\t\t- soit un fichier local représenté par un chemin\n\t\t\tentièrement qualifié,\n");
    sb.append("\t\t- soit un fichier local représenté par un chemin relatif,\n");
    sb.append("\t\t- soit un fichier distant représenté par une URL absolue.\n");
    sb.append("\t où <outputFile> est :\n");
    sb.append("\t\t- soit un fichier local représenté par un chemin\n\t\t\tentièrement qualifié,\n");
    sb.append("\t\t- soit un fichier local représenté par un chemin relatif.\n");
    sb.append("\tAttention: <inputFile> peut être modifié par DSC !\n");
    sb.append("\n\tLes options valides sont :\n");
    sb.append("\t\t").append("--seal-date").append("=<DATE>\n");
    sb.append(
        "\t\t\tpermet de spécifier la date/heure de scellement. La \n\t\t\tdate doit être au format xs:dateTime. Si omise, la date\n\t\t\tprise est l'instant présent.\n");
    sb.append("\t\t").append("--cache-directory").append("=<REPERTOIRE>\n");
    sb.append(
        "\t\t\tpermet de spécifier le répertoire du cache. Si omis,\n\t\t\til s'agit de .dsc dans votre répertoire home.\n\t\t\tAttention, si vous souhaitez faire tourner plusieurs\n\t\t\tinstances de DSC en même temps, utilisez un répertoire\n\t\t\tde cache différent pour chacune d'elle.\n");
    sb.append("\t\t").append("--clean-cache").append("\n");
    sb.append("\t\t\tpermet de vider le cache de téléchargement.\n");
    sb.append("\t\t").append("--proxy-server").append("=<HOST_TO_PROXY>\n");
    sb.append(
        "\t\t\toù <HOST_TO_PROXY> est le nom ou l'adresse d'un serveur\n\t\t\tproxy, si nécessaire.\n");
    sb.append("\t\t").append("--proxy-port").append("=<PROXY_PORT>\n");
    sb.append(
        "\t\t\toù <PROXY_PORT> est le port du proxy. Si ").append("--proxy-server").append("\n");
    sb.append(
        "\t\t\tn'est pas spécifié, ignoré. Si ").append("--proxy-server").append(" est\n\t\t\tspécifié, mais ").append("--proxy-port")
        .append(" ne l'est pas, 80 est utilisé\n\t\t\tcomme port par défaut.\n");
    sb.append("\t\t").append("--proxy-user").append("=<USER>\n");
    sb.append(
        "\t\t\tSi le serveur proxy requiert une authentification, cette\n\t\t\toption permet de spécifier l'utilisateur.\n\t\t\tIgnoré si ")
        .append("--proxy-server").append(" n'est pas spécifié.\n");
    sb.append("\t\t").append("--proxy-passwd").append("=<PASSWORD>\n");
    sb.append(
        "\t\t\tSi le serveur proxy requiert une authentification, cette\n\t\t\toption permet de spécifier le mot de passe.\n\t\t\tSi ")
        .append("--proxy-server").append(" et ").append("--proxy-user").append(" ne sont pas spécifiés,\n\t\t\tcette option est ignorée.\n");
    sb.append("\t\t").append("--proxy-domain").append("=<DOMAIN>\n");
    sb.append(
        "\t\t\tSi le proxy requiert une authentification NTLM, permet de\n\t\t\tspécifier le domaine.\n");
    sb.append("\t\t").append("--base-url").append("=<BASE_URL>\n");
    sb.append(
        "\t\t\tPermet de spécifier L'URL d'où télécharger les\n\t\t\tcomposants de calcul.\n");
    sb.append("\t\t").append("--action").append("=[")
        .append("ctrl-only").append("|").append("calculate")
        .append("|").append("seal").append("|").append("seal_cfu").append("]\n");
    sb.append("\t\t\tPermet de spécifier l'action à réaliser :\n");
    sb.append(
        "\t\t\t - ").append("ctrl-only").append(" permet de n'effectuer que les contrôles\n\t\t\t   métiers\n");
    sb.append("\t\t\t - ").append("calculate")
        .append(" permet d'effectuer l'ensemble de la\n\t\t\t   totalisation\n");
    sb.append("\t\t\t - ").append("seal").append(" permet de sceller le flux.\n");
    sb.append("\t\t\tSi non spécifié, ").append("calculate").append(" est utilisé\n");
    sb.append("\t\t").append("--skip-schema-validation").append("\n");
    sb.append(
        "\t\t\tPermet de désactiver le contrôle de la conformité du\n\t\t\tflux au schéma. Ignorée si l'option ").append("--action").append(" vaut ")
        .append("seal").append(".\n");
    sb.append("\t\t").append("--use-last-schema").append("\n");
    sb.append(
        "\t\t\tConfronte à la dernière version du schéma publiée sans\n\t\t\ttenir compte de la version positionnée dans le flux.\n\t\t\tApplicable seulement à un flux non scellé et si l'option\n\t\t\t")
        .append("--action").append(" ne vaut pas ").append("seal").append(".\n");
    sb.append("\t\t").append("--use-last-resources").append("\n");
    sb.append(
        "\t\t\tUtilise les dernières ressources de calcul publiées sans\n\t\t\ttenir compte des versions positionnées dans le flux.\n\t\t\tApplicable seulement à un flux non scellé et si l'option\n\t\t\t")
        .append("--action").append(" ne vaut pas ").append("seal").append(".\n");
    sb.append("\t\t").append("--target-ctrl-file").append("=<FICHIER>\n");
    sb.append(
        "\t\t\tPermet de spécifier un fichier de sortie pour le rapport\n\t\t\tde contrôle métier.\n");
    sb.append("\t\t").append("--download-timeout").append("=<ENTIER>\n");
    sb.append("\t\t\tNombre de milli-secondes avant le déclenchement du timeout (délai écoulé).\n");
    sb.append("\t\t").append("--avoid-download").append("\n");
    sb.append("\t\t\tPermet d'empêcher le téléchargement des ressources de\n\t\t\tcalcul. Ne pas utiliser.\n");
    sb.append("\t\t").append("--avoid-jar-loading").append("\n");
    sb.append("\t\t\tPermet d'empêcher le chargement dynamique des librairies\n\t\t\tde calcul. Ne pas utiliser.\n");
    sb.append("\t\t").append("--actes-b").append("\n");
    sb.append("\t\t\tPermet de calculer les groupes destinés à Actes Budgetaires.\n");
    sb.append("\n\tSi l'URL de téléchargement n'est pas spécifiée,\n\t\t")
        .append("http://components.example/composants/remat").append(" est utilisé.\n");
    sb.append("\t\t").append("--version").append("\n");
    sb.append("\t\t\tPermet d'obtenir la version de l'outil.\n");
    System.out.println(sb.toString());
  }

  /**
   * Retourne la version de l'application lue depuis le Manifest.
   * 
   * @return initialisée à null si une erreur arrive.
   */
  public static String getAppVersion() {
    String appVersion = null;
    try {
      // The version comes from the Implementation-Version attribute in the manifest of the JAR
      // that holds this class. When the class is not loaded from a JAR, opening it fails, the
      // error is logged and null is returned.
      File appFile = new File(Starter.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      try (JarFile appJarFile = new JarFile(appFile)) {
        appVersion = appJarFile.getManifest().getMainAttributes().getValue("Implementation-Version");
      } catch (IOException ex) {
        logger.error("Problème d'accès au JAR.", ex);
      }
    } catch (URISyntaxException ex) {
      logger.error("Problème à la récupération de la version.", ex);
    }
    return appVersion;
  }

}
