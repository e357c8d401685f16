/*
 * Builds the service provider offered to tools. Document-type lists and titles are read from the
 * loaded definitions, and files are imported through each type's importer. The schema, the
 * properties and the SIRET lookups are forwarded to the provider returned by the superclass. Every
 * call goes through documents(), which reloads the definitions and turns any load failure into an
 * IllegalStateException. importFile checks the type, runs the importer and then signals the
 * matching after-import action; importFiles calls it for each file and collects the refusals.
 */
package fr.quanenix.finances.dgfip.obmevo.importers;

import fr.quanenix.finances.cp.obmevo.importers.batch.ImportServiceBatchProvider;
import fr.quanenix.finances.dgfip.obmevo.common.FileInfo;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentsModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.EtatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.tools.AfterImportActions;
import fr.quanenix.finances.dgfip.obmevo.tools.ObmevoToolServiceProvider;
import fr.quanenix.finances.dgfip.obmevo.tools.ServiceException;
import fr.quanenix.finances.dgfip.obmevo.tools.ToolServiceProviderFactory;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * La fabrique des services offerts aux outils par l'application : l'application la nomme par la
 * propriété système fr.quanenix.finances.dgfip.obmevo.tools.ToolServiceProviderFactory. Les listes
 * de types de documents viennent des définitions chargées (Loader) ; les imports passent par
 * l'importeur de chaque type, dans la couche de données du programme (DataLayerManager), sans
 * collectivité ni budget imposés. Les propriétés et les collectivités par SIRET sont celles du
 * service par défaut.
 */
public class ImportToolServiceProviderFactory extends ToolServiceProviderFactory {

	@Override
	public ObmevoToolServiceProvider getServiceProvider() {
		// Fetched once and captured by the anonymous class, so each forwarding method talks to the
		// same default provider.
		final ObmevoToolServiceProvider base = super.getServiceProvider();
		return new ObmevoToolServiceProvider() {

			public List<String> getAvailableDocumentsConfigurations() {
				List<String> ret = new ArrayList<String>();
				for (DocumentModel dm : documents().getDocuments()) {
					ret.add(dm.getId());
				}
				return ret;
			}

			/** les types qui ont un élément à liste de résultats */
			public List<String> getSearchableDocumentsConfigurations() {
				List<String> ret = new ArrayList<String>();
				for (DocumentModel dm : documents().getDocuments()) {
					// The labelled break leaves both inner loops at the first element with a
					// result list, so a document id is added at most once even when several states
					// qualify.
					search: for (EtatModel em : dm.getEtats()) {
						for (ElementModel el : em.getElements().values()) {
							if (el.getListeResultat() != null) {
								ret.add(dm.getId());
								break search;
							}
						}
					}
				}
				return ret;
			}

			public List<String> getImportableDocumentsConfigurations() {
				List<String> ret = new ArrayList<String>();
				for (DocumentModel dm : documents().getDocuments()) {
					if (dm.isImportable()) {
						ret.add(dm.getId());
					}
				}
				return ret;
			}

			public List<String> getBrowsableDocumentsConfigurations() {
				List<String> ret = new ArrayList<String>();
				for (DocumentModel dm : documents().getDocuments()) {
					if (dm.getDefaultBrowsableEtat() != null) {
						ret.add(dm.getId());
					}
				}
				return ret;
			}

			public String getDocumentConfigurationTitle(String documentId) {
				DocumentModel dm = documents().getDocumentById(documentId);
				return dm == null ? null : dm.getTitre();
			}

			public URL getDocumentSchema(String documentId) {
				return base.getDocumentSchema(documentId);
			}

			public void importFile(File fileToImport, String documentId, AfterImportActions afterImportActions)
					throws Exception {
				DocumentModel dm = documents().getDocumentById(documentId);
				// The cancel action runs before the exception, so a caller receives both signals
				// for an unknown or non-importable type.
				if (dm == null || !dm.isImportable()) {
					afterImportActions.doAfterImportCanceled();
					throw new ServiceException("type de document inconnu ou non importable : " + documentId);
				}
				// Unlike the archive import, this path passes no user and no application
				// configuration to the importer.
				DefaultImporter importer = DefaultImporter.newInstance(dm, null, null, new ImportServiceBatchProvider(null, null, null));
				FileInfo info;
				try {
					info = importer.importDocument(fileToImport);
				} finally {
					importer.done();
				}
				if (info.isImported()) {
					afterImportActions.doAfterImportOK();
				} else {
					// The KO action is signalled first; the ServiceException that follows carries
					// the importer's message, which lets importFiles collect it.
					afterImportActions.doAfterImportKO();
					throw new ServiceException(info.getMessage());
				}
			}

			/** importe chaque fichier ; les refus sont rapportés ensemble à la fin */
			public void importFiles(List<ImportContent> filesToImport) throws Exception {
				StringBuilder refus = new StringBuilder();
				for (ImportContent ic : filesToImport) {
					try {
						// AfterImportActions.NULL is passed, so no per-file callback runs here,
						// and a refusal only shows up in the combined message.
						importFile(ic.getFile(), ic.getDocumentId(), AfterImportActions.NULL);
					} catch (ServiceException e) {
						// For example, a refusal "A" followed by a refusal "B" from archive x.xar
						// gives "A\nB (archive x.xar)".
						refus.append(refus.length() == 0 ? "" : "\n").append(e.getMessage())
								.append(ic.getArchiveName() == null ? "" : " (archive " + ic.getArchiveName() + ")");
					}
				}
				if (refus.length() > 0) {
					throw new ServiceException(refus.toString());
				}
			}

			public ObmevoProperties getApplicationProperties() {
				return base.getApplicationProperties();
			}

			public List<ObmevoCollectivite> getAllLibellesFromReferentielBySiret(String documentId, String siret) {
				return base.getAllLibellesFromReferentielBySiret(documentId, siret);
			}
		};
	}

	private static DocumentsModel documents() {
		try {
			// The definitions are requested again on every call, so each list reflects whatever
			// the Loader returns at that moment.
			return Loader.getDocumentsInfos(null);
		} catch (Exception e) {
			throw new IllegalStateException("définitions de documents illisibles : " + e.getMessage(), e);
		}
	}
}
