package fr.quanenix.finances.cp.obmevo.auth;

import java.util.Properties;

/**
 * Gestionnaire d'authentification, nommé par la propriété authentication.manager du fichier de
 * configuration (voir AuthenticationFactory) et créé par son constructeur public (MainWindow).
 */
public interface AuthenticationManager {

	/** les propriétés du fichier de configuration (et celles du système) */
	public void setProperties(Properties props);

	public AuthChecker getChecker();

	public AuthProvider getProvider();

	public String getAuthenticationManagerName();
}
