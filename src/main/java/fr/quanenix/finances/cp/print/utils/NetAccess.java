/*
 * Builds Commons HttpClient objects and GET requests from proxy and timeout settings held in a
 * Properties object, and normalises paths. getHttpClient sets the proxy host and, when a user is
 * given, proxy credentials. newGetMethod makes each request URI distinct when a proxy is set and
 * applies the download timeout. compactPath resolves '.' and '..' segments and is used to build
 * request URIs.
 */
package fr.quanenix.finances.cp.print.utils;

import java.net.InetAddress;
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
 * Classe regroupant les éléments d'accès réseau 
 * 
 */
public class NetAccess {
	private static Logger logger = LoggerFactory.getLogger(NetAccess.class);
    /**
     * Construire une classe HttpClient correspondant aux paramètres souhaités
     * <br>Gestion du proxy, avec authentification NT si un domaine est indiqué
     * 
     * @throws NumberFormatException
     */
    public static HttpClient getHttpClient(Properties props) throws NumberFormatException {
        String proxyHost = props.getProperty(Constants.SYS_PROP_PROXY_SERVER);
        String proxyPort = props.getProperty(Constants.SYS_PROP_PROXY_PORT);
        String proxyUser = props.getProperty(Constants.SYS_PROP_PROXY_USER);
        String proxyPasswd = props.getProperty(Constants.SYS_PROP_PROXY_PASSWD);
        String proxyDomain = props.getProperty(Constants.SYS_PROP_PROXY_DOMAIN);

        // A missing port leaves 0 for setProxy; a non-numeric one throws NumberFormatException
        // before any client is built.
        int intProxyPort = 0;
        if (proxyPort != null)
            intProxyPort = Integer.parseInt(proxyPort);
        
        HttpClient client = new HttpClient();

        HostConfiguration hc = new HostConfiguration();
        if (proxyHost != null) {
            hc.setProxy(proxyHost, intProxyPort);
    
            client.setHostConfiguration(hc);
        }
        
        // Credentials are set only when a user is given; the password is passed as read and may be
        // null.
        if (proxyUser != null) {
            Credentials creds = null;
            if (proxyDomain != null && proxyDomain.length() > 0) {
                // NT credentials need a workstation name, so the loopback address is resolved to a
                // host name. On failure the error is logged and the literal address is used
                // instead.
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
                // User name and password are encoded in ISO-8859-1 for this client.
                client.getParams().setCredentialCharset("ISO-8859-1");
            }
            // AuthScope.ANY offers these credentials to the proxy for any host, port and realm.
            client.getState().setProxyCredentials(AuthScope.ANY, creds);
        }
        
        return client;
    }
    
    /**
     * Construire un GetMethod correspondant aux paramètres souhaités<br>
     * Intégrer que chaque appel est bien un appel différent
     */
    public static GetMethod newGetMethod(Properties props, String uri) {
        String proxyHost = props.getProperty(Constants.SYS_PROP_PROXY_SERVER);

        if (proxyHost != null) {
            // The current time in milliseconds is appended as a query value: 'a.xsl' becomes
            // 'a.xsl?1234' and 'a.xsl?v=1' becomes 'a.xsl?v=1&1234'.
            uri += (uri.contains("?") ? "&" : "?") + System.currentTimeMillis();
        }

        GetMethod method = new GetMethod(uri);

        // setSoTimeout takes milliseconds; a non-numeric value throws NumberFormatException.
        if(props.getProperty(Constants.SYS_PROP_DOWNLOAD_TIMEOUT) != null) {
            method.getParams().setSoTimeout(Integer.parseInt(props.getProperty(Constants.SYS_PROP_DOWNLOAD_TIMEOUT)));
        }
        return method;
    }
    
    /**
     * réduire les URI contenant des '.' ou des '..'
     */
    public static String compactPath(String path) {
        String url = null;
        String header = null;

        // The scheme and '://' are set apart so that the host becomes the first segment of url.
        int pos = path.indexOf("://");
        if (pos >= 0) {
            header = path.substring(0, pos + 3);
            url = path.substring(pos + 3);
        } else {
            url = path;
        }

        // Empty segments and "." are dropped, so "//" collapses and a trailing "/" is lost. The
        // host of a URL stays; ".." above the root is dropped, or kept in a relative path.
        String[] items = url.split("/");
        Stack<String> stack = new Stack<String>();
        for (String s : items) {
            if ("..".equals(s)) {
                if (stack.size() > (header != null && !url.startsWith("/") ? 1 : 0) && !"..".equals(stack.peek())) {
                    stack.pop();
                } else if (header == null) {
                    stack.push(s);
                }
            } else if (s != null && s.length() != 0 && !".".equals(s)) {
                stack.push(s);
            }
        }

        StringBuffer sb = new StringBuffer();
        if (header != null) {
            sb.append(header);
        }
        if (url.startsWith("/")) {
            sb.append("/");
        }

        Enumeration<String> elements = stack.elements();
        while (elements.hasMoreElements()) {
            sb.append(elements.nextElement()).append("/");
        }

        // Removes the slash after the last segment. An empty stack appended none, so '/' stays '/'
        // and '' stays ''.
        if (!stack.isEmpty()) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }
}
