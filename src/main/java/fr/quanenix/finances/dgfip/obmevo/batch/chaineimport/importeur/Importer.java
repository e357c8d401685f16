/*
 * Runs queued archive imports in batch: doProcess takes a process-wide lock, reads up to three
 * times maxConcurrentThreads IMPORT_JOBS rows in status ASKED (oldest request first) and hands
 * each to an ImporterImpl on a fixed thread pool. Each worker marks its row RUNNING, finds the
 * archive file and the rules file named by the job's scheme, runs an ArchiveImporter, then writes
 * TERMINATED or ERROR and attaches a gzipped per-thread log to its Traitement. initialize must run
 * first: it builds the archive locator and loads oldConfig, which workers may swap in through
 * preImport and which is dropped only once the pool has finished. The static helpers let other
 * code create, detect and cancel jobs.
 */
package fr.quanenix.finances.dgfip.obmevo.batch.chaineimport.importeur;

import fr.quanenix.finances.cp.obmevo.importers.batch.ImportServiceBatchProvider;
import fr.quanenix.finances.dgfip.logs.MultiThreadAppender;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.batch.Batch;
import fr.quanenix.finances.dgfip.obmevo.batch.BatchRunner;
import fr.quanenix.finances.dgfip.obmevo.batch.suivi.Traitement;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentsModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.data.ArchiveLocator;
import fr.quanenix.finances.dgfip.obmevo.data.BasicArchiveLocator;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.PoolManager;
import fr.quanenix.finances.dgfip.obmevo.importers.ImportServiceProvider;
import fr.quanenix.finances.dgfip.obmevo.importers.archives.ArchiveImporter;
import fr.quanenix.finances.dgfip.obmevo.importers.archives.rules.RulesModel;
import fr.quanenix.finances.dgfip.obmevo.importers.archives.rules.RulesParser;
import fr.quanenix.finances.dgfip.obmevo.importers.archives.rules.SectionModel;
import fr.quanenix.finances.dgfip.obmevo.utils.Errors;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import nu.xom.Attribute;
import nu.xom.Document;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.xml.sax.SAXException;

/**
 * importeur d'archives
 * cette version n'a pas d'interface spécifique, c'est un batch pur sur 
 * la table IMPORT_JOBS
 */
public class Importer extends Batch {
    /**
     * Used as the type reference code and as the prefix of each worker's Traitement label, e.g.
     * "archive.import<abc.xar>".
     */
    public static final String BATCH_NAME = "archive.import";
    /**
     * Values written to IMPORT_JOBS.IMPORT_STATUS: only ASKED rows are picked up, ASKED and
     * RUNNING count as open, and a worker ends a job as TERMINATED or ERROR.
     */
    public static final int IMPORT_JOB_STATUS_ASKED = 0;
    public static final int IMPORT_JOB_STATUS_CANCELED = -1;
    public static final int IMPORT_JOB_STATUS_RUNNING = 1;
    public static final int IMPORT_JOB_STATUS_ERROR = 2;
    public static final int IMPORT_JOB_STATUS_TERMINATED = 3;
    
    private static final Logger logger = Logger.getLogger(Importer.class);
    
    /**
     * Pool size, and with it the cap on jobs read per run (three times this value, so six by
     * default).
     */
    private int maxConcurrentThreads = 2;
    private File pre2010ConfDir = null;
    private String sectionName;
    private ArchiveLocator archiveLocator;
    private File rootTempDirectory;
    private File rulesDirectory;
    private boolean dropLogFilesAfterImport = false;
    
    public Importer(String[] args) {
        super(args);
    }
    
    
    
    /**
     * Reads the batch properties into the fields; an exception thrown here stops the batch before
     * doProcess can run.
     */
    @Override
    protected void initialize() throws Exception {
        String value = getProps().getProperty("max.concurrent.threads");
        // Integer.parseInt also throws on a missing (null) property, so any absent or bad value is
        // logged and the default of 2 is kept.
        try {
            maxConcurrentThreads = Integer.parseInt(value);
        } catch (Exception ex) {
            logger.error("max.concurrent.threads="+value+" : nombre invalide");
        }
        value = null;
        value = getProps().getProperty("pre2010.sur-chiffres.documents-def");
        value = value.replaceAll("%basedir%", BatchRunner.getCanonicalBaseDir());
        pre2010ConfDir = new File(value);
        sectionName = getProps().getProperty("section.pre2010.name");
        // archive.locator takes precedence over xar.storage; the named class is built through its
        // no-argument constructor and must implement ArchiveLocator.
        if(!StringUtils.isEmpty(getProps().getProperty("archive.locator"))) {
            String archiveLocatorClassName = getProps().getProperty("archive.locator");
            Class clazz = Class.forName(archiveLocatorClassName);
            archiveLocator = (ArchiveLocator)clazz.newInstance(); 
        } else if(!StringUtils.isEmpty(getProps().getProperty("xar.storage"))) {
            String xarStoragePath = getProps().getProperty("xar.storage");
            archiveLocator = new BasicArchiveLocator(xarStoragePath);
        } else {
            throw new Exception("le paramètre 'archive.locator' ou 'xar.storage' doit être renseigné");
        }
        archiveLocator.initialize();
        
        value = null;
        value = getProps().getProperty("temp.directory");
        // When temp.directory is absent the JVM temp directory is used; workers create one
        // subdirectory per archive under it.
        if(value == null) {
            // default on Java temp directory
            value = System.getProperty("java.io.tmpdir");
        }
        
        rootTempDirectory = new File(value);
        
        value = null;
        value = getProps().getProperty("rules.directory");
        value = value.replaceAll("%basedir%", BatchRunner.getCanonicalBaseDir());
        rulesDirectory = new File(value);
        // chargement de l'ancien document de conf pour les schemes d'import BL
        LocalLoader ll = new LocalLoader();
        // Loaded once per initialize; preImport in the workers may substitute this model for
        // archives whose exercice is before 2011.
        oldConfig = ll.loadConfigFromFiles(pre2010ConfDir.getAbsolutePath());
        if("true".equals(getProps().getProperty("drop.log.files.after.import"))) {
            dropLogFilesAfterImport = true;
        }
    }

    /**
     * Does nothing when another Importer in the same JVM holds the static lock; otherwise
     * clearLock in the finally block always releases it, even after a failure.
     */
    @Override
    protected void doProcess() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(maxConcurrentThreads);
        if(checkNotRunning()) {
            Connection con = null;
            try {
                con = PoolManager.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("select IMPORT_ID, ARCHIVE_NAME, EXERCICE, USER_LOGIN, "
                        + "IMPORT_SCHEME FROM IMPORT_JOBS WHERE IMPORT_STATUS=? ORDER BY DATE_DEMANDE ASC");
                ps.setInt(1, IMPORT_JOB_STATUS_ASKED);
                ResultSet rs = ps.executeQuery();
                
                int count = 0;
                // The count check is tested after rs.next, so at most maxConcurrentThreads*3 jobs
                // are submitted per run; e.g. with 2 threads, rows 7 and later wait for the next
                // run while staying ASKED.
                while(rs.next() && count < maxConcurrentThreads *3) {
                    count++;
                    int i = 1;
                    long importId = rs.getLong(i++);
                    String archiveName = rs.getString(i++);
                    String exercice = rs.getString(i++);
                    String user = rs.getString(i++);
                    String scheme = rs.getString(i++);
                    ImporterImpl ii = new ImporterImpl(importId, archiveName, exercice, user, scheme);
                    logger.debug("submitting importId="+importId+" for "+archiveName);
                    pool.submit(ii);
                }
                rs.close();
                // shutdown accepts no new tasks, and the long awaitTermination makes this thread
                // wait until every submitted import has ended before oldConfig is released.
                pool.shutdown();
                pool.awaitTermination(100, TimeUnit.DAYS);
                // Dropped only here because running workers read oldConfig in preImport.
                oldConfig.prepareForUnload();
                // si ca disparait de l'autre coté, c'est pas grave.
                oldConfig = null;
            } catch (Exception ex) {
                logger.error("doProcess()", ex);
            } finally {
                if(con != null) {
                    PoolManager.getInstance().releaseConnection(con);
                }
                clearLock();
            } 
        } else {
            return;
        }
    }
        

    @Override
    public String getResumeTraitement() {
        return "En cours d'execution";
    }

    @Override
    public String typeTraitementRefCode() {
        return BATCH_NAME;
    }

    @Override
    public String getInformations() {
        // information en cours d'execution
        return "";
    }

    @Override
    protected String getBatchVersion() {
        return "1.0";
    }
    
    
    
    /**
     * One import job run on the pool; the connection is held only while updating the row, not
     * during the import itself.
     */
    private class ImporterImpl extends Batch.RunnableBatch {
        Traitement traitement;
        long importId;
        String archiveName;
        String user;
        String scheme;
        
        
        /**
         * The exercice argument is not stored; preImport reads the year from the archive manifest
         * instead.
         */
        public ImporterImpl(long importId, String archiveName, String exercice, String user, String scheme) {
            traitement = new Traitement(Importer.class, BATCH_NAME+"<"+archiveName+">");
            this.importId = importId;
            this.archiveName = archiveName;
            this.user = user;
            this.scheme = scheme;
        }

        @Override
        public String getInformations() {
            return "Importing";
        }

        @Override
        public void run() {
            Connection con = null;
            try {
                // The RUNNING update is committed on its own connection, released right after so
                // no pool connection is held through doImport.
                con = PoolManager.getInstance().getConnection(); 
                PreparedStatement ps = con.prepareStatement("UPDATE IMPORT_JOBS SET IMPORT_STATUS=? WHERE IMPORT_ID=?");
                ps.setInt(1, IMPORT_JOB_STATUS_RUNNING);
                ps.setLong(2, importId);
                ps.executeUpdate();
                ps.close();
                PoolManager.getInstance().releaseConnection(con);
                con = null; 
                // Looks first for the first volume, e.g. "abc.xar" becomes "abc_1.xar", then falls
                // back to the plain name.
                String archiveFirstVolume = FilenameUtils.getBaseName(archiveName)+"_1."+FilenameUtils.getExtension(archiveName);
                File archiveFile = archiveLocator.getArchiveLocation(archiveFirstVolume);

                if(!archiveFile.exists()) {
                    // fallback : try to find the file named with the name given in the xar file
                    archiveFile = archiveLocator.getArchiveLocation(archiveName);
                    if(!archiveFile.exists()) {
                        String archiveFolder = archiveLocator.getFolder().getAbsolutePath(); 
                        logger.warn("Fichier non trouvé : ni "+archiveFirstVolume+" ni "+archiveName+" n'ont été trouvés dans "+archiveFolder);
                        // The catch below records the missing file and sets the ERROR status.
                        throw new FileNotFoundException("Fichier non trouvé : ni "+archiveFirstVolume+" ni "+archiveName+" n'ont été trouvés dans "+archiveFolder);
                    }
                }
                DocumentsModel dm = BatchRunner.getInstance().getDocuments();
                ImportServiceProvider isp = new ImportServiceBatchProvider(null, null, null);
                RulesParser rp = new RulesParser(FactoryProvider.getSaxParserFactory());
                // The scheme column is a file name relative to rules.directory; a missing file
                // fails the job through the catch below.
                File rulesFile = new File(rulesDirectory, scheme);
                if(!rulesFile.exists()) {
                    logger.error("Le fichier de règle "+scheme+" n'existe pas dans "+rulesDirectory);
                    throw new FileNotFoundException("Le fichier de règle "+scheme+" n'existe pas dans "+rulesDirectory);
                }
                rp.parse(rulesFile);
                RulesModel rules = rp.getMarshallable();
                // The anonymous subclass hooks preImport, which ArchiveImporter calls with each
                // section and the archive manifest before importing it.
                ArchiveImporter ai = new ArchiveImporter(dm, archiveFile, isp, getApplicationConfiguration(), rules) {
                    @Override
                    public void preImport(SectionModel section,
                            Document archiveManifeste) {
                                // rustine en dur sur le nom du schema, pas beau mais temporaire
                                // on suppose qu'il n'y aura pas d'import avant 2011
                                // on jauge aussi sur le cgIdColl
                                Attribute att = archiveManifeste.getRootElement().getAttribute("exercice");
                                // Both the exercice and cgIdCol attributes must be on the manifest
                                // root, otherwise the configured model is kept.
                                Attribute a2 = archiveManifeste.getRootElement().getAttribute("cgIdCol");
                                if(att != null && a2 != null) {
                                    String exercice = att.getValue();
                                    String idColl = a2.getValue();
                                    logger.debug("preImport: -exercice="+exercice+" -idColl="+idColl);                                    
                                    if(idColl.length() > 7) { // insee
                                        logger.debug("RulesModel : "+rules.getId());
                                        // All four conditions are needed to switch model, e.g.
                                        // exercice "2009", a cgIdCol of 9 characters, scheme
                                        // "import.rul.xml" and the section named by
                                        // section.pre2010.name; parseInt throws if exercice is not
                                        // numeric.
                                        if(Integer.parseInt(exercice) < 2011 && ! "import-full.rul.xml".equals(scheme) && section.getName().equals(sectionName)) {
                                            logger.debug("oldConfig set");
                                            this.setDocumentsModel(oldConfig);
                                        }
                                    }
                                }
                    }
                };
                // LocalUser answers true to every role, document and collectivite check, so the
                // import runs with the job's login and no access filtering.
                ai.setUser(new LocalUser(user));
                // Working directory named after the archive base name, removed after doImport
                // returns normally.
                File tempDir = new File(rootTempDirectory, FilenameUtils.getBaseName(archiveName));
                tempDir.mkdirs();
                ai.setLocalTempDir(tempDir);
                // The thread key is the archive base name; MultiThreadAppender.getFile is looked
                // up with the same key after the import to find this job's log file.
                MDC.put("thread.key", FilenameUtils.getBaseName(archiveName));
                // Logged at FATAL so these markers pass any logger threshold below OFF.
                logger.fatal("start.split.output");
                traitement.addMessage("I", "Début de l'import");
                Errors errors = ai.doImport();
                FileUtils.forceDelete(tempDir);
                logger.fatal("end.split.output");
                // Reacquired because the connection from the RUNNING update was released before
                // the import.
                if(con == null) {
                    con = PoolManager.getInstance().getConnection();
                }
                // Messages of WARNING severity or higher are gathered; with an error present they
                // go as "EB" and the job ends in ERROR, with warnings only as "EN" and the job
                // ends TERMINATED, e.g. one warning and no error gives "Avertissements pendant
                // l'import".
                if(errors.containsWarning()) {
                    StringBuilder sb = new StringBuilder();
                    for(Errors.Error e : errors.getErrors()) {
                        if(e.getSeverity() >= Errors.WARNING) {
                            sb.append(e.getMessage()).append("\n");
                        }
                    }
                    if(errors.containsError()) {
                        traitement.addMessage("EB", sb.toString());
                    } else {
                        traitement.addMessage("EN", sb.toString());
                    }
                    if(errors.containsError()) {
                        traitement.setResume("Import échoué");
                    } else {
                        traitement.setResume("Avertissements pendant l'import");
                    }                    
                    traitement.setEnd(System.currentTimeMillis());
                    ps = con.prepareStatement("UPDATE IMPORT_JOBS SET IMPORT_STATUS=? WHERE IMPORT_ID=?");
                    if(errors.containsError()) {
                        ps.setInt(1, IMPORT_JOB_STATUS_ERROR);
                    } else {
                        ps.setInt(1, IMPORT_JOB_STATUS_TERMINATED);
                    }
                    ps.setLong(2, importId);
                    ps.executeUpdate();
                    ps.close();
                } else {
                    ps = con.prepareStatement("UPDATE IMPORT_JOBS SET IMPORT_STATUS=? WHERE IMPORT_ID=?");
                    ps.setInt(1, IMPORT_JOB_STATUS_TERMINATED);
                    ps.setLong(2, importId);
                    ps.executeUpdate();
                    ps.close();
                    traitement.setEnd(System.currentTimeMillis());
                    traitement.setResume("Import terminé");
                }
                // The log is gzipped in memory in 2048-byte chunks and stored as the Traitement's
                // binary data; the file is deleted only when drop.log.files.after.import is
                // "true".
                File logFile = MultiThreadAppender.getFile(MDC.get("thread.key"));
                if(logFile != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    GZIPOutputStream gz = new GZIPOutputStream(baos);
                    FileInputStream fis = new FileInputStream(logFile);
                    byte[] buff = new byte[2048];
                    int read = 0;
                    while((read = fis.read(buff)) > 0) {
                        gz.write(buff, 0, read);
                    }
                    fis.close();
                    gz.flush();
                    gz.close();
                    traitement.setBinaryData(baos.toByteArray());
                    if(dropLogFilesAfterImport) {
                        FileUtils.forceDelete(logFile);
                    }
                }
                // Clears the MDC of this pool thread so the key does not carry over to the next
                // job it runs.
                MDC.clear();
            } catch (Exception ex) {
                // getMessage may be null for some exceptions. The status is set to ERROR, with a
                // new connection when the one of the RUNNING update was already released.
                traitement.addMessage("EB", ex.getMessage());
                {
                    // A failure to write the ERROR status is only logged, so run never throws and
                    // the pool thread stays usable.
                    try {
                        if(con == null) con = PoolManager.getInstance().getConnection();
                        PreparedStatement ps = con.prepareStatement("UPDATE IMPORT_JOBS SET IMPORT_STATUS=? WHERE IMPORT_ID=?");
                        ps.setInt(1, IMPORT_JOB_STATUS_ERROR);
                        ps.setLong(2, importId);
                        ps.executeUpdate();
                        ps.close();
                    } catch (SQLException sqlEx) {
                        logger.error("setting status to error", sqlEx); 
                    }
                }                
            } finally {
                // Releases whichever connection is still held: the reacquired one, or one taken in
                // the catch.
                if(con != null) {
                    PoolManager.getInstance().releaseConnection(con);
                }
            }
        }

    }
    
    
    
    /**
     * Static, so the single-run lock is shared by every Importer in the JVM.
     */
    private static final Object locker = new Object();
    private static int instanceCount = 0;
    private static Object instance = null;
    
    /**
     * Claims the lock atomically and records the owner; returns false when another instance
     * already holds it.
     */
    private boolean checkNotRunning() {
        synchronized(Importer.locker) {
            if(instanceCount == 0) {
                instanceCount++;
                instance = this;
                return true;
            } else {
                return false;
            }
        }
    }
    
    /**
     * Only the owning instance can release, so a call from an instance that never got the lock
     * leaves it untouched.
     */
    private void clearLock() {
        synchronized(Importer.locker) {
            if(instance == this) {
                instanceCount--;
                instance = null;
            } 
        }
    }
    
    private DocumentsModel oldConfig = null;
    

    // sub class to load the old DocumentsModel
    private class LocalLoader  extends Loader {
        public LocalLoader() {
            super();
        }
        public DocumentsModel loadConfigFromFiles(String repertoires) throws SAXException, ParserConfigurationException, IOException  {
            return __loadConfigFromFiles(repertoires);
        }
    }
    
    /**
     * Returns true when at least one row for this archive name and exercice is ASKED or RUNNING;
     * SQL errors are logged and rethrown.
     */
    public static boolean doesOpennedTaskExistsForArchive(String archiveName, String exercice) throws SQLException {
        boolean ret = false;
        Connection con = null;
        try {
            con = PoolManager.getInstance().getConnection();
            PreparedStatement ps = con.prepareStatement("SELECT IMPORT_ID FROM IMPORT_JOBS WHERE ARCHIVE_NAME=? AND EXERCICE=? AND IMPORT_STATUS IN (?,?)");
            int i = 1;
            ps.setString(i++, archiveName);
            ps.setString(i++, exercice);
            ps.setInt(i++, IMPORT_JOB_STATUS_ASKED);
            ps.setInt(i++, IMPORT_JOB_STATUS_RUNNING);
            ResultSet rs = ps.executeQuery();
            ret = rs.next();
            rs.close();
            ps.close();
        } catch (SQLException ex) {
            logger.error("doesOpennedTaskExistsForArchive(String)", ex);
            throw ex;
        } finally {
            if(con != null) {
                PoolManager.getInstance().releaseConnection(con);
            }
        }
        return ret;
    }
    
    /**
     * Marks every ASKED or RUNNING row for the archive name as CANCELED, whatever the exercice;
     * nothing here stops a worker already running, whose final update by IMPORT_ID writes its own
     * status.
     */
    public static void cancelTasksForArchive(String archiveName)throws SQLException {
        Connection con = null;
        try {
            con = PoolManager.getInstance().getConnection();
            PreparedStatement ps = con.prepareStatement("UPDATE IMPORT_JOBS SET " +
                    "IMPORT_STATUS=? WHERE ARCHIVE_NAME=? AND IMPORT_STATUS IN (?,?)");
            // on passe les imports en annulé
            ps.setInt(1, IMPORT_JOB_STATUS_CANCELED);
            
            ps.setString(2, archiveName);
            ps.setInt(3, IMPORT_JOB_STATUS_ASKED);
            ps.setInt(4, IMPORT_JOB_STATUS_RUNNING);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            logger.error("cancelTasksForArchive(String)", ex);
            throw ex;
        } finally {
            if(con != null) {
                PoolManager.getInstance().releaseConnection(con);
            }
        }

    }
    
    /**
     * Inserts a job in status ASKED; the statement depends on the JDBC URL, and for a URL
     * containing neither ":mysql:" nor ":oracle:" no row is written and no error is raised.
     */
    public static void createImportJob(String archiveName, String exercice, String importScheme, String importUser) throws SQLException {
        Connection con = null;
        try {
            con = PoolManager.getInstance().getConnection();
            if(con.getMetaData().getURL().contains(":mysql:")) {
                // IMPORT_ID is left out, so the database must generate it; the three date columns
                // are written as NULL.
                PreparedStatement ps = con.prepareStatement("INSERT INTO IMPORT_JOBS (ARCHIVE_NAME, EXERCICE, IMPORT_SCHEME, USER_LOGIN, IMPORT_STATUS," +
                        "DATE_MESSAGE, DATE_RAPPEL, DATE_CONFIRM) VALUES (?,?,?,?,?,NULL,NULL,NULL)");
                int i = 1;
                ps.setString(i++, archiveName);
                ps.setString(i++, exercice);
                ps.setString(i++, importScheme);
                ps.setString(i++, importUser);
                ps.setInt(i++, IMPORT_JOB_STATUS_ASKED);
                ps.executeUpdate();
                ps.close();
            } else if(con.getMetaData().getURL().contains(":oracle:")) {
                // soucis je ne sais pas gérer l'autoincrement avec les oracle
                long id = 0;
    			// The id is taken from the SQ_IMPORT_JOBS sequence; if the query returns no row, 1
    			// is used.
    			ResultSet rs = con.createStatement().executeQuery("SELECT SQ_IMPORT_JOBS.NEXTVAL FROM DUAL");
                if(rs.next()) {
    				id = rs.getLong(1);
                } else {
                	id = 1;
                }
                rs.getStatement().close();
                PreparedStatement ps = con.prepareStatement("INSERT INTO IMPORT_JOBS (IMPORT_ID, ARCHIVE_NAME, EXERCICE, " +
                		"IMPORT_SCHEME, USER_LOGIN, IMPORT_STATUS) VALUES (?,?,?,?,?,?)");
                int i = 1;
                ps.setLong(i++, id);
                ps.setString(i++, archiveName);
                ps.setString(i++, exercice);
                ps.setString(i++, importScheme);
                ps.setString(i++, importUser);
                ps.setInt(i++, IMPORT_JOB_STATUS_ASKED);
                ps.executeUpdate();
                ps.close();
            }
        } catch (SQLException ex) {
            logger.error("createImportJob(String,String,String)", ex);
            throw ex;
        } finally {
            if(con != null) {
                PoolManager.getInstance().releaseConnection(con);
            }
        }
    }
    
    /**
     * Fixed identity built from the job's USER_LOGIN; the id doubles as display name and every
     * permission check returns true.
     */
    private static final class LocalUser implements ObmevoUser {
        private final String userId;
        public LocalUser(String userId) {
            this.userId = userId;
        }

        public String getId() {
            return userId;
        }

        public String getDisplayName() {
            return userId;
        }

        public boolean hasRole(String role) {
            return true;
        }

        public boolean hasDocument(String document) {
            return true;
        }

        public boolean hasCollectivite(String collectivite, DocumentModel dm) {
            return true;
        }
    }
}
