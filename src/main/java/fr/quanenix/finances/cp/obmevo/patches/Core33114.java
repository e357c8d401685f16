package fr.quanenix.finances.cp.obmevo.patches;

import fr.quanenix.finances.cp.obmevo.updater.AbstractConfigurator;

import org.apache.log4j.Logger;

/**
 * Configurateur du noyau 3.3.1.14, passé après PatchRemoveFichier. Le programme ne garde rien
 * d'autre à reprendre pour cette version : il note son passage.
 */
public class Core33114 extends AbstractConfigurator {

	private static Logger logger = Logger.getLogger(Core33114.class);

	@Override
	public void run() {
		logger.info("configuration du noyau 3.3.1.14 passée");
	}
}
