package fr.quanenix.finances.dgfip.obmevo.common;

import java.util.Properties;

import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;

import fr.quanenix.finances.dgfip.obmevo.data.DataConfigurationException;

/**
 * Clients HTTP du programme, qui passent par le proxy configuré : sys.proxy.server,
 * sys.proxy.port (80 par défaut), et pour un proxy authentifié sys.proxy.user et sys.proxy.passwd.
 */
public class NetAccess {

	/**
	 * Client HTTP (commons-httpclient 3) réglé par les propriétés système.
	 *
	 * @throws DataConfigurationException si le port du proxy n'est pas un nombre
	 */
	public static org.apache.commons.httpclient.HttpClient getHttpClient() throws DataConfigurationException {
		Properties props = System.getProperties();
		org.apache.commons.httpclient.HttpClient client = new org.apache.commons.httpclient.HttpClient();
		String host = props.getProperty("sys.proxy.server");
		if (host != null) {
			try {
				client.getHostConfiguration().setProxy(host, port(props));
			} catch (NumberFormatException e) {
				throw new DataConfigurationException("port de proxy invalide : " + props.getProperty("sys.proxy.port"), e);
			}
			if (props.getProperty("sys.proxy.user") != null) {
				client.getState().setProxyCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
						props.getProperty("sys.proxy.user"), props.getProperty("sys.proxy.passwd")));
			}
		}
		return client;
	}

	/** Client HTTP (httpclient 4) réglé par les propriétés données (propriétés du programme). */
	public static HttpClient getHttpClient(Properties props) {
		HttpClientBuilder builder = HttpClientBuilder.create();
		String host = props.getProperty("sys.proxy.server");
		if (host != null) {
			builder.setProxy(new HttpHost(host, port(props)));
			if (props.getProperty("sys.proxy.user") != null) {
				BasicCredentialsProvider credentials = new BasicCredentialsProvider();
				credentials.setCredentials(new org.apache.http.auth.AuthScope(host, port(props)),
						new org.apache.http.auth.UsernamePasswordCredentials(props.getProperty("sys.proxy.user"),
								props.getProperty("sys.proxy.passwd")));
				builder.setDefaultCredentialsProvider(credentials);
			}
		}
		return builder.build();
	}

	private static int port(Properties props) {
		return Integer.parseInt(props.getProperty("sys.proxy.port", "80"));
	}
}
