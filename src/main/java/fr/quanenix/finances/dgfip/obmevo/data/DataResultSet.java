package fr.quanenix.finances.dgfip.obmevo.data;

import fr.quanenix.finances.dgfip.obmevo.common.config.ListeResultatModel;

/**
 * Résultat d'une recherche, lu page par page (pages numérotées à partir de 0). hasNext/next
 * parcourent les lignes de la page courante. Les tailles sont estimées : une page est faite de
 * documents, dont chacun peut donner plusieurs lignes.
 */
public interface DataResultSet {

	public boolean hasNext();

	public DataHandler next();

	/** se place sur une page ; ses lignes sont lues au premier hasNext */
	public void setPage(int page);

	public int getCurrentPage();

	public int getEstimatedPageCount();

	public int getEstimatedSize();

	public void firstPage();

	public void nextPage();

	public boolean hasNextPage();

	/** la liste de résultats (colonnes) ; getParent() donne l'élément cherché */
	public ListeResultatModel getListeResultatModel();

	public void setListeResultatModel(ListeResultatModel lrm);
}
