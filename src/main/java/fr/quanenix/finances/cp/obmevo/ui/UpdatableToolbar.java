package fr.quanenix.finances.cp.obmevo.ui;

/**
 * Barre d'outils d'un visualiseur que l'agent de navigation met à jour à chaque page.
 */
public interface UpdatableToolbar {

	/** met à jour l'état des boutons (précédent, suivant...) */
	public void updateToolbarButtons();

	/** l'adresse de la page affichée */
	public void setBaseUrl(String url);
}
