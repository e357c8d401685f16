package fr.quanenix.finances.cp.obmevo.ui.admin;

/**
 * Panneau de préférences : la boîte des préférences appelle saveConfiguration quand l'utilisateur
 * enregistre.
 */
public interface ParamSaver {

	public void saveConfiguration();
}
