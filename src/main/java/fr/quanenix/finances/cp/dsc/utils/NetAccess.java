package fr.quanenix.finances.cp.dsc.utils;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Stack;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe pour accéder à des ressources réseau: définition du proxy, chemins, etc.
 *
 */
public class NetAccess {

  /**
   * Logger.
   */
  private static Logger logger = LoggerFactory.getLogger(NetAccess.class);

  /**
   * Retourne un client HTTP configuré en fonction des paramètres réseau.
   * @param props Paramètres réseau
   * @return Client HTTP
   */
  public static HttpClient getHttpClient(Properties props) {
    String proxyHost = props.getProperty("sys.proxy.server");
    String proxyPort = props.getProperty("sys.proxy.port");
    String proxyUser = props.getProperty("sys.proxy.user");
    String proxyDomain = props.getProperty("sys.proxy.domain");
    String proxyPasswd = props.getProperty("sys.proxy.passwd");
    int intProxyPort = 0;

    if (proxyPort != null) {
      try {
        intProxyPort = Integer.parseInt(proxyPort);
      } catch (NumberFormatException nfEx) {
        throw new IllegalArgumentException(proxyPort + " n'est pas un numéro de port valide.");
      }
    }

    HttpClient client = new HttpClient();
    HostConfiguration hc = new HostConfiguration();
    if (proxyHost != null) {
      hc.setProxy(proxyHost, intProxyPort);
      client.setHostConfiguration(hc);
    }

    if (proxyUser != null) {
      Credentials creds = null;
      if (proxyDomain != null && proxyDomain.length()>0) {
        String hostName = "127.0.0.1";
        try {
          InetAddress ip = InetAddress.getByName("127.0.0.1");
          hostName = ip.getHostName();
        } catch (Exception ex) {
          logger.error(ex.getMessage(), ex);
        }
        creds = new NTCredentials(proxyUser, proxyPasswd, hostName, proxyDomain);
      } else {
        creds = new UsernamePasswordCredentials(proxyUser, proxyPasswd);
        client.getParams().setCredentialCharset(StandardCharsets.ISO_8859_1.name());
      }

      client.getState().setProxyCredentials(AuthScope.ANY, creds);
    }
    return client;
  }

  /**
   * Retourne un objet GetMethod pour un GET HTTP.
   * @param props Paramètres réseau
   * @param uri URI de la requête
   * @return Objet GET HTTP
   */
  public static GetMethod newGetMethod(Properties props, String uri) {
    String proxyHost = props.getProperty("sys.proxy.server");
    if (proxyHost != null) {
      // La date à la fin de l'url est ajoutée pour contourner des problèmes avec certains proxy qui ne récupèrent pas les mises à jour
      uri += (uri.contains("?") ? "&" : "?") + System.currentTimeMillis();
    }
    GetMethod method = new GetMethod(uri);
    if (props.getProperty("dsc.download.timeout") != null) {
      method.getParams().setSoTimeout(Integer.parseInt(props.getProperty("dsc.download.timeout")));
    }
    return method;
  }

  /**
   * Analyse un chemin relatif à partir d'une portion d'URL(d'un serveur) ainsi
   * elle retourne ça chemin normalisé ou enlève les "."  & ".." à tord
   * (exp: hhtp://servName/dirRac/sousRep/../rep2/../bonneRep --> hhtp://servName/dirRac/bonneRep )
   * @param path chemin à regarder
   */
  public static String compactPath(String path) {
    String url = null;
    String header = null;
    // on cherche est ce qu'il y a protocole du style http://
    int pos = path.indexOf("://");

    if (pos >= 0) {
      header = path.substring(0, pos + 3);
      url = path.substring(pos + 3);
    } else {
      url = path;
    }

    // on récupère les différents éléments
    String[] items = url.split("/");
    Stack<String> st = new Stack<String>();
    for (String s : items) {
      if ("..".equals(s)) {
        // on est dessus donc efface un répertoire
        // remarque normalement en root on a pas ce cas
        // windows https://mondomaine/.. : l'hôte d'une URL reste, rien à retirer
        // mais les liens peuvent casser si on fourbi
        if (st.size() > (header == null ? 0 : 1) && !"..".equals(st.peek())) {
          st.pop();
        } else if (header == null) {
          st.push(s);
        }
      } else if ((s == null)
              || (s.length() == 0)
              || (".".equals(s))) {
        // rien on est bien
      } else {
        // ajout
        st.push(s);
      }
    }

    // recollage
    StringBuffer sb = new StringBuffer();
    if (header != null) {
      sb.append(header);
    }

    Enumeration<String> enumer = st.elements();
    while (enumer.hasMoreElements()) {
      sb.append(enumer.nextElement()).append("/");
    }

    sb.deleteCharAt(sb.length() - 1);
    return sb.toString();
  }
}
