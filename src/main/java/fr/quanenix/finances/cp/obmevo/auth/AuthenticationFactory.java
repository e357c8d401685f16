/*
 * Builds one authentication manager on the first call and caches it in a static field, so later
 * calls return that object whatever window they pass. Building it reads a system property naming a
 * configuration file, and loads that file into a PropertiesExpansion already filled with the
 * system properties. It then takes the manager's class name from that file and instantiates the
 * class by reflection through its public constructor taking a MainWindow. Finally it checks the
 * type and hands the merged properties to the manager. Failures become
 * AuthenticationConfigurationException, except a cancellation thrown by the manager's constructor,
 * which reaches the caller unchanged.
 */
package fr.quanenix.finances.cp.obmevo.auth;

import fr.quanenix.finances.cp.utils.PropertiesExpansion;
import fr.quanenix.finances.cp.obmevo.ui.MainWindow;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Authentication manager factory
 */
public class AuthenticationFactory {

    /** The configuration filename */
    public final static transient String PROP_CONFIG_FILE_NAME = "obmevo.authentication.config.filename";

    /** The manager's class name */
    public final static transient String PROP_MANAGER_CLASS_NAME = "authentication.manager";
    
    /**
     * Stays null when building fails before the assignment, so the next call tries again from the
     * start.
     */
    private static AuthenticationManager manager = null;
    
    /**
     * Returns the manager's instance, instanciate it if needed
     * @param mw the main window
     * @return the authentication manager
     * @throws AuthenticationConfigurationException in case of troubles in configuration
     * @throws AuthenticationCancelationException if the user cancels the logon process
     */
    public static AuthenticationManager getManager(MainWindow mw) throws AuthenticationConfigurationException, AuthenticationCancelationException {
        if (manager == null) {
            String authConfigFileName = System.getProperty(PROP_CONFIG_FILE_NAME);
            if (authConfigFileName == null || authConfigFileName.length() == 0) {
                throw new AuthenticationConfigurationException("property " + PROP_CONFIG_FILE_NAME + " is not defined");
            }
            PropertiesExpansion pe = new PropertiesExpansion();
            // System properties are copied in before the file is loaded, so the manager receives
            // both sets in one object.
            pe.putAll(System.getProperties());
            try {
                FileInputStream configStream = new FileInputStream(authConfigFileName);
                try {
                    pe.load(configStream);
                }
                finally {
                    // The stream is closed even when load throws.
                    configStream.close();
                }
                String managerClassName = pe.getProperty(PROP_MANAGER_CLASS_NAME);
                if (managerClassName == null || managerClassName.length() == 0) {
                    throw new AuthenticationConfigurationException("property " + PROP_MANAGER_CLASS_NAME + " is not defined in " + authConfigFileName);
                }
                Class clazz = Class.forName(managerClassName);
                Class[] parametersTypes = new Class[1];
                parametersTypes[0] = MainWindow.class;
                // getConstructor finds only a public constructor whose single parameter is exactly
                // MainWindow; any other signature ends in NoSuchMethodException.
                Constructor constructor = clazz.getConstructor(parametersTypes);
                Object[] parameters = new Object[1];
                parameters[0] = mw;
                Object o = constructor.newInstance(parameters);
                // The type is checked only after construction, so a class of the wrong type has
                // already run its constructor.
                if (!(o instanceof AuthenticationManager)) {
                    throw new AuthenticationConfigurationException(managerClassName + " does not implements " + AuthenticationManager.class.getName());
                }
                manager = (AuthenticationManager) o;
                manager.setProperties(pe);
            }
            catch (FileNotFoundException fnfEx) {
                // Must stay ahead of the IOException clause, because FileNotFoundException is a
                // subclass and would otherwise be reported without the file name.
                throw new AuthenticationConfigurationException(authConfigFileName + " not found", fnfEx);
            }
            catch (IOException ioEx) {
                throw new AuthenticationConfigurationException(ioEx);
            }
            catch (ClassNotFoundException cnfEx) {
                throw new AuthenticationConfigurationException("class not found", cnfEx);
            }
            catch (InstantiationException iEx) {
                throw new AuthenticationConfigurationException(iEx);
            }
            catch (IllegalAccessException iaEx) {
                throw new AuthenticationConfigurationException(iaEx);
            }
            catch (NoSuchMethodException nsmEx) {
                throw new AuthenticationConfigurationException(pe.getProperty(PROP_MANAGER_CLASS_NAME) + " does not provide the required constructor.", nsmEx);
            }
            catch (InvocationTargetException itEx) {
                // A cancellation raised inside the manager's constructor arrives wrapped by
                // reflection; it is unwrapped here so the caller sees the user's cancel rather
                // than a configuration error.
                if (itEx.getCause() != null && itEx.getCause() instanceof AuthenticationCancelationException) {
                    throw ((AuthenticationCancelationException)itEx.getCause());
                }
                else {
                    throw new AuthenticationConfigurationException(pe.getProperty(PROP_MANAGER_CLASS_NAME) + ".<init>(MainWindow)", itEx);
                }
            }
        }
        return manager;
    }
}
