package fr.quanenix.finances.helios.axis.api.type;

import java.util.HashMap;
import java.util.Map;

public enum AtlasAction {
	ACCUEIL("accueil.ex"), 
	TRACEDOC("traceDoc.ex"), 
	TRACEIP("traceIP.ex");
	
	private static Map<String, AtlasAction> cacheByUrl = null;

	static {
		// Built once at class load; each action URL must be unique or a later constant replaces an
		// earlier one.
		cacheByUrl = new HashMap<String, AtlasAction>();
		for (AtlasAction action : values()) {
			cacheByUrl.put(action.getUrl(), action);
		}
	}

	private String url;

	AtlasAction(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Retourne l'objet {@link AtlasAction} correspondant à l'URL (ou null si
	 * url=null ou si url ne correspond pas à une action connue).
	 * 
	 * @param url
	 */
	public static AtlasAction getByUrl(String url) {
		// A null url finds no entry and returns null.
		return cacheByUrl.get(url);
	}
}
