package fr.quanenix.finances.dgfip.obmevo.plugins;

import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.config.ListeResultatModel;
import fr.quanenix.finances.dgfip.obmevo.data.DataResultSet;

/**
 * Plug-in de recherche (type "search" de la définition du document), chargé par le nom de sa classe
 * avec l'utilisateur connecté. L'appelant lui donne le plug-in de la définition, la collectivité,
 * le budget, les valeurs saisies (VALEUR:id, OPERATEUR:id), l'élément cherché et sa liste de
 * résultats, puis lui demande le résultat (getResultSet()).
 */
public abstract class SearchPlugin extends Plugin {

	private ListeResultatModel listeResultat;

	public SearchPlugin(ObmevoUser user) {
		super(user);
	}

	/** fait la recherche : les éléments trouvés, page par page */
	public abstract DataResultSet getResultSet() throws Exception;

	/** les colonnes et le tri du résultat */
	public ListeResultatModel getListeResultat() {
		return listeResultat;
	}

	public void setListeResultatModel(ListeResultatModel listeResultat) {
		this.listeResultat = listeResultat;
	}
}
