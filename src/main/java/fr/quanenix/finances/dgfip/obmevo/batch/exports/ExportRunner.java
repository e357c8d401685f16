/*
 * Runs pending export jobs for one priority level as a batch: doProcess reads the export temp
 * directory parameter, selects EXPORT_JOBS rows with status 1 at that priority and not yet
 * cleaned, and hands one ExportRunnerImpl per row to a ThreadPool. Each worker marks its row 2,
 * builds the spreadsheet through MyExporter in its own temp directory, then notifyTerminated
 * records the file path, runs the configured post-processors and writes status 3. Any failure
 * writes status 5 with the message and drops the temp directory. The status column name depends on
 * whether the data layer reports "mysql" or "oracle".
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
import java.util.List;

import org.apache.log4j.Logger;

public class ExportRunner extends Batch {

	private static final Logger logger = Logger.getLogger(ExportRunner.class);
	
	public static final String PROP_PRIORITY_LEVEL = "priority.level";
	public static final String PROP_MAX_CONCURRENT_THREADS = "max.concurrent.threads";
	public static final String PROP_DOCUMENTS_DEF_DIR = "documents-def.dir";
	public static final String PROP_UNDERTAKER = "exporter.class.name";
	
	/**
	 * Default 1; it filters the job query and sets thread priority, and it stays 1 when the
	 * property is absent, empty or unparsable.
	 */
	private int priorityLevel = 1;
	/**
	 * Passed to pool.start; a value such as "abc" leaves it at 1 because the parse error is
	 * swallowed.
	 */
	private int maxConcurrentThreads = 1;
	
	private String exportTempDirectory = null;
	
	private String undertakerClassName;
	

	/**
	 * Built in doProcess; getInformations reads it only when isStarted() is true.
	 */
	private ThreadPool<ExportRunnerImpl> pool = null;

	public ExportRunner(String[] args) {
		super(args);
	}
	
	/**
	 * Reads the three numeric and class-name properties after the parent setup, which supplies
	 * getProps().
	 */
	@Override
	protected void initialize() throws Exception {
		super.initialize();
		String sTmp = getProps().getProperty(PROP_MAX_CONCURRENT_THREADS);
		if (sTmp!=null && sTmp.length()>0) {
			try {
				maxConcurrentThreads = Integer.parseInt(sTmp);
			} catch (Throwable t) {
				
			}
		}
		try {
			String s = getProps().getProperty(PROP_PRIORITY_LEVEL);
			if (s!=null && s.length()>0) {
				priorityLevel = Integer.parseInt(s);
			}
		} catch (Throwable t) {
		}
		// May be null or empty; MyExporter then falls back to its default undertaker class.
		this.undertakerClassName = getProps().getProperty(PROP_UNDERTAKER);
	}
	
	/**
	 * Work queue selection: one connection is held while reading the parameter and the job rows,
	 * then released in finally before the pool runs, so workers take their own connections.
	 */
	@Override
	protected void doProcess() throws Exception {
		logger.debug("running export.runner for priority "+priorityLevel);
		Connection con = null;
		Statement st = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList<ExportRunnerImpl> threads = new ArrayList<ExportRunnerImpl>();
		try {
			con = PoolManager.getInstance().getConnection();
				String sqlParam = "SELECT PARAM_VALUE FROM PARAMETERS WHERE PARAM_NAME='export.temp.directory'";
				st = con.createStatement();
				rs = st.executeQuery(sqlParam);
				if (!rs.next()) {
					logger.error("parameter 'export.temp.directory' not set !");
					throw new Exception("parameter 'export.temp.directory' not set !");
				} else {
					exportTempDirectory = rs.getString(1);
				}
				// Closed here because rs is reassigned below and the finally block only sees the
				// second result set.
				rs.close();
				
			String statusColName = null;
			if ("mysql".equals(DataLayerManager.getImplementation().getLayerName())) {
				statusColName = "STATUS";
			} else if ("oracle".equals(DataLayerManager.getImplementation().getLayerName())) {
				statusColName = "EXPORT_STATUS";
			}
			// With a layer other than mysql or oracle statusColName stays null and ends up inside
			// the SQL text.
			String sql = "SELECT "+
					"EXPORT_ID,"+
					" UTI_LOGIN"+
					" FROM EXPORT_JOBS"+ 
					" WHERE "+statusColName+"=1"+
					" AND PRIORITY=?"+
					" AND CLEANED IS NULL"
					;
			ps = con.prepareStatement(sql);
			ps.setInt(1, priorityLevel);
			rs = ps.executeQuery();
			while (rs.next()) {
				Long exportId = rs.getLong(1);
				String user = rs.getString(2);
				logger.debug("planning ("+exportId+","+user+") for priority "+priorityLevel+" - threads.size="+threads.size());
				// Every worker gets the same documents model and post-processor list; the temp
				// directory is the one read above.
				ExportRunnerImpl impl = new ExportRunnerImpl(exportId, user, priorityLevel, exportTempDirectory, BatchRunner.getInstance().getDocuments(), undertakerClassName, getPostProcessors());
				logger.debug("ExportRunnerImpl created");
				threads.add(impl);
				logger.debug("thread "+exportId+","+user+"added, size is now "+threads.size());
			}
			// lancement des threads :
			logger.debug("creating pool for priority "+priorityLevel);
			// An empty result still creates and starts a pool with no threads.
			pool = new ThreadPool<ExportRunnerImpl>(threads);
			logger.debug("starting pool for priority "+priorityLevel+" with "+maxConcurrentThreads+" max concurrent threads");
			pool.start(maxConcurrentThreads);
		} catch (SQLException sqlEx) {
			logger.error("doProcess()", sqlEx);
			throw sqlEx;
		} catch (Throwable t) {
			t.printStackTrace();
			throw t;
		} finally {
			try {
				if (rs!=null) rs.close();
				if (ps!=null) ps.close();
				if (st!=null) st.close();
			} catch (SQLException e) {
				logger.error("doProcess()", e);
			}
			if (con!=null) {
				PoolManager.getInstance().releaseConnection(con);
			}
		}
		
	}

	/**
	 * @see Batch#getResumeTraitement()
	 */
	public String getResumeTraitement() {
		return "export.runner.resume";
	}

	/**
	 * @see Batch#typeTraitementRefCode()
	 */
	public String typeTraitementRefCode() {
		// Includes the priority, e.g. "export.runner<2>", so runners for different levels are told
		// apart.
		return "export.runner<"+priorityLevel+">";
	}

	/**
	 * @see Batch#getInformations()
	 */
	public String getInformations() {
		// For a started runner, lists every pool thread and adds the worker's own detail only for
		// threads still alive.
		StringBuilder sb = new StringBuilder();
		if (isStarted()) {
			sb.append(this.typeTraitementRefCode()).append(" - ").append(pool.getRunningThreadCount()).append(" running thread(s)\n");
			for (ExportRunnerImpl rb : pool.getThreads()) {
				sb.append("\t").append(rb.getName()).append(": ").append(rb.isAlive()?"running":"idle").append("\n");
				if (rb.isAlive()) {
					sb.append(rb.getInformations());
				}
			}
		} else {
			sb.append(this.typeTraitementRefCode()).append(" - not started\n");
		}
		return sb.toString();
	}

	@Override
	protected String getBatchVersion() {
		return "1.0";
	}

	/**
	 * Worker thread for one (exportId, user) job; fields set during run are read later by
	 * notifyTerminated and getInformations.
	 */
	protected class ExportRunnerImpl extends RunnableBatch {
		
		private final Long exportId;
		private final String user;
		private final String exportDirectory;
		private final DocumentsModel docs;
		private final String undertakerClassName;
		private final List<String> postProcessors;
		
		private ExportJob job = null;
		private File generatedFile;
		private PostProcessor pp;
		
		/**
		 * Set at the start of notifyTerminated so getInformations can tell the main export from
		 * post-processing.
		 */
		private boolean exportTerminated = false;
		
		public ExportRunnerImpl(Long exportId, String user, int priority,
				String exportDirectory, DocumentsModel docs, String undertakerClassName, List<String> postProcessors) {
			super();
			ExportRunner.logger.debug("ExportRunnerImpl<init>("+exportId+","+user+")");
			this.exportId = exportId;
			this.user = user;
			this.exportDirectory = exportDirectory;
			this.docs = docs;
			this.undertakerClassName = undertakerClassName;
			this.postProcessors = postProcessors;
			setName("ExportRunnerImpl<"+exportId+","+user+">");
			// Priority level 2 maps to Thread.MIN_PRIORITY, every other level to Thread.NORM_PRIORITY.
			switch(priority) {
				case 2:
					setPriority(Thread.MIN_PRIORITY);
					break;
				default:
					setPriority(Thread.NORM_PRIORITY);
			}
		}

		/**
		 * <p>l'opération qui lance l'export.</p>
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// Order matters: the row is marked 2 with a run date before any export work, so a
			// later doProcess pass selecting status 1 does not plan it again.
			ExportRunner.logger.debug("running ExportRunnerImpl for "+user+"/"+exportId);
			Connection con = null;
			File temp = null;

			String statusColName = null;
			String currentDate = null;
			try {
				if ("mysql".equals(DataLayerManager.getImplementation().getLayerName())) {
					statusColName = "STATUS";
					currentDate = "NOW()";
				} else if ("oracle".equals(DataLayerManager.getImplementation().getLayerName())) {
					statusColName = "EXPORT_STATUS";
					currentDate = "SYSDATE";
				}

				// The job is loaded before the connection is taken; failures here reach the catch
				// with con still null.
				job = DataLayerManager.getImplementation().getExportJob(exportId, user);
				con = PoolManager.getInstance().getConnection();
				String sql = "UPDATE EXPORT_JOBS SET "+statusColName+"="+2+", RUN_DATE="+currentDate+" WHERE EXPORT_ID=? AND UTI_LOGIN=?" ;
				PreparedStatement ps = con.prepareStatement(sql);
				ps.setLong(1, exportId);
				ps.setString(2, user);
				ps.executeUpdate();
				ps.close();
				// The connection is released and nulled right away, so the error path obtains a
				// fresh one and finally does not release it twice.
				PoolManager.getInstance().releaseConnection(con);
				con = null;

				DataResultSet drs = job.getDataResultSet();
				
				File dir = new File(exportDirectory);
				// createTempFile reserves a unique name such as exp-123.tmp; deleting it and
				// calling mkdir reuses that name as a private directory for this job.
				temp = File.createTempFile("exp-", null, dir);
				temp.delete();
				temp.mkdir();
				
				String fileName = null;
				// The check ignores case, so "Report.XLS" is kept as is while "report" becomes
				// "report.xls".
				if (job.getFileName().toLowerCase().endsWith(".xls")) {
					fileName = job.getFileName();
				} else {
					fileName = job.getFileName().concat(".xls");
				}
				generatedFile = new File(temp, fileName);
				DocumentModel dm = docs.getDocumentById(job.getDocumentId());
				// A local User that grants every check is passed to the config lookup.
				User u = new User(user);
				ExportRunner.logger.debug("getting ConfigModel");
				ConfigModel cm = DataLayerManager.getImplementation().getConfigExport(job.getDocumentId(), job.getEtatId(), job.getExportConfigId().toString(), u);
				ExportRunner.logger.debug("creating MyExporter");
				MyExporter exporter = new MyExporter(
						generatedFile, drs, dm,
						job.getEtatId(),
						dm.getEtatById(job.getEtatId()).getElementById(job.getElementId()),
						cm, 
						this, undertakerClassName);
				ExportRunner.logger.debug("running myExporter");
				// Runs the export on this thread; runImmediatly ends by calling notifyTerminated.
				exporter.runImmediatly();
			} catch (Exception ex) {
				ExportRunner.logger.error("run()", ex);
				// Writes status 5 with the exception message; an SQL failure here is only logged.
				try {
					if (con==null) 
						con = PoolManager.getInstance().getConnection();
					String sql = "UPDATE EXPORT_JOBS SET "+statusColName+"="+5+", ERROR_MESSAGE=? WHERE EXPORT_ID=? AND UTI_LOGIN=?" ;
					PreparedStatement ps = con.prepareStatement(sql);
					ps.setString(1, ex.getMessage());
					ps.setLong(2, exportId);
					ps.setString(3, user);
					ps.executeUpdate();
					ps.close();
				} catch (SQLException sqlEx) {
					ExportRunner.logger.error("run()", sqlEx);
				}
				// cleanup directory.
				if (temp!=null && temp.exists()) {
					if (temp.isDirectory()) {
						try {
							FileUtils.dropRecursiveDirectory(temp);
						} catch (Exception e) { }
					} else {
						temp.delete();
					}
				}
			} finally {
				if (con!=null) {
					PoolManager.getInstance().releaseConnection(con);
				}				
			}
		}

		/**
		 * Finishing step: stores the absolute path of the generated file, then runs each
		 * post-processor, then writes status 3; any exception writes status 5 instead and removes
		 * the file's directory.
		 */
		public void notifyTerminated() {
			exportTerminated = true;
			Connection con = null;
			String statusColName = null;
			try {
				if ("mysql".equals(DataLayerManager.getImplementation().getLayerName())) {
					statusColName = "STATUS";
				} else if ("oracle".equals(DataLayerManager.getImplementation().getLayerName())) {
					statusColName = "EXPORT_STATUS";
				}
				con = PoolManager.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("UPDATE EXPORT_JOBS SET GENERATED_FILE_NAME=? WHERE EXPORT_ID=? AND UTI_LOGIN=?" );
				ps.setString(1, generatedFile.getAbsolutePath());
				ps.setLong(2, exportId);
				ps.setString(3, user);
				ps.executeUpdate();
				ps.close();
				PoolManager.getInstance().releaseConnection(con);
				con = null;

				// The path is set on the job before the loop so post-processors given the job can
				// find the file.
				job.setGeneratedFileName(generatedFile.getAbsolutePath());

				// Each class name needs a no-arg constructor; one that fails to load or
				// instantiate is logged and skipped, the others still run in list order.
				for (String ppClazz : postProcessors) {
					pp = null;
					try {
						Class clazz = Class.forName(ppClazz);
						pp = (PostProcessor) clazz.newInstance();
					} catch (Exception ex) {
						ExportRunner.logger.error("instanciating post processor", ex);
					}
					if (pp != null) {
						pp.setConfigData(job);
						pp.postProcess();
					}
				}
				
				// Reached only when every post-processor returned without throwing.
				con = PoolManager.getInstance().getConnection();
				ps = con.prepareStatement("UPDATE EXPORT_JOBS SET "+statusColName+"="+3+" WHERE EXPORT_ID=? AND UTI_LOGIN=?" );
				ps.setLong(1, exportId);
				ps.setString(2, user);
				ps.executeUpdate();
				ps.close();
			} catch (Exception ex) {
				ExportRunner.logger.error("notifyTerminated()", ex);
				try {
					// The prior connection may have been released and nulled, so one is fetched
					// again when needed.
					String sql = "UPDATE EXPORT_JOBS SET "+statusColName+"="+5+", ERROR_MESSAGE=? WHERE EXPORT_ID=? AND UTI_LOGIN=?" ;
					if (con==null) 
						con = PoolManager.getInstance().getConnection();
					PreparedStatement ps = con.prepareStatement(sql);
					ps.setString(1, ex.getMessage());
					ps.setLong(2, exportId);
					ps.setString(3, user);
					ps.executeUpdate();
					ps.close();
				} catch (SQLException sqlEx) {
					//nothing
				}
				// Dropping the parent removes the whole exp- temp directory, not just the file.
				File generated = generatedFile;
				if (generated.exists()) {
					try {
						FileUtils.dropRecursiveDirectory(generated.getParentFile());
					} catch (Throwable t) {
						
					}
				}
			} finally {
				if (con != null) {
					PoolManager.getInstance().releaseConnection(con);
					con = null;
				}
			}
			// Called after the connection is released on both the success and the error path.
			getNotifier().notifyThreadStop(this);
		}
		/**
		 * @see RunnableBatch#getInformations()
		 */
		public String getInformations() {
			StringBuilder sb = new StringBuilder();
			sb.append("\t").append(getName()).append(":");
			if (isAlive()) {
				sb.append("export running.");
				if (exportTerminated) {
					sb.append(" Main export terminated.");
					if (pp!=null) {
						sb.append(" Running post-processor ").append(pp.getClass().getName()).append(".");
					}
				} else {
					sb.append(" Main export running.");
				}
			} else 
				if (ExportRunner.this.isStarted()) {
					sb.append("export fully terminated.");
				} else {
					sb.append("idle");
				}
			sb.append("\n");
			return sb.toString();
		}
	}
	
	/**
	 * Exporter bound to one worker, which it calls back when the export ends.
	 */
	private class MyExporter extends Exporter {

		private final ExportRunnerImpl impl;
		private String undertakerClassName;

		public MyExporter(File f, DataResultSet drs, DocumentModel dm, String etatId, ElementModel em, ConfigModel cf, ExportRunnerImpl notifier,
				String undertakerClassName) {
			// The application configuration comes from the enclosing runner.
			super(f, drs, dm, etatId, em, cf, ExportRunner.this.getApplicationConfiguration());
			this.undertakerClassName = undertakerClassName;
			// The parameter is reassigned only so the default class name is stored on the field.
			if (undertakerClassName==null || undertakerClassName.length()==0) {
				undertakerClassName = "fr.quanenix.finances.cp.obmevo.export.JxlExporter";
				this.undertakerClassName = undertakerClassName;
			}
			impl = notifier;
		}
		
		/**
		 * <p>cette méthode sert en mode "pas en thread" pour être joignable, contrôlable et 
		 * cleanupable.</p>
		 * @throws Exception 
		 */
		public void runImmediatly() throws Exception {
			// Export, cleanup, then the worker's completion step, all on the calling thread, so
			// run() sees any exception from doExport.
			doExport();
			cleanAfterRun();
			impl.notifyTerminated();
		}
		
		/**
		 * @see fr.quanenix.finances.cp.obmevo.export.Exporter#done()
		 */
		protected void done() {
			ExportRunner.logger.debug("MyExporter.done()");
			super.done();
			// Another route from Exporter into the worker's completion step.
			impl.notifyTerminated();
		}

		
		/**
		 * @see fr.quanenix.finances.cp.obmevo.export.Exporter#getUndertaker()
		 */
		protected ExportUndertaker getUndertaker(){
			// Loads the undertaker by name and calls its constructor taking a single Exporter,
			// passing this exporter.
			try {
				Class undertakerClass;
				
				undertakerClass = Class.forName(undertakerClassName);
				Class[] exporterArgsClass = {Exporter.class};
				Object[] exporterArgs = {this};
	
				Constructor constructor = undertakerClass.getConstructor(exporterArgsClass);
				return (ExportUndertaker)constructor.newInstance(exporterArgs);
				
			} catch (ClassNotFoundException e) {
				ExportRunner.logger.error("", e);
			} catch (NoSuchMethodException e) {
				ExportRunner.logger.error("", e);
			} catch (InstantiationException e) {
				ExportRunner.logger.error("", e);
			} catch (IllegalAccessException e) {
				ExportRunner.logger.error("", e);
			} catch (IllegalArgumentException e) {
				ExportRunner.logger.error("", e);
			} catch (InvocationTargetException e) {
				ExportRunner.logger.error("", e);
			}
			// Every reflection failure is logged and yields null.
			return null;
		}
	}

	/**
	 * User built only from a login: every permission check returns true, and both id and display
	 * name are the login.
	 */
	private class User implements ObmevoUser {

		private final String userId;
		
		public User(String userId) {
			this.userId = userId;
		}
		
		public boolean hasCollectivite(String value, DocumentModel dm) {
			return true; 
		}

		public boolean hasDocument(String documentId) {
			return true; 
		}

		public boolean hasRole(String role) {
			return true; 
		}

		public String getDisplayName() {
			return userId;
		}

		public String getId() {
			return userId;
		}
		
	}

}
