package fr.quanenix.finances.cp.obmevo.utils;

import java.util.HashMap;

/**
 * Table des identifiants déjà traités pendant un export, avec la valeur rangée sous chacun.
 *
 * @param <T> type des valeurs
 */
public class HashSwap<T> {

	private HashMap<String, T> entries = new HashMap<String, T>();

	public HashSwap(Class<T> valueClass) {
	}

	public boolean containsKey(String key) {
		return entries.containsKey(key);
	}

	public void put(String key, T value) {
		entries.put(key, value);
	}

	/** libère la table ; elle ne sert plus ensuite */
	public void destruct() {
		entries = null;
	}
}
