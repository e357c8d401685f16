package fr.quanenix.finances.helios.axis.api.impl;

/**
 * Contexte transmis à Axis : version du format, date d'expiration (ms) et requête Atlas.
 */
public class Context {

	private final String version;
	private final long expiry;
	private final String atlasQuery;

	public Context(String version, long expiry, String atlasQuery) {
		this.version = version;
		this.expiry = expiry;
		this.atlasQuery = atlasQuery;
	}

	public String getVersion() {
		return version;
	}

	public long getExpiry() {
		return expiry;
	}

	public String getAtlasQuery() {
		return atlasQuery;
	}
}
