package fr.quanenix.finances.dgfip.obmevo.importers;

import fr.quanenix.finances.dgfip.obmevo.common.FileInfo;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.data.DataConfigurationException;
import fr.quanenix.finances.dgfip.obmevo.data.DataImpl;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.util.Hashtable;

/**
 * Ce que le programme qui importe (bureau, web, batch, service des outils) donne aux importeurs :
 * la couche de données, la collectivité et le budget s'il les impose, les paramètres des contrôles,
 * et ce qu'il fait du résultat de chaque fichier.
 */
public interface ImportServiceProvider {

	/** la couche de données qui reçoit les documents importés */
	public DataImpl getDataImpl() throws DataConfigurationException;

	/** la collectivité imposée aux documents de ce type ; null : celle que le document porte */
	public Pair getCollectivite(DocumentModel dm);

	/** le budget imposé aux documents de ce type ; null : celui que le document porte */
	public Pair getBudget(DocumentModel dm);

	/**
	 * Les paramètres de la collectivité et du budget dans lesquels le document est importé (idPost,
	 * idColl, codCol, codBud, nomencl, secteur...), que les contrôles comparent au fichier ; ils
	 * complètent ou remplacent ceux déclarés avec chaque contrôle.
	 */
	public Hashtable<String, Object> getControlParameters(DocumentModel dm, Pair collectivite, Pair budget);

	/** fin de l'import d'un fichier : importé (avec ses anomalies) ou refusé (avec le motif) */
	public void fileImported(FileInfo info);
}
