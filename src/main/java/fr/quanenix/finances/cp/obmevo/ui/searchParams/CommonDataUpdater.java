package fr.quanenix.finances.cp.obmevo.ui.searchParams;

/**
 * Onglet du dialogue des tris et champs affichés : écrit ses réglages dans la liste de résultats
 * qu'il modifie.
 */
public interface CommonDataUpdater {

	public void doUpdate();
}
