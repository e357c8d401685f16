package fr.quanenix.finances.cp.obmevo.importers.batch;

import fr.quanenix.finances.dgfip.obmevo.common.FileInfo;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.data.DataConfigurationException;
import fr.quanenix.finances.dgfip.obmevo.data.DataImpl;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.importers.ImportServiceProvider;
import fr.quanenix.finances.dgfip.utils.Pair;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Services d'import sans écran (batch, service des outils) : les documents vont dans la couche de
 * données donnée (null : celle du programme, DataLayerManager) ; la collectivité et le budget
 * donnés sont imposés à chaque document (null : ceux que le document porte) ; les contrôles
 * reçoivent pour paramètres ceux déclarés avec chacun ; le résultat de chaque fichier est écrit
 * dans le journal.
 */
public class ImportServiceBatchProvider implements ImportServiceProvider {

	private static final Logger logger = Logger.getLogger(ImportServiceBatchProvider.class);

	private final DataImpl dataImpl;

	private final Pair collectivite;

	private final Pair budget;

	public ImportServiceBatchProvider(DataImpl dataImpl, Pair collectivite, Pair budget) {
		super();
		this.dataImpl = dataImpl;
		this.collectivite = collectivite;
		this.budget = budget;
	}

	public DataImpl getDataImpl() throws DataConfigurationException {
		return dataImpl != null ? dataImpl : DataLayerManager.getImplementation();
	}

	public Pair getCollectivite(DocumentModel dm) {
		return collectivite;
	}

	public Pair getBudget(DocumentModel dm) {
		return budget;
	}

	public Hashtable<String, Object> getControlParameters(DocumentModel dm, Pair collectivite, Pair budget) {
		return new Hashtable<String, Object>();
	}

	public void fileImported(FileInfo info) {
		if (info.isImported()) {
			logger.info(info.getFile().getName() + " importé : " + info.getDocumentModel().getId() + ", collectivité "
					+ info.getCollectivite().key + ", budget " + info.getBudget().key + ", " + info.getAnomalies().size()
					+ " anomalie(s)");
		} else {
			logger.warn("fichier refusé : " + info.getMessage());
		}
	}
}
