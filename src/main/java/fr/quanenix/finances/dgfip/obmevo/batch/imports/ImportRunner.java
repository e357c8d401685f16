/*
 * Runs as a batch that picks up imports dropped through the web application and moves them through
 * their statuses. Each run takes one pooled connection, analyses every import awaiting analysis,
 * then imports every import awaiting import, and releases the connection at the end. Before
 * working, analysis saves an in-progress status and import saves a running status, so the table
 * shows the work under way. Results, including error messages, are then written back with
 * updateImportVO. The archive rules loaded in initialize are kept in a field and used only for
 * archives.
 */
package fr.quanenix.finances.dgfip.obmevo.batch.imports;

import fr.quanenix.finances.cp.obmevo.importers.batch.ImportServiceBatchProvider;
import fr.quanenix.finances.dgfip.obmevo.batch.Batch;
import fr.quanenix.finances.dgfip.obmevo.batch.BatchRunner;
import fr.quanenix.finances.dgfip.obmevo.batch.imports.utils.ImportVOFull;
import fr.quanenix.finances.dgfip.obmevo.batch.imports.utils.ImportVOWrapper;
import fr.quanenix.finances.dgfip.obmevo.common.FileInfo;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentsModel;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.PoolManager;
import fr.quanenix.finances.dgfip.obmevo.importers.DefaultImporter;
import fr.quanenix.finances.dgfip.obmevo.importers.archives.ArchiveImporter;
import fr.quanenix.finances.dgfip.obmevo.importers.archives.rules.RulesModel;
import fr.quanenix.finances.dgfip.obmevo.importers.archives.rules.RulesParser;
import fr.quanenix.finances.dgfip.obmevo.utils.Errors;
import fr.quanenix.finances.dgfip.obmevo.web.imports.ImportHelper;
import fr.quanenix.finances.dgfip.utils.Pair;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.xpath.XPath;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * La tâche qui importe les fichiers déposés sur l'application web (XEM_IMPORTS ; le fichier est
 * dans &lt;import.directory&gt;/&lt;IMPORT_ID&gt;/) :
 * <ul>
 * <li>les imports en attente d'analyse (0) : une archive (obmevo.archive, zip) voit ses fichiers
 * listés dans XEM_IMPORTS_FILES et passe en attente d'import (6) ; un document aussi quand son type,
 * sa collectivité et son budget sont connus (donnés par l'utilisateur, sinon lus dans le fichier) ;
 * sinon l'utilisateur doit les préciser (2) ;</li>
 * <li>les imports en attente d'import (6) : en cours (3), importés par le moteur d'import
 * (DefaultImporter avec la collectivité et le budget de l'import imposés ; ArchiveImporter avec les
 * règles du fichier rules.file pour une archive), chaque fichier noté dans XEM_IMPORTS_FILES ; puis
 * terminés (4) ou en erreur (5, avec le message).</li>
 * </ul>
 */
public class ImportRunner extends Batch {

	public static final String BATCH_NAME = "web.import";

	private static final Logger logger = Logger.getLogger(ImportRunner.class);

	/**
	 * Null when rules.file is absent or blank; an archive then ends in error with a message rather
	 * than an exception.
	 */
	private RulesModel rules;

	public ImportRunner(String[] args) {
		super(args);
	}

	@Override
	public String typeTraitementRefCode() {
		return BATCH_NAME;
	}

	@Override
	public String getResumeTraitement() {
		return "Imports déposés sur l'application web";
	}

	@Override
	public String getInformations() {
		return rules == null ? "" : "règles d'import des archives : " + rules.getId();
	}

	@Override
	protected String getBatchVersion() {
		return "1.0";
	}

	@Override
	protected void initialize() throws Exception {
		String value = getProps().getProperty("rules.file");
		if (value != null && value.trim().length() > 0) {
			RulesParser rp = new RulesParser(FactoryProvider.getSaxParserFactory());
			// quoteReplacement keeps backslashes or dollar signs in the base directory, as in a
			// Windows path, from being read as replacement syntax.
			rp.parse(new File(value.trim().replaceAll("%basedir%", Matcher.quoteReplacement(BatchRunner.getCanonicalBaseDir()))));
			rules = rp.getMarshallable();
		}
	}

	@Override
	protected void doProcess() throws Exception {
		Connection con = PoolManager.getInstance().getConnection();
		try {
			for (ImportVOFull ip : ImportVOWrapper.getImportVOFullByStatus(con, ImportHelper.IMPORT_STATUS_PENDING)) {
				// An exception that escapes the analysis's own catch, such as a failing status
				// update, ends the run and leaves the later imports for the next run.
				analyser(con, ip);
			}
			// This query runs after all analyses, so an import that analysis moved to awaiting
			// import is imported in the same run.
			for (ImportVOFull ip : ImportVOWrapper.getImportVOFullByStatus(con, ImportHelper.IMPORT_STATUS_WAIT_FOR_IMPORT)) {
				importer(con, ip);
			}
		} finally {
			PoolManager.getInstance().releaseConnection(con);
		}
	}

	private static boolean isArchive(ImportVOFull ip) {
		return "obmevo.archive".equals(ip.getFileType()) || "zip".equals(ip.getFileType());
	}

	private static File fichier(ImportVOFull ip) {
		return new File(new File(ImportHelper.getImportDirectory(), ip.getImportId()), ip.getFileName());
	}

	private static String message(Exception ex) {
		// Falls back to toString when there is no message; for example, a bare
		// NullPointerException gives "java.lang.NullPointerException".
		return ex.getMessage() != null ? ex.getMessage() : ex.toString();
	}

	/** liste les fichiers d'une archive, ou cherche la collectivité et le budget d'un document */
	private void analyser(Connection con, ImportVOFull ip) throws Exception {
		ip.setStatus(ImportHelper.IMPORT_STATUS_ANALYSE);
		// The analysis status is saved first. The in-memory status is then reset to pending so
		// that determinateStatus can promote it, and any case left unresolved ends as "to be
		// specified".
		ImportVOWrapper.updateImportVO(con, ip);
		ip.setStatus(ImportHelper.IMPORT_STATUS_PENDING);
		try {
			if (isArchive(ip)) {
				try (ZipFile zip = new ZipFile(fichier(ip))) {
					for (ZipEntry e : Collections.list(zip.entries())) {
						if (!e.isDirectory() && !ArchiveImporter.MANIFESTE.equals(e.getName())) {
							// Only the base name of each entry is stored, so "a/b/x.xml" is saved
							// as "x.xml", and two entries with the same base name share one row.
							ImportVOWrapper.saveImportFile(con, ip.getImportId(), new File(e.getName()).getName(), null, ImportHelper.IMPORT_STATUS_PENDING, null, null, null);
						}
					}
				}
				ip.setStatus(ImportHelper.IMPORT_STATUS_WAIT_FOR_IMPORT);
			} else {
				DocumentModel dm = BatchRunner.getInstance().getDocuments().getDocumentById(ip.getFileType());
				// The file is parsed only for a known document type with a missing collectivity or
				// budget. Values already set by the user are never overwritten.
				if (dm != null && (ip.getCollectivite() == null || ip.getBudget() == null)) {
					Document dom = FactoryProvider.getDocumentBuilderFactory().newDocumentBuilder().parse(fichier(ip));
					XPath xp = FactoryProvider.getXPathFactory().newXPath();
					xp.setNamespaceContext(dm.getNamespaces());
					Pair c = DefaultImporter.lire(xp, dom, dm.getCollectivitePath());
					// Without a budget path, the model's first default budget is used, or none if
					// that list is empty.
					Pair b = dm.getBudgetPath() != null ? DefaultImporter.lire(xp, dom, dm.getBudgetPath()) : dm.getDefaultBudgets().stream().findFirst().orElse(null);
					if (c != null && ip.getCollectivite() == null) {
						ip.setCollectivite(c.key);
						ip.setCollectiviteLib(c.libelle);
					}
					if (b != null && ip.getBudget() == null) {
						ip.setBudget(b.key);
						ip.setBudgetLib(b.libelle);
					}
				}
				ip.determinateStatus();
			}
		} catch (Exception ex) {
			logger.warn("analyse de l'import " + ip.getImportId(), ex);
			// The status stays pending, so the check below turns a failed analysis into "to be
			// specified" with the message attached.
			ip.setErrorMessage(message(ex));
		}
		// Covers an unknown type, values still missing after reading the file, and a caught error.
		if (ip.getStatus() == ImportHelper.IMPORT_STATUS_PENDING) {
			ip.setStatus(ImportHelper.IMPORT_STATUS_PRECISE);
		}
		ImportVOWrapper.updateImportVO(con, ip);
	}

	/** importe le fichier ou l'archive ; fin avec succès (4) ou avec erreur (5 et le message) */
	private void importer(Connection con, ImportVOFull ip) throws SQLException {
		ip.setStatus(ImportHelper.IMPORT_STATUS_RUNNING);
		// Saved before the import starts, so a run stopped mid-import leaves the row as running
		// rather than awaiting import, and the next run does not pick it up again.
		ImportVOWrapper.updateImportVO(con, ip);
		String erreur;
		try {
			DocumentsModel documents = BatchRunner.getInstance().getDocuments();
			if (isArchive(ip)) {
				erreur = importerArchive(con, ip, documents);
			} else {
				erreur = importerDocument(con, ip, documents.getDocumentById(ip.getFileType()));
			}
		} catch (Exception ex) {
			logger.error("import " + ip.getImportId(), ex);
			erreur = message(ex);
		}
		// A null error means success. On success the error message is cleared, replacing any
		// message left by the analysis.
		ip.setStatus(erreur == null ? ImportHelper.IMPORT_STATUS_SUCCESS : ImportHelper.IMPORT_STATUS_ERROR);
		ip.setErrorMessage(erreur);
		ip.setEndDate(System.currentTimeMillis());
		ImportVOWrapper.updateImportVO(con, ip);
	}

	private String importerDocument(Connection con, ImportVOFull ip, DocumentModel dm) throws Exception {
		if (dm == null) {
			// An unknown type ends in error without throwing.
			return "type de document inconnu : " + ip.getFileType();
		}
		DefaultImporter imp = DefaultImporter.newInstance(dm, null, getApplicationConfiguration(),
				provider(con, ip, new Pair(ip.getCollectivite(), ip.getCollectiviteLib()), new Pair(ip.getBudget(), ip.getBudgetLib())));
		try {
			FileInfo info = imp.importDocument(fichier(ip));
			return info.isImported() ? null : info.getMessage();
		} finally {
			// done is called even when importDocument throws.
			imp.done();
		}
	}

	private String importerArchive(Connection con, ImportVOFull ip, DocumentsModel documents) throws Exception {
		if (rules == null) {
			return "aucune règle d'import des archives (rules.file)";
		}
		Errors errors = new ArchiveImporter(documents, fichier(ip), provider(con, ip, null, null), getApplicationConfiguration(), rules).doImport();
		StringBuilder sb = new StringBuilder();
		for (Errors.Error e : errors.getErrors()) {
			// Only ERROR-severity messages are kept, one per line, and trim drops the last line
			// break. When there is no error the result is null, even if warnings exist.
			if (e.getSeverity() == Errors.ERROR) {
				sb.append(e.getMessage()).append("\n");
			}
		}
		return errors.containsError() ? sb.toString().trim() : null;
	}

	/**
	 * les services d'import, qui notent chaque fichier importé ou refusé dans XEM_IMPORTS_FILES (un fichier refusé avec la
	 * collectivité et le budget de l'import)
	 */
	private static ImportServiceBatchProvider provider(Connection con, ImportVOFull ip, Pair collectivite, Pair budget) {
		return new ImportServiceBatchProvider(null, collectivite, budget) {
			@Override
			public void fileImported(FileInfo info) {
				// The parent's handling runs first. A failure to record the file is only logged
				// and does not stop the import.
				super.fileImported(info);
				try {
					// The file's own collectivity and budget are recorded when found, otherwise
					// the import's; for an archive the import's are null.
					ImportVOWrapper.saveImportFile(con, ip.getImportId(), info.getFile().getName(), info.getDocumentModel().getId(),
							info.isImported() ? ImportHelper.IMPORT_STATUS_SUCCESS : ImportHelper.IMPORT_STATUS_ERROR,
							info.getCollectivite() != null ? info.getCollectivite() : collectivite, info.getBudget() != null ? info.getBudget() : budget, info.getMessage());
				} catch (SQLException sqlEx) {
					logger.error("fichier de l'import " + ip.getImportId(), sqlEx);
				}
			}
		};
	}
}
