/*
 * Menu tool that, when run, shows a message dialog over the window given to setParentWindow,
 * saying whether isInObmevo reports it runs inside Obmevo.
 */
package fr.quanenix.finances.cp.obmevo.test.plugin;

import fr.quanenix.finances.cp.obmevo.tools.AbstractTool;
import fr.quanenix.finances.cp.obmevo.tools.MenuTitle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

@MenuTitle("Outils stupide avéc àssents !")
public class Stupide extends AbstractTool {

	/**
	 * Stays null until setParentWindow is called, and Swing then uses a default frame as the
	 * dialog owner.
	 */
	private JFrame parentWindow;
	
	@Override
	public void setParentWindow(JFrame window) {
		this.parentWindow = window;
	}
	
	@Override
	public void run() {
		JOptionPane.showMessageDialog(parentWindow, "Message de petit coucou\n" + (isInObmevo() ? "Dans Obmevo" : "Pas dans Obmevo"));		
	}	
}
