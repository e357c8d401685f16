package fr.quanenix.finances.cp.obmevo.auth;

import fr.quanenix.finances.cp.obmevo.ui.MainWindow;

import java.util.Properties;

/**
 * Base des gestionnaires d'authentification : la fenêtre principale (propriétaire des dialogues
 * de connexion) et les propriétés du fichier de configuration.
 */
public abstract class AbstractAuthenticationManager implements AuthenticationManager {

	private MainWindow mainWindow;
	private Properties properties = new Properties();

	public AbstractAuthenticationManager() {
		super();
	}

	public void setMainWindow(MainWindow mainWindow) {
		this.mainWindow = mainWindow;
	}

	public MainWindow getMainWindow() {
		return mainWindow;
	}

	public void setProperties(Properties props) {
		this.properties = props;
	}

	/** la valeur de la propriété, null si elle n'est pas donnée */
	public Object getProperty(String name) {
		return properties.getProperty(name);
	}
}
