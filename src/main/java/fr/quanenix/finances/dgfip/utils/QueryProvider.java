package fr.quanenix.finances.dgfip.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Requêtes SQL propres à une couche de données, lues dans un fichier de propriétés (clé = nom de
 * la requête).
 */
public class QueryProvider {

	private final Properties queries = new Properties();

	public QueryProvider(URL queriesFile) throws IOException {
		if (queriesFile == null) {
			throw new IOException("fichier de requêtes introuvable");
		}
		try (InputStream in = queriesFile.openStream()) {
			queries.load(in);
		}
	}

	/** la requête de ce nom, null si elle n'existe pas */
	public String getQuery(String key) {
		return queries.getProperty(key);
	}
}
