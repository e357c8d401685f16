package fr.quanenix.finances.dgfip.obmevo.data;

import java.io.File;

/**
 * Dit où se trouve une archive (.xar) à importer, d'après son nom.
 */
public interface ArchiveLocator {

	/** appelée une fois avant toute recherche */
	public void initialize() throws Exception;

	/** le fichier de l'archive de ce nom (nom et extension seuls) */
	public File getArchiveLocation(String archiveName);

	/** le sous-répertoire de regroupement des archives d'une collectivité */
	public int getCollectiviteHash(String collectivite);

	/** le répertoire racine des archives */
	public File getFolder();
}
