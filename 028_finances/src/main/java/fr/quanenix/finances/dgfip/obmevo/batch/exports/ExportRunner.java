/*
 * Runs as a batch that picks the export jobs waiting at one configured priority level and runs
 * each one in its own worker thread. initialize() reads the thread cap, the priority, the
 * document-definition directories and the undertaker class, loads the document models and makes
 * sure a data layer is selected. doProcess() then reads the temp directory parameter, builds one
 * ExportRunnerImpl per pending EXPORT_JOBS row and hands them to a ThreadPool. Each worker marks
 * its job STATUS=2 and writes a spreadsheet into a fresh directory through MyExporter; when the
 * exporter calls done(), the worker records the file, runs the post-processors and sets STATUS=3.
 * Both worker failure paths write STATUS=5 with the exception message and remove the work
 * directory.
 */
package fr.quanenix.finances.dgfip.obmevo.batch.exports;

import fr.quanenix.finances.cp.obmevo.export.ExportUndertaker;
import fr.quanenix.finances.cp.obmevo.export.Exporter;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.batch.Batch;
import fr.quanenix.finances.dgfip.obmevo.batch.BatchRunner;
import fr.quanenix.finances.dgfip.obmevo.batch.PostProcessor;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentsModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.data.DataConfigurationException;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.data.DataResultSet;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.PoolManager;
import fr.quanenix.finances.dgfip.obmevo.export.ConfigModel;
import fr.quanenix.finances.dgfip.obmevo.export.ExportJob;
import fr.quanenix.finances.dgfip.obmevo.utils.FileUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Ce traitement lance les exports en attente correspondant au niveau de
 * priorité configuré.
 */
public class ExportRunner extends Batch {
	private static final Logger logger = Logger.getLogger(ExportRunner.class);

	public static final String PROP_PRIORITY_LEVEL = "priority.level";

	public static final String PROP_MAX_CONCURRENT_THREADS = "max.concurrent.threads";
	
	public static final String PROP_DOCUMENTS_DEF_DIR = "documents-def.dir";

	public static final String PROP_DATALAYER_NAME = "datalayer.name";
	
	public static final String  PROP_UNDERTAKER = "exporter.class.name";
	
	/**
	 * Defaults to 1 when priority.level is missing or not an integer; it selects which EXPORT_JOBS
	 * rows are run and is part of the reference code.
	 */
	private int priorityLevel = 1;

	/**
	 * Cap handed to the thread pool; stays 1 when the property is absent or cannot be parsed.
	 */
	private int maxConcurrentThreads = 1;

	/**
	 * Filled by doProcess from the PARAMETERS table and passed to each worker as the parent of its
	 * work directory.
	 */
	private String exportTempDirectory = null;
	
	private String undertakerClassName;

	private DocumentsModel docs;
	/**
	 * Built in doProcess and read by getInformations to report running threads.
	 */
	private ThreadPool<ExportRunnerImpl> pool = null;

	public ExportRunner(String[] args) {
		super(args);
	}

	/**
	 * @see fr.quanenix.finances.dgfip.obmevo.batch.Batch#initialize()
	 */
	protected void initialize() throws Exception {
		super.initialize();
		// A malformed value is swallowed so the default of 1 stays.
		String sTmp = getProps().getProperty(PROP_MAX_CONCURRENT_THREADS);
		if (sTmp != null && sTmp.length() > 0) {
			try {
				maxConcurrentThreads = Integer.parseInt(sTmp);
			} catch (Throwable t) {
			}
		}
		try {
			String s = getProps().getProperty(PROP_PRIORITY_LEVEL);
			if (s != null && s.length() > 0) {
				priorityLevel = Integer.parseInt(s);
			}
		} catch (Throwable t) {
		}
		// The property must be set, since replaceAll on a null value would throw before any
		// document is loaded.
		String dirs = getProps().getProperty(PROP_DOCUMENTS_DEF_DIR);
		File baseDir = BatchRunner.getBaseDir();
		// Backslashes become slashes because replaceAll treats backslashes in its replacement
		// string as escapes; e.g. C:\obmevo becomes C:/obmevo, and "%basedir%/docs" becomes
		// "C:/obmevo/docs".
		String canon = baseDir.getCanonicalPath().replace("\\", "/");
		String documentsDefDirs = dirs.replaceAll("%basedir%", canon);
		undertakerClassName = getProps().getProperty(PROP_UNDERTAKER);
		
		docs = Loader.getDocumentsInfos(documentsDefDirs);
		// Done after the documents are loaded so that workers can reach
		// DataLayerManager.getImplementation().
		initDataLayer();
	}

	/**
	 * @see fr.quanenix.finances.dgfip.obmevo.batch.Batch#doProcess()
	 */
	protected void doProcess() throws Exception {
		Connection con = null;
		Statement st = null; 
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList<ExportRunnerImpl> threads = new ArrayList<ExportRunnerImpl>();
		try {
			con = PoolManager.getInstance().getConnection();
			// The temp directory comes from the database, not the properties; without the row the
			// batch stops with a plain Exception, which the SQLException handler does not catch,
			// so it propagates after the finally block returns the connection.
			String sqlParam = "SELECT PARAM_VALUE FROM PARAMETERS WHERE PARAM_NAME='export.temp.directory'";
			st = con.createStatement();
			rs = st.executeQuery(sqlParam);
			if (rs.next()) {
				exportTempDirectory = rs.getString(1);
			} else {
				logger.error("parameter 'export.temp.directory' not set !");
				throw new Exception ("parameter 'export.temp.directory' not set !");
			}
			rs.close();
			// Only jobs with STATUS=1 at this runner's priority and not yet cleaned are picked;
			// each row becomes one worker sharing the same docs, undertaker class and
			// post-processor list.
			String sql = "SELECT EXPORT_ID FROM EXPORT_JOBS WHERE STATUS=1 AND PRIORITY=? " +
					"AND CLEANED IS NULL";
			ps = con.prepareStatement(sql);
			ps.setInt(1, priorityLevel);
			rs = ps.executeQuery();
			while (rs.next()) {
				threads.add(new ExportRunnerImpl(rs.getLong(1), priorityLevel, exportTempDirectory, docs, undertakerClassName, getPostProcessors()));
			}
			// An empty result still creates and starts a pool, just with no threads.
			pool = new ThreadPool<ExportRunnerImpl>(threads);
			pool.start(maxConcurrentThreads);
		} catch (SQLException sqlEx) {
			logger.error("doProcess()", sqlEx);
			return;
		} finally {
			// Close errors are logged but do not stop the connection from going back to the pool.
			try {
				if (rs != null) rs.close();
				if (ps != null) ps.close();
				if (st != null) st.close();
			} catch (SQLException sqlEx) {
				logger.error("doProcess()", sqlEx);
			}
			if (con != null) {
				PoolManager.getInstance().releaseConnection(con);
			}
		}
	}

	/**
	 * @see fr.quanenix.finances.dgfip.obmevo.batch.Batch#getResumeTraitement()
	 */
	public String getResumeTraitement() {
		return "export.runner.resume";
	}

	/**
	 * @see fr.quanenix.finances.dgfip.obmevo.batch.Batch#typeTraitementRefCode()
	 */
	public String typeTraitementRefCode() {
		// Includes the level so runners for different priorities get distinct codes, e.g.
		// "export.runner<2>".
		return "export.runner<" + priorityLevel + ">";
	}

	/**
	 * Cette méthode s'assure que le gestionnaire des données ait alimenté son
	 * implémentation.
	 */
	protected void initDataLayer() throws DataConfigurationException {
		// The candidate classes are loaded and one layer is selected only when getImplementation
		// throws because none is set.
		try {
			DataLayerManager.getImplementation();
		} catch (DataConfigurationException dcEx) {
			// Comma-separated class names from a JVM system property; Class.forName initialises
			// each class, so its static code runs, and a missing class is logged while the rest
			// are still tried.
			String availableLayers = System.getProperty("obmevo.available.datalayers",
					"fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer");
			StringTokenizer tokenizer = new StringTokenizer(availableLayers, ",");
			while (tokenizer.hasMoreTokens()) {
				String className = tokenizer.nextToken();
				try {
					Class.forName(className);
				} catch (ClassNotFoundException cnfEx) {
					logger.error("instanciating data layer: ", cnfEx);
				}
			}
			// Selects the layer by the datalayer.name property, defaulting to "mysql".
			DataLayerManager.setDataImpl(getProps().getProperty(PROP_DATALAYER_NAME, "mysql"));
		}
	}

	/**
	 * @see fr.quanenix.finances.dgfip.obmevo.batch.Batch#getInformations()
	 */
	public String getInformations() {
		StringBuilder sb = new StringBuilder();
		if (isStarted()) {
			// Lists every worker with its alive state and, for live ones, adds the worker's own
			// detail line.
			sb.append(typeTraitementRefCode()).append(" - ").append(pool.getRunningThreadCount()).append(" running thread(s)\n");
			Iterator threadIterator = pool.getThreads().iterator();
			while (threadIterator.hasNext()) {
				ExportRunnerImpl rb = (ExportRunnerImpl) threadIterator.next();
				sb.append("\t").append(rb.getName()).append(": ").append(rb.isAlive() ? "running" : "idle").append("\n");
				if (rb.isAlive()) {
					sb.append(rb.getInformations());
				}
			}
		} else {
			sb.append(typeTraitementRefCode()).append(" - not started\n");
		}
		return sb.toString();
	}
	
	
	/**
	 * One thread per export job: run() does the main export, and notifyTerminated(), reached
	 * through MyExporter.done(), finishes the job, so job and generatedFile set in run() must be
	 * in place before the exporter completes.
	 */
	protected class ExportRunnerImpl extends RunnableBatch {
		private Long exportId;
		private int priority;
		private String exportDirectory;
		private DocumentsModel docs;
		private String undertakerClassName;
		private List<String> postProcessors;
		private ExportJob job = null;
		private File generatedFile;
		private PostProcessor pp;
		
		/**
		 * Set at the start of notifyTerminated so getInformations can tell the main export from
		 * the post-processing phase.
		 */
		private boolean exportTerminated = false;
		
		public ExportRunnerImpl(Long exportId, int priority, String exportDirectory, DocumentsModel docs, String undertakerClassName, List<String> postProcessors) {
			super();
			this.exportId = exportId;
			this.priority = priority;
			this.exportDirectory = exportDirectory;
			this.docs = docs;
			this.undertakerClassName = undertakerClassName;
			this.postProcessors = postProcessors;
			setName("ExportRunnerImpl<" + exportId + ">");
			// Job priority 2 runs at the lowest thread priority; any other value runs at normal
			// priority.
			switch (priority) {
			case 2: 
				setPriority(Thread.MIN_PRIORITY);
				break;
			default: 
				setPriority(Thread.NORM_PRIORITY);
				break;
			}
		}
		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			Connection con = null;
			File temp = null;
			try {
				// The job is loaded before the status update, so a missing job fails before
				// STATUS=2 is written.
				job = DataLayerManager.getImplementation().getExportJob(exportId);
				con = PoolManager.getInstance().getConnection();
				// passage à l'état en cours.
				String sql = "UPDATE EXPORT_JOBS SET STATUS=2, RUN_DATE=NOW() WHERE EXPORT_ID=?";
				PreparedStatement ps = con.prepareStatement(sql);
				ps.setLong(1, exportId);
				ps.executeUpdate();
				ps.close();
				// creation du fichier excel.
				DataResultSet drs = job.getDataResultSet();
				File dir = new File(exportDirectory);
				// createTempFile yields a unique name such as exp-123.tmp in the export directory;
				// it is deleted and recreated as a directory so each job gets its own folder, e.g.
				// exp-123.tmp/releve.xls.
				temp = File.createTempFile("exp-", null, dir);
				temp.delete(); // on supprime immédiatement le fichier. Il sera transformé en
								// répertoire pour classement du fichier final.
				temp.mkdir(); // création du répertoire devant contenir le fichier xls final.
				String fileName = null;
				// The check ignores case, so "Etat.XLS" is kept as is while "etat" becomes
				// "etat.xls".
				if (job.getFileName().toLowerCase().endsWith(".xls"))
					fileName = job.getFileName();
				else
					fileName = job.getFileName().concat(".xls");
				generatedFile = new File(temp, fileName);
				DocumentModel dm = docs.getDocumentById(job.getDocumentId());
				// The job owner is wrapped in User, which answers yes to every access check, to
				// fetch the export configuration saved for that owner.
				ObmevoUser user = new User(job.getOwner());
				ConfigModel cm = DataLayerManager.getImplementation().getConfigExport(job.getDocumentId(), job.getEtatId(), job.getExportConfigId().toString(), user);
				// The element is looked up through the document's etat; this worker is passed in
				// so the exporter can call back notifyTerminated.
				Exporter exporter = new MyExporter(generatedFile, drs, dm, job.getEtatId(), dm.getEtatById(job.getEtatId()).getElementById(job.getElementId()), cm, this, undertakerClassName);
				exporter.execute();
			} catch (Exception ex) {
				// Any failure, including SQL errors, marks the job STATUS=5 with the message; a
				// connection is fetched here if the failure came before one was obtained.
				logger.error("run()", ex);
				try {
					String sql = "UPDATE EXPORT_JOBS SET STATUS=5, ERROR_MESSAGE=? WHERE EXPORT_ID=?";
					if (con == null)
						con = PoolManager.getInstance().getConnection();
					PreparedStatement ps = con.prepareStatement(sql);
					ps.setString(1, ex.getMessage());
					ps.setLong(2, exportId);
					ps.executeUpdate();
					ps.close();
				} catch (SQLException sqlEx) {
					logger.error("run()", sqlEx);
				}
				// Depending on where the failure happened, temp may already be a directory or
				// still a plain file, hence the two cleanup paths; cleanup errors are ignored.
				if (temp != null && temp.exists()) {
					if (temp.isDirectory()) {
						try {
							FileUtils.dropRecursiveDirectory(temp);
						} catch (Exception ex2) {
						}
					} else {
						temp.delete();
					}
				}
			} finally {
				if (con != null) {
					PoolManager.getInstance().releaseConnection(con);
				}
			}
		}

		/**
		 * Runs on the thread that calls MyExporter.done(): it records the generated path, runs
		 * each post-processor in list order, and sets STATUS=3 only after all of them return.
		 */
		public void notifyTerminated() {
			exportTerminated = true;
			Connection con = null;
			try {
				// mise à jour pour renseigner le fichier généré.
				con = PoolManager.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("UPDATE EXPORT_JOBS SET GENERATED_FILE_NAME=? WHERE EXPORT_ID=?");
				ps.setString(1, generatedFile.getAbsolutePath());
				ps.setLong(2, exportId);
				ps.executeUpdate();
				ps.close();
				// mis à jour du bean du job afin d'avoir les informations à
				// jour pour la suite des traitements.
				job.setGeneratedFileName(generatedFile.getAbsolutePath());
				// appel des post processeurs.
				for (String postProcessor : postProcessors) {
					// pp is kept in a field so getInformations can name the post-processor in
					// progress; a class that cannot be loaded or built with its no-argument
					// constructor is logged and skipped, while an exception from postProcess ends
					// the loop and fails the job.
					pp = null;
					try {
						Class clazz = Class.forName(postProcessor);
						Object o = clazz.newInstance();
						pp = (PostProcessor) o;
					} catch (Exception ex) {
						logger.error("instanciating post processor", ex);
					}
					// appel du post processeur.
					if (pp != null) {
						pp.setConfigData(job);
						pp.postProcess();
					}
				}
				// Reached only when every post-processor returned normally.
				ps = con.prepareStatement("UPDATE EXPORT_JOBS SET STATUS=3 WHERE EXPORT_ID=?");
				ps.setLong(1, exportId);
				ps.executeUpdate();
				ps.close();
			} catch (Exception ex) {
				logger.error("notifyTerminated()", ex);
				try {
					String sql = "UPDATE EXPORT_JOBS SET STATUS=5, ERROR_MESSAGE=? WHERE EXPORT_ID=?";
					if (con == null)
						con = PoolManager.getInstance().getConnection();
					PreparedStatement ps = con.prepareStatement(sql);
					ps.setString(1, ex.getMessage());
					ps.setLong(2, exportId);
					ps.executeUpdate();
					ps.close();
				} catch (SQLException sqlEx) {
				}
				// The generated file's parent is the per-job work directory created in run(), so
				// the whole folder is removed; errors here are ignored.
				File generated = generatedFile;
				if (generated.exists()) {
					try {
						FileUtils.dropRecursiveDirectory(generated.getParentFile());
					} catch (Throwable t) {
					}
				}
			} finally {
				// The notifier is told the thread stopped after the connection is released, on
				// both the success and the failure path.
				if (con != null) {
					PoolManager.getInstance().releaseConnection(con);
				}
			}
			// notification de la fin de traitement.
			getNotifier().notifyThreadStop(this);
		}
		

		/**
		 * @see fr.quanenix.finances.dgfip.obmevo.batch.Batch.RunnableBatch#getInformations()
		 */
		public String getInformations() {
			// Reports one of four states: main export running, post-processing, finished while the
			// batch is still started, or idle.
			StringBuilder sb = new StringBuilder();
			sb.append("\t").append(getName()).append(":");
			if (isAlive()) {
				sb.append("export running.");
				if (exportTerminated) {
					sb.append(" Main export terminated.");
					if (pp != null) {
						sb.append(" Running post-processor ").append(pp.getClass().getName()).append(".");
					}
				} else {
					sb.append(" Main export running.");
				}
			} else if (ExportRunner.this.isStarted()) {
				sb.append("export fully terminated.");
			} else {
				sb.append("idle");
			}
			sb.append("\n");
			return sb.toString();
		}
	}

	/**
	 * The user id doubles as display name, and every role, document and collectivite check returns
	 * true.
	 */
	private class User implements ObmevoUser {

		private String userId;
		
		public User(String userId) {
			this.userId = userId;
		}
		
		/**
		 * @see fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser#getId()
		 */
		public String getId() {
			return userId;
		}

		/**
		 * @see fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser#getDisplayName()
		 */
		public String getDisplayName() {
			return userId;
		}

		/**
		 * @see fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser#hasRole(java.lang.String)
		 */
		public boolean hasRole(String role) {
			return true;
		}

		/**
		 * @see fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser#hasDocument(java.lang.String)
		 */
		public boolean hasDocument(String document) {
			return true;
		}

		/**
		 * @see fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser#hasCollectivite(java.lang.String, fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel)
		 */
		public boolean hasCollectivite(String javaCodeCollectivite, DocumentModel dm) {
			return true;
		}

	}
	

	private class MyExporter extends Exporter {

		private ExportRunnerImpl impl;
		
		private String undertakerClassName;
				
		public MyExporter(File f, DataResultSet drs, DocumentModel dm, String etatId, ElementModel em, ConfigModel cf, ExportRunnerImpl notifier, String undertakerClassName) {
			super(f, drs, dm, etatId, em, cf);
			this.undertakerClassName = undertakerClassName;
			// A null or empty class name falls back to JxlExporter.
			if (this.undertakerClassName == null || this.undertakerClassName.length() == 0) {
				this.undertakerClassName = "fr.quanenix.finances.cp.obmevo.export.JxlExporter";
			}
			impl = notifier;
		}
		
		/**
		 * @see fr.quanenix.finances.cp.obmevo.export.Exporter#done()
		 */
		protected void done() {
			// The base completion runs first, then the worker records the file and runs the
			// post-processors.
			super.done();
			impl.notifyTerminated();
		}
				
		/**
		 * @see fr.quanenix.finances.cp.obmevo.export.Exporter#getUndertaker()
		 */
		protected ExportUndertaker getUndertaker() {
			// Loads the undertaker class and calls its public constructor that takes an Exporter,
			// passing this exporter; any reflective failure is logged and null is returned.
			try {
				Class undertakerClass = Class.forName(undertakerClassName);
				Class[] exporterArgsClass = new Class[]{Exporter.class};
				Object[] exporterArgs = new Object[]{this};
				Constructor constructor = undertakerClass.getConstructor(exporterArgsClass);
				ExportUndertaker undertaker = (ExportUndertaker) constructor.newInstance(exporterArgs);
				return undertaker;
			} catch (ClassNotFoundException e) {
				logger.error("", e);
				return null;
			} catch (NoSuchMethodException e) {
				logger.error("", e);
				return null;
			} catch (InstantiationException e) {
				logger.error("", e);
				return null;
			} catch (IllegalAccessException e) {
				logger.error("", e);
				return null;
			} catch (IllegalArgumentException e) {
				logger.error("", e);
				return null;
			} catch (InvocationTargetException e) {
				logger.error("", e);
				return null;
			}
		}
	}
	

}
