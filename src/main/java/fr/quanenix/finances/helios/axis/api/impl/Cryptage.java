/*
 * Turns Atlas query strings into context strings and builds Axis REST URLs. The encrypt overloads
 * chain downward: the public entry parses and validates the query, then stamps the client CN read
 * from the certificate and drops CLE. It then wraps the query with an absolute expiry in a Context
 * that ContextHelper turns into a string. The URL builders share one helper that either parses the
 * query or passes it through.
 */
package fr.quanenix.finances.helios.axis.api.impl;

import fr.quanenix.finances.helios.axis.api.AxisClient;
import fr.quanenix.finances.helios.axis.api.Configuration;
import fr.quanenix.finances.helios.axis.api.conf.ApiProps;
import fr.quanenix.finances.helios.axis.api.type.AtlasParameters;
import fr.quanenix.finances.helios.axis.api.type.AxisParameters;
import fr.quanenix.finances.helios.axis.api.type.AxisQuery;

public class Cryptage implements AxisClient {
	private long timeout = -1L;

	public Cryptage() {
		String confTimeout = Configuration.get(ApiProps.timeout);
		// The configured timeout is in milliseconds, since it is added to currentTimeMillis, and a
		// value that is not a long makes construction fail with NumberFormatException.
		timeout = Long.parseLong(confTimeout);
	}

	@Override
	public String encrypt(String atlasQuery) {
		// Expiry is absolute: with 60000 configured at now 1000, the context expires at 61000.
		return encrypt(atlasQuery, System.currentTimeMillis() + timeout);
	}
	
	/**
	 * Here timeout is that absolute instant, not a duration.
	 */
	public String encrypt(String atlasQuery, long timeout) {
		AxisQuery query = AxisQuery.fromAtlasQuery(atlasQuery);
		return encrypt(query, timeout, CertificateHelper.extractCNFromCertificate());
	}

	protected String encrypt(AxisQuery axisQuery, String clientCN) {
		return encrypt(axisQuery, System.currentTimeMillis() + timeout,
				clientCN);
	}

	protected String encrypt(AxisQuery axisQuery, long timeout, String clientCN) {
		// The caller's query is changed in place.
		axisQuery.setParam(AxisParameters._CLIENT_CN, clientCN);
		return encrypt(axisQuery, timeout);
	}

	private String encrypt(AxisQuery axisQuery, long timeout) {
		// retire la clé (CLE) de la requête
		axisQuery.setParam(AtlasParameters.CLE, null);
		Context ctx = new Context("1", timeout, axisQuery.getAtlasQuery());
		return ContextHelper.toString(ctx);
	}

	protected Context decrypt(String cryptedContext) throws Exception {
		return ContextHelper.fromString(cryptedContext);
	}

	public String getContextUrl(String axisHost, String atlasQuery) {
		return getAxisUrl(true, true, axisHost, "/rest/context", atlasQuery);
	}

	public String getDirectUrl(String axisHost, String atlasQuery) {
		return getAxisUrl(true, true, axisHost, "/rest/direct", atlasQuery);
	}
	
	public String getDocumentUrl(String axisHost, String cryptedContext) {
		return getAxisUrl(false, false, axisHost, "/rest/doc/", cryptedContext);
	}

	public String getTimeUrl(String axisHost) {
		return getAxisUrl(false, false, axisHost, "/rest/time", null);
	}

	/**
	 * Context and direct URLs parse the query and require CODEAPPL, IDUNIQUE and EXTENSION, while
	 * document and time URLs keep it raw, so a null query yields just host and path.
	 */
	private String getAxisUrl(boolean https, boolean transformToAxisQuery,
			String axisHost, String path, String query) {
		AxisQuery q = null;
		if (transformToAxisQuery) {
			q = AxisQuery.fromAtlasQuery(query);
		} else {
			q = AxisQuery.fromAtlasQueryWithoutTransform(query);
		}
		return q.toAxisQuery(https, axisHost, path);
	}
}
