package fr.quanenix.finances.dgfip.obmevo.data;

/**
 * Erreur de configuration de la couche de données : aucune couche choisie, paramètres de connexion
 * absents ou faux, configuration de persistance illisible.
 */
public class DataConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataConfigurationException(String message) {
		super(message);
	}

	public DataConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
