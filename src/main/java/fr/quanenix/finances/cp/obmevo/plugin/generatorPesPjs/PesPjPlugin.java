/*
 * Tool listed under a menu title that, when run, queues a task on the Swing event queue. The task
 * copies the system properties into a PropertiesExpansion and walks the comma-separated
 * directories in obmevo.tools.directory. It looks for one holding a plugin-generator-pes-pjs
 * entry, then opens a WizardPesPj owned by the frame given to setParentWindow. Any exception
 * inside the task is printed, not rethrown.
 */
package fr.quanenix.finances.cp.obmevo.plugin.generatorPesPjs;

import fr.quanenix.finances.cp.utils.PropertiesExpansion;
import fr.quanenix.finances.dgfip.obmevo.tools.AbstractTool;
import fr.quanenix.finances.dgfip.obmevo.tools.MenuTitle;

import java.awt.EventQueue;
import java.io.File;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

@MenuTitle("Génération de fichier PES PJ")
public class PesPjPlugin extends AbstractTool {

	/**
	 * Stays null unless setParentWindow is called before run, as in main, where the wizard gets a
	 * null owner.
	 */
	private JFrame parentWindow = null;

	private static final Logger logger = Logger.getLogger(PesPjPlugin.class);

	public void setParentWindow(JFrame parentWindow) {
		this.parentWindow = parentWindow;
	}

	@Override
	public void run() {

		Runnable mainTask = new Runnable() {

			public void run() {
				try {
					File jardirectory = null;
					String[] directories;
					PropertiesExpansion pe = new PropertiesExpansion();
					pe.putAll(System.getProperties());
					String sDir = pe.getProperty("obmevo.tools.directory"); //$NON-NLS-1$
					if (sDir != null) {
						directories = sDir.split(","); //$NON-NLS-1$
						for (String currentDirectory : directories) {
							// Each entry goes through pe.replace before becoming a path, and the
							// loop stops at the first existing directory that holds the entry.
							currentDirectory = pe.replace(currentDirectory);
							logger.debug("looking for tool into "
									+ currentDirectory); //$NON-NLS-1$
							File dir = new File(currentDirectory);
							if (dir.exists() && dir.isDirectory()) {
								File myjar = new File(dir,
										"plugin-generator-pes-pjs"); //$NON-NLS-1$
								if (myjar.exists()) {
									jardirectory = dir;
									break;
								}
							}
						}
					}

					WizardPesPj dialog = new WizardPesPj(parentWindow, false);
					dialog.run();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		System.gc();
		Thread t = new Thread(mainTask);
		t.setPriority(Thread.NORM_PRIORITY);
		// invokeLater calls the Thread's run method on the event dispatch thread; the Thread
		// itself is never started.
		EventQueue.invokeLater(t);

	}

	// Méthode pour lancer le plugin en dehors de Obmevo pour le debugging
	public static void main(String[] args) {
		PesPjPlugin plugin = new PesPjPlugin();
		plugin.run();
	}

}
