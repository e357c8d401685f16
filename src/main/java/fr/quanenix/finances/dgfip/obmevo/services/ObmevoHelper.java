package fr.quanenix.finances.dgfip.obmevo.services;

import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentsModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.data.DataAccessException;
import fr.quanenix.finances.dgfip.obmevo.data.DataConfigurationException;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.util.List;

/**
 * Accès de l'application web aux définitions de documents (chargées au démarrage, voir
 * ObmevoContextListener) et aux collectivités et budgets que l'utilisateur peut voir.
 */
public class ObmevoHelper {

	/** les définitions chargées */
	public static DocumentsModel getDocumentsModel() {
		try {
			return Loader.getDocumentsInfos(null);
		} catch (Exception ex) {
			throw new RuntimeException("définitions de documents illisibles", ex);
		}
	}

	/** la définition de ce type de document, null s'il n'existe pas */
	public static DocumentModel getDocumentsModel(String docId) {
		return getDocumentsModel().getDocumentById(docId);
	}

	public static List<Pair> getCollectivites(ObmevoUser user, DocumentModel dm) throws DataConfigurationException, DataAccessException {
		return DataLayerManager.getImplementation().getCollectivites(dm, null, user);
	}

	public static List<Pair> getBudgets(ObmevoUser user, DocumentModel dm, String collId) throws DataConfigurationException, DataAccessException {
		return DataLayerManager.getImplementation().getBudgets(dm, new Pair(collId, ""), user);
	}

	/** la collectivité de ce code parmi celles de l'utilisateur, null sinon */
	public static Pair getCollectivite(ObmevoUser user, DocumentModel dm, String collId) throws DataConfigurationException, DataAccessException {
		return find(getCollectivites(user, dm), collId);
	}

	/** le budget de ce code dans la collectivité, null sinon */
	public static Pair getBudget(ObmevoUser user, DocumentModel dm, String collId, String budgetId) throws DataConfigurationException, DataAccessException {
		return find(getBudgets(user, dm, collId), budgetId);
	}

	private static Pair find(List<Pair> pairs, String key) {
		for (Pair p : pairs) {
			if (p.key.equals(key)) {
				return p;
			}
		}
		return null;
	}
}
