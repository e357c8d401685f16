package fr.quanenix.finances.cp.obmevo.export;

import fr.quanenix.finances.dgfip.obmevo.export.ExportElementModel;

/**
 * Ecrit concrètement ce que l'Exporter a mis en lignes : une feuille par élément exporté (lignes 0
 * et 1 pour les titres et les libellés, les données à partir de la ligne 2). La classe est choisie
 * par la propriété système obmevo.exporter.class et doit avoir un constructeur public (Exporter).
 */
public abstract class ExportUndertaker {

	/** prépare le fichier de destination, avant toute feuille */
	abstract void initialize() throws Exception;

	/** crée la feuille de l'élément et celles de ses sous-éléments */
	abstract void buildSheet(ExportElementModel eem) throws Exception;

	/** complète le fichier une fois toutes les lignes écrites (export non annulé) */
	abstract void finish() throws Exception;

	/** écrit et ferme le fichier, que l'export ait abouti ou non */
	abstract void close();

	abstract boolean sheetExists(String sheetId);

	/** la première ligne libre de la dernière feuille de l'élément (2 au moins) */
	abstract int getLastLineLastSheet(String sheetId);

	/**
	 * @param bypassLineRenum la ligne est prise telle quelle (titres) ; sinon c'est la ligne courante
	 *            de la feuille, qui passe sur une nouvelle feuille au-delà de sa limite
	 */
	abstract void writeCell(String sheetId, Object value, int line, int col, boolean bypassLineRenum) throws Exception;

	abstract void mergeCells(String sheetId, int col1, int row1, int col2, int row2);

	/** la ligne courante de la feuille est complète */
	abstract void flushLine(String sheetId);
}
