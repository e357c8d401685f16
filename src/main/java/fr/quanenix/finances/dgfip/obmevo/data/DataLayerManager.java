package fr.quanenix.finances.dgfip.obmevo.data;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Choix de la couche de données. Chaque couche s'inscrit sous son nom au chargement de sa classe
 * (registerDataLayer) ; setDataImpl(nom) la crée et la démarre, getImplementation la rend. Les
 * classes des couches sont celles de la propriété système obmevo.available.datalayers (noms de
 * classes séparés par des virgules), chargées quand le nom demandé n'est pas encore inscrit.
 */
public class DataLayerManager {

	public static final String PROP_AVAILABLE_DATALAYERS = "obmevo.available.datalayers";
	public static final String DEFAULT_DATALAYERS = "fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer";

	/** fabrique d'une couche, inscrite par sa classe */
	public interface DataLayerFactory {
		public DataImpl create() throws DataConfigurationException;
	}

	private static final Logger logger = Logger.getLogger(DataLayerManager.class);
	private static final Map<String, DataLayerFactory> layers = new HashMap<String, DataLayerFactory>();
	private static DataImpl implementation;

	public static synchronized void registerDataLayer(String layerName, DataLayerFactory factory) {
		layers.put(layerName, factory);
	}

	/** la couche choisie par setDataImpl */
	public static synchronized DataImpl getImplementation() throws DataConfigurationException {
		if (implementation == null) {
			throw new DataConfigurationException("aucune couche de données n'a été choisie");
		}
		return implementation;
	}

	/** crée et démarre la couche de ce nom, qui devient celle du programme */
	public static synchronized void setDataImpl(String layerName) throws DataConfigurationException {
		if (!layers.containsKey(layerName)) {
			StringTokenizer st = new StringTokenizer(System.getProperty(PROP_AVAILABLE_DATALAYERS, DEFAULT_DATALAYERS), ",");
			while (st.hasMoreTokens()) {
				String className = st.nextToken().trim();
				try {
					Class.forName(className);
				} catch (ClassNotFoundException cnfEx) {
					logger.error("couche de données introuvable : " + className, cnfEx);
				}
			}
		}
		DataLayerFactory factory = layers.get(layerName);
		if (factory == null) {
			throw new DataConfigurationException("couche de données inconnue : " + layerName);
		}
		implementation = factory.create();
	}
}
