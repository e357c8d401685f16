package fr.quanenix.finances.cp.obmevo.ui.search;

import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ListeResultatModel;
import fr.quanenix.finances.dgfip.obmevo.data.DataResultSet;

/**
 * Montre un résultat de recherche dans la fenêtre des résultats de la fenêtre de recherche ; à
 * lancer dans le fil de l'interface.
 */
public class ResultDisplayerThread implements Runnable {

	private final DataResultSet drs;
	private final ListeResultatModel lrm;
	private final int start;
	private final SearchWindow searchWindow;

	/**
	 * @param start
	 *            la page montrée (0 : la première)
	 * @param em
	 *            l'élément cherché
	 */
	public ResultDisplayerThread(DataResultSet drs, ListeResultatModel lrm, int start, ElementModel em, SearchWindow searchWindow) {
		this.drs = drs;
		this.lrm = lrm;
		this.start = start;
		this.searchWindow = searchWindow;
	}

	public void run() {
		searchWindow.getResultWindow().display(drs, lrm, start);
	}
}
