/*
 * Runs a database-specific patch found by class name when it is an AbstractConfigurator, logs any
 * failure, then records Core33114 as the previous configurator.
 */
package fr.quanenix.finances.cp.obmevo.patches;

import fr.quanenix.finances.cp.obmevo.updater.AbstractConfigurator;

import org.apache.log4j.Logger;

public class PatchRemoveFichier extends AbstractConfigurator{

    private static Logger logger = Logger.getLogger(PatchRemoveFichier.class);

    @Override
    public void run()
    {
        try{
            // the MySQL implementation is loaded by name and run if it is a configurator
            Class clazz = Class.forName("fr.quanenix.finances.cp.obmevo.data.impl.mysql.PatchRemoveFichierImpl");
            Object instance = clazz.newInstance();
            // Any other type is skipped silently, with nothing run or logged.
            if(instance instanceof AbstractConfigurator){
                AbstractConfigurator conf = (AbstractConfigurator)instance;
                conf.run();
            }
        }
        catch(Exception ex){
            // Failures to load or instantiate the class, or thrown by its run, are logged and
            // swallowed.
            logger.error("while starting fr.quanenix.finances.cp.obmevo.data.impl.mysql.PatchRemoveFichierImpl", ex);
        }
        // Reached whether or not the patch ran or succeeded.
        setPreviousConfigurator(new Core33114());
    }
	
}
