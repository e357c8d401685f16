/*
 * Stores and reads a user's imports: it lists recent ones, creates a new one, and loads one import
 * together with its XEM_IMPORTS_FILES rows. Creating an import moves the uploaded file into a
 * per-import folder under the import directory and then inserts the XEM_IMPORTS row. That
 * directory is read once from the "import.directory" parameter and kept in a static field. Each
 * database method borrows a pooled connection and gives it back in finally. SQL failures are
 * logged and turned into an empty list or null, so callers never see the exception.
 */
package fr.quanenix.finances.dgfip.obmevo.web.imports;

import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.PoolManager;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.JdbcUtils;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.PStmtBinder;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.RowMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ImportHelper {

	private static final Logger logger = Logger.getLogger(ImportHelper.class);
	
	
	// le status de la ligne d'import signifie :
	/** en cours d'ecoute par la tache de demon */
	public static final int IMPORT_STATUS_PENDING = 0;
	/** en cours d'analyse de l'archive */
	public static final int IMPORT_STATUS_ANALYSE = 1;
	/** en attente que l'utilisateur donne les informations necessaires */
	public static final int IMPORT_STATUS_PRECISE = 2;
	/** traitement en cours */
	public static final int IMPORT_STATUS_RUNNING = 3;
	/** fin du traitement avec success */
	public static final int IMPORT_STATUS_SUCCESS = 4;
	/** fin du traitement avec erreur */
	public static final int IMPORT_STATUS_ERROR = 5;
	
	/** en attente d'import */
	public static final int IMPORT_STATUS_WAIT_FOR_IMPORT = 6;
	
	/**
	 * Indexed by the status codes above, so position i must stay the label of code i; the entities
	 * show the labels are meant to be inserted into HTML as they are.
	 */
	public static final String [] IMPORT_STATUS_LIB = {
		/** 0 */	"En attente d'analyse",
		/** 1 */	"Analyse en cours",
		/** 2 */	"Pr&eacute;cisions requises",
		/** 3 */	"En cours",
		/** 4 */	"Termin&eacute;",
		/** 5 */ 	"Erreur",
		/** 6 */	"En attente d'import"
	};
	
	/**
	 * Stays null until a lookup succeeds, so a failed lookup is tried again on the next call.
	 */
	private static File importDirectory = null;
	
	/**
	 * retourne la liste des imports de l'utilisateur qui ne sont pas termines,
	 * ainsi que ceux termines dans les sept derniers jours.
	 */
	public static List<Import> get7daysImports(ObmevoUser user) {
		// Stays the empty list if the query throws, so a database failure looks like "no imports".
		List<Import> ret = new ArrayList<Import>();
		StringBuffer sb = new StringBuffer("SELECT UTI_LOGIN,IMPORT_ID,FILE_NAME,");
		sb.append("FILE_TYPE,SUBMIT_DATE,END_DATE,STATUS,COLLECTIVITE,BUDGET,");
		sb.append("COLLECTIVITE_LIB,BUDGET_LIB,ERROR_MESSAGE ");
		sb.append("FROM XEM_IMPORTS WHERE UTI_LOGIN=? ");
		// Codes 0, 1, 2, 3 and 6 are the unfinished states and are always kept; finished ones (4
		// and 5) are kept only if END_DATE is later than midnight seven days ago. One that ended
		// yesterday shows, one that ended eight days ago does not, and a NULL END_DATE never
		// passes the date test.
		sb.append(
				"AND ("
						+ "STATUS IN (0,1,2,3,6) "
						+ "OR DATE_SUB(CURDATE(),INTERVAL 7 DAY) < END_DATE"
					+ ")"
				);
		
		Connection con = null;
		try {
			con = PoolManager.getInstance().getConnection();
			ret = JdbcUtils.queryObjects(
					con, 
					sb.toString(),
					new RowMapper() {

						@Override
						public Object map(ResultSet rs) throws SQLException {
							return new Import (rs);
						}
					}, new PStmtBinder.SimplePStmtBinderBuilder().add(user.getId()).toPStmtBinder());
		} catch (SQLException sqlEx) {
			logger.error("getImports(ObmevoUser)", sqlEx );
		} finally {
			if (con != null) {
				PoolManager.getInstance().releaseConnection(con);
			}
		}
		
		return ret;
	}

	/**
	 * Steps run in this order: fill the Import, resolve the directory, check the name, create the
	 * folder, move the file, insert the row. Any failure returns null after logging; a failure at
	 * the insert leaves the file already moved into its folder.
	 */
	public static Import newImport(ObmevoUser user, File file, String fileName, String fileType, String ipAddress) {
		Import ip = new Import();
		ip.setUserLogin(user.getId());
		ip.setStatus(IMPORT_STATUS_PENDING);
		ip.setSubmitDate(System.currentTimeMillis());
		ip.setImportId(ipAddress.concat("-").concat(Long.toString(ip.getSubmitDate().getTime())));
		ip.setFileName(fileName);
		ip.setFileType(fileType);
		
		File baseDir = getImportDirectory();
		if (baseDir == null) {
			logger.error("newImport(ObmevoUser,File,String,String): import directory unavailable");
			return null;
		}
		File importDir = new File(baseDir, ip.getImportId());
		File destFile = new File(importDir, ip.getFileName());
		try {
			// The client-supplied file name must resolve inside the import folder, so a name such
			// as "../x" or an empty name is refused before anything is written.
			if (!isInsideDirectory(importDir, destFile)) {
				logger.error("newImport(ObmevoUser,File,String,String): invalid file name " + ip.getFileName());
				return null;
			}
		} catch (IOException ioEx) {
			logger.error("newImport(ObmevoUser,File,String,String)", ioEx);
			return null;
		}
		
		// An existing folder is reused; mkdirs is tried only when it is missing.
		if (!importDir.isDirectory() && !importDir.mkdirs()) {
			logger.error("newImport(ObmevoUser,File,String,String): cannot create directory " + importDir);
			return null;
		}
		try {
			// Without a replace option, Files.move fails if the target already exists, which ends
			// the import with null.
			Files.move(file.toPath(), destFile.toPath());
		} catch (IOException ioEx) {
			logger.error("newImport(ObmevoUser,File,String,String): cannot move uploaded file to " + destFile, ioEx);
			return null;
		}
		
		Connection con = null;
		try {
			con = PoolManager.getInstance().getConnection();
			// END_DATE, collectivite, budget and error columns are left unset here; other steps
			// fill them later.
			String sql = "INSERT INTO XEM_IMPORTS(UTI_LOGIN,IMPORT_ID,FILE_NAME,FILE_TYPE,SUBMIT_DATE,STATUS) VALUES (?,?,?,?,?,?)";
			JdbcUtils.executeUpdate(
					con, 
					sql, 
					new PStmtBinder.SimplePStmtBinderBuilder()
							.add(ip.getUserLogin())
							.add(ip.getImportId())
							.add(ip.getFileName())
							.add(ip.getFileType())
							.add(ip.getSubmitDate())
							.add(ip.getStatus())
							.toPStmtBinder()
					);
			
			
		} catch (SQLException sqlEx) {
			logger.error("newImport(ObmevoUser,File,String,String)", sqlEx);
			return null;
		} finally {
			if (con != null) {
				PoolManager.getInstance().releaseConnection(con);
			}
		}
		
		return ip;
	}
	
	/**
	 * The separator is appended so that "/imp/a" does not accept "/imp/ab/f". Canonical paths
	 * resolve ".." and links. A file equal to the folder itself (for example from an empty name)
	 * lacks the trailing separator and so returns false.
	 */
	private static boolean isInsideDirectory(File dir, File f) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return f.getCanonicalPath().startsWith(dirPath);
	}
	
	/**
	 * Returns null when the parameter is missing or the lookup throws. The RuntimeException exists
	 * only to reach the catch and be logged. The path is cached even if mkdirs could not create
	 * it.
	 */
	public static File getImportDirectory () {
		if (importDirectory == null) {
			try {
				String sDir = DataLayerManager.getImplementation().getParameterValue("import.directory");
				if (sDir == null) {
					throw new RuntimeException("import.directory parameter is not set !");
				}
				File f = new File(sDir);
				if (!f.exists()) {
					f.mkdirs();
				}
				importDirectory = f;
			} catch (Exception ex ) {
				logger.error("getImportDirectory()", ex);
			}
		}
		return importDirectory;
	}
	
	
	/**
	 * Filtering on both login and ID means another user's import ID yields null. Sub-files are
	 * fetched on the same connection only when the import row exists. If that second query fails,
	 * the import is still returned, without its file list set.
	 */
	public static Import getImport (ObmevoUser user, String importId) {
		
		Import ret = null;
		Connection con = null;
		StringBuffer importSb =  new StringBuffer("SELECT UTI_LOGIN,IMPORT_ID,FILE_NAME,FILE_TYPE,SUBMIT_DATE,END_DATE,STATUS,");
		importSb.append("COLLECTIVITE,BUDGET,COLLECTIVITE_LIB,BUDGET_LIB,ERROR_MESSAGE FROM XEM_IMPORTS");
		importSb.append(" WHERE UTI_LOGIN=? AND IMPORT_ID=?");
		
		
		// The columns are in the order the ImportFile ResultSet constructor reads them.
		StringBuffer importFileSb = new StringBuffer("SELECT IMPORT_ID,SUB_FILE_NAME,FILE_TYPE,STATUS,COLLECTIVITE,BUDGET,COLLECTIVITE_LIB,BUDGET_LIB,ERROR_MESSAGE FROM XEM_IMPORTS_FILES");
		importFileSb.append(" WHERE IMPORT_ID=?");
		
		try {
			con = PoolManager.getInstance().getConnection();
			ret = (Import) JdbcUtils.queryObject(
					con, 
					importSb.toString(), 
					new RowMapper () {
						@Override
						public Object map(ResultSet rs) throws SQLException {
							return new Import(rs);
						}
					},
					new PStmtBinder.SimplePStmtBinderBuilder()
							.add(user.getId())
							.add(importId)
							.toPStmtBinder()
					);
			
			if (ret != null) {
				List<ImportFile> files = JdbcUtils.queryObjects(
						con,
								importFileSb.toString(), 
								new RowMapper() {
									@Override
									public Object map (ResultSet rs) throws SQLException {
										return new ImportFile(rs);
									}
								}, 
								new PStmtBinder.SimplePStmtBinderBuilder().add(importId).toPStmtBinder()
								);
				ret.setImportFiles(files);
			}
			
			
		} catch (SQLException sqlEx) {
			logger.error("getImports(ObmevoUser)", sqlEx );
		} finally {
			if (con != null) {
				PoolManager.getInstance().releaseConnection(con);
			}
		}
		return ret;
	}
}
