package fr.quanenix.finances.dgfip.obmevo.tools;

import javax.swing.JFrame;

/**
 * Outil du menu Outils : l'application l'instancie par son nom de classe, lui donne sa fenêtre
 * principale puis appelle run().
 */
public abstract class AbstractTool implements Runnable {

	public abstract void run();

	public abstract void setParentWindow(JFrame parentWindow);

	/**
	 * Vrai quand l'outil tourne dans l'application : celle-ci déclare alors sa propre fabrique de
	 * services (propriété système ou fichier META-INF/services de ToolServiceProviderFactory).
	 */
	public boolean isInObmevo() {
		return ToolServiceProviderFactory.newInstance().getClass() != ToolServiceProviderFactory.class;
	}
}
