package fr.quanenix.finances.dgfip.obmevo.auth;

import fr.quanenix.finances.dgfip.obmevo.data.DataConfigurationException;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;

import java.lang.reflect.InvocationTargetException;

/**
 * La connexion d'un utilisateur, pour le poste de travail, le site web et les batchs : le moteur
 * est la classe nommée par le paramètre authEngineClassName de la table PARAMETERS (par défaut le
 * moteur standard en base), créée par son constructeur sans argument à chaque connexion. La couche
 * de données doit être démarrée (DataLayerManager.setDataImpl).
 */
public class AuthEngineFactory {

	public static final String PARAM_ENGINE_CLASS_NAME = "authEngineClassName";
	public static final String DEFAULT_ENGINE_CLASS_NAME = "fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.StdDbAuthEngine";

	/** le rôle sans lequel l'utilisateur ne peut pas se connecter */
	public static final String ROLE_CONNECT = "CONNECT";

	/** une instance du moteur configuré */
	public static AuthEngine getAuthEngine() throws DataConfigurationException {
		String className = DataLayerManager.getImplementation().getParameterValue(PARAM_ENGINE_CLASS_NAME);
		if (className == null || className.trim().length() == 0) {
			className = DEFAULT_ENGINE_CLASS_NAME;
		}
		try {
			Class<?> clazz = Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader());
			if (!AuthEngine.class.isAssignableFrom(clazz)) {
				throw new DataConfigurationException(className + " n'est pas un moteur d'authentification (" + AuthEngine.class.getName() + ")");
			}
			return (AuthEngine) clazz.getConstructor().newInstance();
		} catch (InvocationTargetException itEx) {
			throw new DataConfigurationException("le moteur d'authentification " + className + " ne démarre pas : " + itEx.getCause().getMessage(), itEx.getCause());
		} catch (ReflectiveOperationException roEx) {
			throw new DataConfigurationException("moteur d'authentification introuvable : " + className, roEx);
		}
	}

	/**
	 * Connecte l'utilisateur : null si le moteur le refuse (login ou mot de passe) ou s'il n'a pas le
	 * rôle CONNECT.
	 */
	public static ObmevoUser login(String login, String password) throws DataConfigurationException {
		ObmevoUser user = getAuthEngine().createUser(login, password);
		if (user == null || !user.hasRole(ROLE_CONNECT)) {
			return null;
		}
		return user;
	}
}
