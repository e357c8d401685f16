package fr.quanenix.finances.dgfip.obmevo.data;

import org.w3c.dom.Node;

/**
 * Une ligne d'un résultat de recherche : un élément d'un document stocké.
 */
public interface DataHandler {

	/**
	 * La valeur de la colonne : les champs de la liste de résultats dans leur ordre, puis ses
	 * colonnes cachées. Convertie selon le type du champ ; null si l'élément n'en a pas.
	 */
	public Object getValueAtColumn(int column);

	/** l'identifiant du document stocké qui contient l'élément */
	public String getDocumentId();

	/** l'élément, dans l'arbre de son document (ses ancêtres restent accessibles) */
	public Node getElement();
}
