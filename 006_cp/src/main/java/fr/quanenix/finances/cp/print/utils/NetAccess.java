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
 * Classe utilitaire qui centralise la configuration des accès réseaux
 * de la librairie.
 * 
 */
public class NetAccess {
	private static Logger logger = LoggerFactory.getLogger(NetAccess.class);
	
	/**
	 * Service qui construit un client http configuré en fonction
	 * des propriétés systèmes définies pour le composant d'impression.
	 * 
	 * <br/>La liste des paramètres considérés pour la configuration 
	 * du client http se trouve dans {@link Constants}
	 */
	public static HttpClient getHttpClient(Properties props) throws Exception
	{
		String proxyHost = props.getProperty(Constants.SYS_PROP_PROXY_SERVER);
		String proxyPort = props.getProperty(Constants.SYS_PROP_PROXY_PORT);
		String proxyUser = props.getProperty(Constants.SYS_PROP_PROXY_USER);
		String proxyPasswd = props.getProperty(Constants.SYS_PROP_PROXY_PASSWD);
		String proxyDomain = props.getProperty(Constants.SYS_PROP_PROXY_DOMAIN);
		
		// Stays 0 when no port is given, and that 0 is passed to setProxy if a host is set.
		int intProxyPort = 0;
		if( proxyPort != null )
		{
			try
			{
				intProxyPort = Integer.parseInt(proxyPort);
			}
			catch( NumberFormatException nfEx )
			{
				// A non-numeric port is reported as a plain Exception naming the bad value.
				throw new Exception(proxyPort + " n'est pas un numéro de port valide.");
			}
		}
		
		HttpClient client = new HttpClient();
		HostConfiguration hc = new HostConfiguration();
		// Without a proxy host the HostConfiguration is discarded, so a port alone has no effect.
		if( proxyHost != null )
		{
			hc.setProxy(proxyHost, intProxyPort);
			client.setHostConfiguration(hc);
		}
		
		// Credentials are set only when a user is given. The password may be null.
		if( proxyUser != null )
		{
			Credentials creds = null;
			// authentification NT si un domaine est renseigné, basique sinon
			if( proxyDomain != null && proxyDomain.length() > 0 )
			{
				String hostName = "127.0.0.1";
				try
				{
					InetAddress ip = InetAddress.getByName("127.0.0.1");
					hostName = ip.getHostName();
				}
				catch( Exception ex )
				{
					logger.error(ex.getMessage(),ex);
				}
				creds = new NTCredentials(proxyUser, proxyPasswd, hostName, proxyDomain);
			}
			else
			{
				creds = new UsernamePasswordCredentials(proxyUser, proxyPasswd);
				// Basic credentials are encoded as ISO-8859-1.
				client.getParams().setCredentialCharset("ISO-8859-1");
			}
			// AuthScope.ANY offers these credentials to any host, port and realm.
			client.getState().setProxyCredentials(AuthScope.ANY, creds);
		}

		return client;
	}
	
	/**
	 * Créé une nouvelle instance d'une requête http GET configurée en
	 * fonction des propriétés systèmes configurées pour
	 * le composant d'impression.
	 * 
	 * <br/>La liste des paramètres considérés pour la configuration 
	 * du client http se trouve dans {@link Constants}
	 */
	public static GetMethod newGetMethod(Properties props, String uri)
	{
		String proxyHost = props.getProperty(Constants.SYS_PROP_PROXY_SERVER);
		if( proxyHost != null )
		{
			// On évite la mise en cache de cette requête si un proxy est configuré
			uri += (uri.contains("?") ? "&" :"?") + System.currentTimeMillis();
		}
		GetMethod method = new GetMethod(uri);
		method.getParams().setSoTimeout(Constants.SO_TIMEOUT_IN_MS);
		return method;
	}

	/**
	 * Retourne un chemin dans lequel les relations de parentés "." ou ".." ont toutes
	 * été compactées.
	 * 
	 * <p>
	 * Exemple : a/b/../c devient a/c  
	 * </p>
	 */
	public static String compactPath(String path)
	{
		String url = null;
		String header = null;
		
		int pos = path.indexOf("://");
		if( pos >= 0 )
		{
			header = path.substring(0,pos+3);
			url = path.substring(pos+3);
		}
		else
			url = path;
		
		String[] items = url.split("/");

		Stack<String> st = new Stack<String>();
		for(String s: items){
			if ("..".equals(s)) {
				// The host of a URL stays; ".." above the root is dropped, or kept in a relative path.
				if (st.size() > (header != null && !url.startsWith("/") ? 1 : 0) && !"..".equals(st.peek()))
					st.pop();
				else if (header == null)
					st.push(s);
			}
			else if ((s != null) && (s.length() != 0) && !".".equals(s)){
				st.push(s);
			}
		}
		StringBuffer sb = new StringBuffer();
		if( header != null )
			sb.append(header);
		if( url.startsWith("/") )
			sb.append("/");
		for( Enumeration<String> enumer = st.elements(); enumer.hasMoreElements(); )
			sb.append(enumer.nextElement()).append("/");
		// Removes the trailing "/" appended after the last segment.
		if( !st.isEmpty() )
			sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
	
}
