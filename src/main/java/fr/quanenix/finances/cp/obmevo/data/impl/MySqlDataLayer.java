/*
 * Stores and queries XML documents in MySQL or MariaDB, and registers a factory under "mysql" when
 * the class loads. Building a layer sets up the shared connection pool once, runs the schema
 * script and then the four patches in a fixed order. storeDocument parses a document once and
 * pulls out its collectivité, budget, special keys, parents, référentiel and attachments. It then
 * gives each état its own transaction: a documents row, index rows and a SPECIAL_KEYS row. Most
 * reads go through read(), which takes and returns a pooled connection and turns a missing table
 * into null; canSee checks run before any query. XPath searches narrow candidates through
 * SPECIAL_KEYS, then load the documents in batches and test each one.
 */
package fr.quanenix.finances.cp.obmevo.data.impl;

import fr.quanenix.finances.cp.obmevo.data.impl.mysql.MySqlDataResultSet;
import fr.quanenix.finances.cp.obmevo.data.impl.mysql.PayePatch32;
import fr.quanenix.finances.cp.obmevo.data.impl.mysql.PayePatch40;
import fr.quanenix.finances.cp.obmevo.data.impl.mysql.VersementPatch32;
import fr.quanenix.finances.cp.obmevo.data.impl.mysql.VersementPatch40;
import fr.quanenix.finances.cp.obmevo.data.impl.mysql.serialization.DataResultSetWrapperModel;
import fr.quanenix.finances.cp.obmevo.data.impl.mysql.serialization.DrswParser;
import fr.quanenix.finances.cp.obmevo.data.impl.mysql.serialization.ExportJobImpl;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshalParser;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;
import fr.quanenix.finances.cp.utils.xml.xpath.FunctionResolver;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.auth.UnauthorizedException;
import fr.quanenix.finances.dgfip.obmevo.common.PJRef;
import fr.quanenix.finances.dgfip.obmevo.common.config.CollectivitePathModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.CritereModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentsMapping;
import fr.quanenix.finances.dgfip.obmevo.common.config.ElementModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.EtatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ListeResultatModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.ParentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.RechercheModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.RecherchePaireModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.SpecialKeyModel;
import fr.quanenix.finances.dgfip.obmevo.data.DataAccessException;
import fr.quanenix.finances.dgfip.obmevo.data.DataConfigurationException;
import fr.quanenix.finances.dgfip.obmevo.data.DataHandler;
import fr.quanenix.finances.dgfip.obmevo.data.DataImpl;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.data.DataResultSet;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.PoolManager;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.SQLRuntimeException;
import fr.quanenix.finances.dgfip.obmevo.data.impl.sqlconfig.PersistenceConfig;
import fr.quanenix.finances.dgfip.obmevo.data.impl.sqlconfig.TDocument;
import fr.quanenix.finances.dgfip.obmevo.data.impl.sqlconfig.TEtat;
import fr.quanenix.finances.dgfip.obmevo.data.impl.sqlconfig.TIndexTable;
import fr.quanenix.finances.dgfip.obmevo.data.ui.PatchProgress;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.JdbcUtils;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.PStmtBinder;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.RowMapper;
import fr.quanenix.finances.dgfip.obmevo.export.ConfigModel;
import fr.quanenix.finances.dgfip.obmevo.export.ExportJob;
import fr.quanenix.finances.dgfip.utils.Pair;
import fr.quanenix.finances.dgfip.utils.xml.FactoryProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Couche de données sur MySQL / MariaDB, inscrite sous le nom "mysql". À sa création elle se
 * connecte (réglages de la réserve de connexions, lus dans mysql.properties s'ils ne sont pas déjà
 * donnés), crée les tables communes (schema.sql) et passe les mises à jour de la base (patchs de
 * paye et de versement, une fois chacun, marqués dans PARAMETERS).
 * </p>
 * <p>
 * mysql.properties est le fichier nommé par la propriété système obmevo.mysql.properties, sinon
 * celui du class path.
 * </p>
 * <p>
 * Chaque type de document a ses tables, d'après sa configuration de persistance : une table des
 * documents par état (DOC_ID, COLLECTIVITE, BUDGET, DOC, ENCODING), ses tables d'index et une
 * table de référentiels (COLLECTIVITE, REPOSITORY_ID, REPOSITORY, ENCODING), créées à son premier
 * stockage.
 * </p>
 */
public class MySqlDataLayer implements DataImpl {

	/**
	 * Used both as the registration name and as the key that picks this layer's section out of the
	 * persistence configuration (getLayer).
	 */
	public static final String LAYER_NAME = "mysql";
	/**
	 * Names a system property whose value is a file path, opened with FileInputStream; when it is
	 * set, the class path resource is ignored.
	 */
	public static final String PROP_SETTINGS_FILE = "obmevo.mysql.properties";
	/**
	 * The leading slash makes Class.getResourceAsStream resolve the name from the class path root.
	 */
	public static final String SETTINGS_RESOURCE = "/mysql.properties";
	/**
	 * With no leading slash, Class.getResourceAsStream resolves this name relative to the package
	 * of MySqlDataLayer.
	 */
	public static final String SCHEMA_RESOURCE = "mysql/schema.sql";

	/** préfixe XPath des fonctions des critères (xem:StringEquals...) */
	public static final String FUNCTIONS_PREFIX = "xem";
	/**
	 * newXPath returns this URI for the xem prefix only when the document's own namespace context
	 * leaves that prefix unbound or bound to an empty URI.
	 */
	public static final String FUNCTIONS_NAMESPACE = "http://obmevo.org/namespaces/xpath-functions";

	/** statut d'une demande d'export en attente */
	public static final int EXPORT_STATUS_PENDING = 1;
	/**
	 * Set on every job that createExportJob inserts, together with EXPORT_STATUS_PENDING.
	 */
	public static final int EXPORT_PRIORITY_NORMAL = 1;

	/**
	 * MySQL vendor error code for a missing table; read(), loadDocument and forEachDocument check
	 * it and give null or skip the rows instead of failing.
	 */
	public static final int ERR_NO_SUCH_TABLE = 1146;

	/**
	 * Used only to report a failed rollback in store; the original SQL error is still the one
	 * thrown.
	 */
	private static final Logger logger = Logger.getLogger(MySqlDataLayer.class);

	static {
		// Runs when the class is loaded; each create() builds a new layer, so every instance runs
		// the schema script and the patch checks again.
		DataLayerManager.registerDataLayer(LAYER_NAME, new DataLayerManager.DataLayerFactory() {
			public DataImpl create() throws DataConfigurationException {
				return new MySqlDataLayer();
			}
		});
	}

	/**
	 * One progress object shared by the four patches in runPatches, closed once after the last of
	 * them.
	 */
	private final PatchProgress patchProgress = new PatchProgress();
	/**
	 * Keyed by the document model's base directory and guarded by synchronizing on the map itself;
	 * nothing removes entries, so a configuration is read once per directory for the life of this
	 * instance.
	 */
	private final Map<String, PersistenceConfig> persistenceConfigs = new HashMap<String, PersistenceConfig>();
	/**
	 * Names of tables for which CREATE TABLE IF NOT EXISTS has already been issued by this
	 * instance; guarded by synchronizing on the set, and cleared when any creation fails.
	 */
	private final Set<String> createdTables = new HashSet<String>();

	/**
	 * Se connecte, crée les tables communes qui manquent et passe les mises à jour de la base.
	 * 
	 * @throws DataConfigurationException
	 *             réglages introuvables, base injoignable ou refusant la connexion
	 */
	public MySqlDataLayer() throws DataConfigurationException {
		// The pool is a process-wide singleton, so the settings file is read only by the first
		// layer built; later instances reuse the pool as it is.
		PoolManager pool = PoolManager.getInstance();
		if (!pool.isInitialized()) {
			pool.init(loadSettings());
		}
		Connection con = null;
		try {
			// A failure either to get a connection or to run a schema statement is reported as a
			// configuration error that carries the pool URL.
			con = pool.getConnection();
			createSchema(con);
		} catch (SQLException sqlEx) {
			throw new DataConfigurationException("base de données injoignable (" + pool.getUrl() + ") : " + sqlEx.getMessage(), sqlEx);
		} finally {
			// The connection goes back to the pool before the patches run.
			releaseConnection(con);
		}
		// Patches run only after createSchema has succeeded, because the constructor throws before
		// reaching this line on any schema failure.
		runPatches();
	}

	private static Properties loadSettings() throws DataConfigurationException {
		Properties props = new Properties();
		// When the system property is set, its file is used and the class path resource is not
		// tried.
		String fileName = System.getProperty(PROP_SETTINGS_FILE);
		try {
			InputStream is;
			if (fileName != null) {
				is = new FileInputStream(fileName);
			} else {
				is = MySqlDataLayer.class.getResourceAsStream(SETTINGS_RESOURCE);
				// getResourceAsStream gives null for a missing resource, which is turned into a
				// configuration error here rather than a NullPointerException at load.
				if (is == null) {
					throw new DataConfigurationException("réglages de connexion introuvables : ni " + PROP_SETTINGS_FILE + " ni " + SETTINGS_RESOURCE + " dans le class path");
				}
			}
			// The stream is closed even when Properties.load fails; the IOException then reaches
			// the catch below.
			try {
				props.load(is);
			} finally {
				is.close();
			}
		} catch (IOException ioEx) {
			// fileName is null here when the settings came from the class path resource.
			throw new DataConfigurationException("réglages de connexion illisibles : " + fileName, ioEx);
		}
		return props;
	}

	/** passe chaque instruction de schema.sql (séparées par une ligne vide) */
	private void createSchema(Connection con) throws SQLException, DataConfigurationException {
		// The whole script is read into memory as UTF-8 before any statement is executed.
		StringBuilder sb = new StringBuilder();
		try {
			InputStream is = MySqlDataLayer.class.getResourceAsStream(SCHEMA_RESOURCE);
			if (is == null) {
				throw new DataConfigurationException("schéma introuvable : " + SCHEMA_RESOURCE);
			}
			InputStreamReader r = new InputStreamReader(is, StandardCharsets.UTF_8);
			char[] buf = new char[4096];
			// The loop ends as soon as read returns -1 at end of stream.
			for (int n = r.read(buf); n > 0; n = r.read(buf)) {
				sb.append(buf, 0, n);
			}
			r.close();
		} catch (IOException ioEx) {
			throw new DataConfigurationException("schéma illisible : " + SCHEMA_RESOURCE, ioEx);
		}
		Statement st = con.createStatement();
		try {
			// A blank line (two newlines with only whitespace between them) separates statements,
			// so a single statement must not contain an empty line; "CREATE TABLE A
			// (...)\n\nCREATE TABLE B (...)" gives two blocks.
			for (String block : sb.toString().split("\\n\\s*\\n")) {
				StringBuilder stmt = new StringBuilder();
				for (String line : block.split("\\n")) {
					// A line is dropped only when its trimmed text starts with "--"; a comment
					// after code on the same line stays in the statement.
					if (!line.trim().startsWith("--")) {
						stmt.append(line).append('\n');
					}
				}
				// Blocks made only of comment lines or whitespace send nothing to the database.
				if (stmt.toString().trim().length() > 0) {
					st.executeUpdate(stmt.toString());
				}
			}
		} finally {
			// The statement is closed even when a block fails; blocks already executed are not
			// undone by this code.
			st.close();
		}
	}

	/** les mises à jour de la base, chacune passée une seule fois (marque dans PARAMETERS) */
	private void runPatches() {
		// Order is paye 32, paye 40, versement 32, versement 40; each patch receives this layer
		// and its shared PatchProgress.
		new PayePatch32(this).run();
		new PayePatch40(this).run();
		new VersementPatch32(this).run();
		new VersementPatch40(this).run();
		// Closed only after all four patches have run.
		patchProgress.close();
	}

	// ------------------------------------------------------------------ outils de la couche

	public String getLayerName() {
		return LAYER_NAME;
	}

	public Connection getConnection() throws SQLException {
		return PoolManager.getInstance().getConnection();
	}

	public void releaseConnection(Connection con) {
		PoolManager.getInstance().releaseConnection(con);
	}

	public PatchProgress getPatchProgress() {
		return patchProgress;
	}

	/** exécute une requête sur une connexion de la réserve, que l'appelant rend (rs.getStatement().getConnection()) */
	public ResultSet execute(String sql) throws SQLException {
		// On success the connection stays out of the pool; the caller must release it through the
		// result set's statement, or it is never returned.
		Connection con = getConnection();
		try {
			return con.createStatement().executeQuery(sql);
		} catch (SQLException sqlEx) {
			// On failure the connection is given back before the exception is rethrown, so the
			// caller has nothing to release.
			releaseConnection(con);
			throw sqlEx;
		}
	}

	/** la configuration de persistance du répertoire des définitions du document */
	public PersistenceConfig getPersistenceConfig(DocumentModel dm) throws DataConfigurationException {
		// Two document models with the same base directory share one configuration object.
		String dir = dm.getBaseDirectory();
		// Lookup and load happen under one lock, so concurrent callers load a directory's
		// configuration at most once.
		synchronized (persistenceConfigs) {
			PersistenceConfig ret = persistenceConfigs.get(dir);
			if (ret == null) {
				ret = PersistenceConfig.load(new File(dir));
				persistenceConfigs.put(dir, ret);
			}
			return ret;
		}
	}

	public PersistenceConfig getPersistenceConfig(DocumentModel dm, ObmevoUser user) throws DataConfigurationException {
		// The user is not consulted; every caller gets the same configuration.
		return getPersistenceConfig(dm);
	}

	private TDocument getTDocument(DocumentModel dm) throws DataConfigurationException {
		// Picks this layer's section, then the document by the model's id.
		return getPersistenceConfig(dm).getLayer(LAYER_NAME).getDocument(dm.getId());
	}

	/** le chemin (relatif au noeud de sa table) de la colonne d'index de ce nom dans un état, null s'il n'y en a pas */
	public String getIndexColumnPath(EtatModel etat, String column) throws DataConfigurationException {
		// An état absent from the configuration yields null here; the loop then runs over an empty
		// list and the method returns null.
		TEtat te = getTDocument(etat.getParent()).getEtat(etat.getId());
		for (TIndexTable it : te == null ? Collections.<TIndexTable> emptyList() : te.getIndexTables()) {
			for (TIndexTable.TColumn c : it.getColumns()) {
				// Names are compared ignoring case, and the first match wins, walking index tables
				// and then their columns in configuration order.
				if (c.getName().equalsIgnoreCase(column)) {
					return c.getPath();
				}
			}
		}
		return null;
	}

	/** un XPath avec les préfixes du document, le préfixe xem et les fonctions des critères */
	public XPath newXPath(DocumentModel dm) {
		// nc may be null for a model without namespaces; each method below then answers null,
		// except for the xem fallback.
		final NamespaceContext nc = dm.getNamespaces();
		XPath xp = FactoryProvider.getXPathFactory().newXPath();
		xp.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				String uri = nc == null ? null : nc.getNamespaceURI(prefix);
				// The document's own binding for xem takes precedence; the fallback applies only
				// when that binding is missing or empty.
				if ((uri == null || uri.length() == 0) && FUNCTIONS_PREFIX.equals(prefix)) {
					return FUNCTIONS_NAMESPACE;
				}
				return uri;
			}

			public String getPrefix(String namespaceURI) {
				return nc == null ? null : nc.getPrefix(namespaceURI);
			}

			@SuppressWarnings("rawtypes")
			public Iterator getPrefixes(String namespaceURI) {
				return nc == null ? null : nc.getPrefixes(namespaceURI);
			}
		});
		// Supplies the xem functions used by search criteria and by the date and string operators
		// further down.
		xp.setXPathFunctionResolver(new FunctionResolver());
		return xp;
	}

	private static Document parse(byte[] xml) throws DataAccessException {
		try {
			// Any parser failure, including configuration and I/O errors, is wrapped as a
			// DataAccessException with the cause kept.
			return FactoryProvider.getDocumentBuilderFactory().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (Exception ex) {
			throw new DataAccessException("document XML illisible", ex);
		}
	}

	/** nombre de documents lus en une requête par forEachDocument */
	public static final int DOCUMENTS_PER_QUERY = 50;

	/** ce que forEachDocument fait de chaque document lu */
	public interface DocumentVisitor {
		/**
		 * An exception thrown here propagates out of forEachDocument and stops the walk over the
		 * remaining documents.
		 */
		void visit(String docId, Document doc) throws SQLException, XPathExpressionException;
	}

	private String documentsTable(EtatModel etat) throws SQLException {
		try {
			// Configuration errors become SQLException so that callers running inside a Read can
			// throw them.
			return getTDocument(etat.getParent()).getEtat(etat.getId()).getDocumentsTable();
		} catch (DataConfigurationException dcEx) {
			throw new SQLException(dcEx.getMessage(), dcEx);
		}
	}

	/** un document stocké d'un état, null s'il n'est pas en base */
	public Document loadDocument(Connection con, EtatModel etat, String docId) throws SQLException {
		String table = documentsTable(etat);
		byte[] data;
		try {
			// Only DOC_ID filters this query; collectivité and budget are not checked.
			data = (byte[]) JdbcUtils.queryObject(con, "SELECT DOC FROM " + table + " WHERE DOC_ID=?", BYTES, binder(docId));
		} catch (SQLException sqlEx) {
			// A missing documents table means nothing of this état is stored yet, so it is treated
			// like an absent document.
			if (sqlEx.getErrorCode() == ERR_NO_SUCH_TABLE) {
				return null;
			}
			throw sqlEx;
		}
		return toDocument(table, docId, data);
	}

	/**
	 * Les documents stockés d'un état, lus par requêtes de DOCUMENTS_PER_QUERY documents (DOC_ID IN
	 * (...)), donnés au visiteur dans l'ordre des identifiants, chacun lu à son tour ; ceux qui ne
	 * sont pas en base (ou sans table) sont sautés.
	 */
	public void forEachDocument(Connection con, EtatModel etat, Collection<String> docIds, DocumentVisitor visitor) throws SQLException, XPathExpressionException {
		// Returns before the table lookup, so an empty input never touches the configuration or
		// the database.
		if (docIds.isEmpty()) {
			return;
		}
		String table = documentsTable(etat);
		// Copied into a list so it can be cut with subList; batches follow the collection's
		// iteration order.
		List<String> ids = new ArrayList<String>(docIds);
		for (int from = 0; from < ids.size(); from += DOCUMENTS_PER_QUERY) {
			// With 120 ids the batches are 0–49, 50–99 and 100–119, giving three queries.
			List<String> lot = ids.subList(from, Math.min(ids.size(), from + DOCUMENTS_PER_QUERY));
			// The table name comes from the configuration and is concatenated; the ids are bound
			// as parameters, one "?" each.
			StringBuilder sql = new StringBuilder("SELECT DOC_ID, DOC FROM ").append(table).append(" WHERE DOC_ID IN (");
			for (int i = 0; i < lot.size(); i++) {
				sql.append(i == 0 ? "?" : ",?");
			}
			sql.append(')');
			// Rows are matched back by DOC_ID as returned by getString; an input id that is not
			// written the same way, such as "042" for 42, is treated as absent.
			final Map<String, byte[]> data = new HashMap<String, byte[]>();
			try {
				JdbcUtils.queryObjects(con, sql.toString(), new RowMapper() {
					public Object map(ResultSet rs) throws SQLException {
						data.put(rs.getString(1), rs.getBytes(2));
						return null;
					}
				}, binder(lot.toArray()));
			} catch (SQLException sqlEx) {
				// A missing table ends the whole walk; no batch after it is queried and nothing is
				// visited.
				if (sqlEx.getErrorCode() == ERR_NO_SUCH_TABLE) {
					return;
				}
				throw sqlEx;
			}
			// Iterating the input ids rather than the rows keeps the caller's order; ids with no
			// row give null and are skipped, and an id repeated in the input is visited again.
			for (String docId : lot) {
				Document doc = toDocument(table, docId, data.get(docId));
				if (doc != null) {
					visitor.visit(docId, doc);
				}
			}
		}
	}

	private static Document toDocument(String table, String docId, byte[] data) throws SQLException {
		try {
			return data == null ? null : parse(data);
		} catch (DataAccessException daEx) {
			// The DataAccessException wrapper is dropped and its cause is kept, so the message
			// names both the document and the table.
			throw new SQLException("document " + docId + " de " + table + " illisible", daEx.getCause());
		}
	}

	/**
	 * Reads the first column as bytes; used for DOC and REPOSITORY.
	 */
	private static final RowMapper BYTES = new RowMapper() {
		public Object map(ResultSet rs) throws SQLException {
			return rs.getBytes(1);
		}
	};

	/**
	 * Reads the first column as a string; also used only to test whether a row exists.
	 */
	private static final RowMapper STRING = new RowMapper() {
		public Object map(ResultSet rs) throws SQLException {
			return rs.getString(1);
		}
	};

	/**
	 * Builds a Pair from the first two columns, as key then libellé.
	 */
	private static final RowMapper PAIR = new RowMapper() {
		public Object map(ResultSet rs) throws SQLException {
			return new Pair(rs.getString(1), rs.getString(2));
		}
	};

	private static PStmtBinder binder(Object... values) {
		// Java varargs spreads a lone Object[] argument into the parameters, which is why
		// binder(params) and binder(pj) bind each array element separately.
		return new PStmtBinder.SimplePStmtBinder(values);
	}

	/** l'utilisateur (null : tous les droits) a le type de document docCode */
	private static boolean canSeeDocument(ObmevoUser user, String docCode) {
		// A null user passes every check in this class, matching the internal callers that pass no
		// user.
		return user == null || user.hasDocument(docCode);
	}

	private static void checkCanSeeDocument(ObmevoUser user, String docCode) throws DataAccessException {
		// Throws rather than returning false, for the update and delete paths that must not go on
		// silently.
		if (!canSeeDocument(user, docCode)) {
			throw new DataAccessException("l'utilisateur " + login(user) + " n'a pas le type de document " + docCode);
		}
	}

	private static boolean canSee(ObmevoUser user, DocumentModel dm, String collectivite) {
		// Needs both the document type and the collectivité for that document model.
		return user == null || (user.hasDocument(dm.getId()) && user.hasCollectivite(collectivite, dm));
	}

	private static String login(ObmevoUser user) {
		// A null user is written as an empty login, so such calls share the same saved values and
		// requests.
		return user == null ? "" : user.getId();
	}

	/** une lecture de la couche : la connexion est prise et rendue ; une table absente donne null */
	private interface Read<T> {
		/**
		 * The body runs with a borrowed connection and must not release it; read() does that.
		 */
		T read(Connection con) throws SQLException;
	}

	private <T> T read(Read<T> r) throws DataAccessException {
		Connection con = null;
		try {
			// The connection is borrowed only for the duration of the callback.
			con = getConnection();
			return r.read(con);
		} catch (SQLException sqlEx) {
			if (sqlEx.getErrorCode() == ERR_NO_SUCH_TABLE) {
				// Any callback that hits a missing table yields null, so callers must be ready for
				// a null result even when the query itself never returns one.
				return null;
			}
			// The SQLException is kept as the cause; getParameterValue and setParameterValue rely
			// on this to unwrap it.
			throw new DataAccessException(sqlEx.getMessage(), sqlEx);
		} finally {
			// Runs on success, on the null return and on failure alike.
			releaseConnection(con);
		}
	}

	// ------------------------------------------------------------------ paramètres

	public String getParameterValue(final String name) {
		try {
			// Gives null when the PARAMETERS table is missing, through read().
			return read(new Read<String>() {
				public String read(Connection con) throws SQLException {
					return (String) JdbcUtils.queryObject(con, "SELECT PARAM_VALUE FROM PARAMETERS WHERE PARAM_NAME=?", STRING, binder(name));
				}
			});
		} catch (DataAccessException daEx) {
			// Rethrown unchecked with the original SQLException, so callers need no throws clause.
			throw new SQLRuntimeException((SQLException) daEx.getCause());
		}
	}

	public void setParameterValue(final String name, final String value) {
		try {
			read(new Read<Object>() {
				public Object read(Connection con) throws SQLException {
					// Upsert: the value is bound twice, once for the insert and once for the
					// duplicate-key update.
					return JdbcUtils.executeUpdate(con, "INSERT INTO PARAMETERS (PARAM_NAME, PARAM_VALUE) VALUES (?,?) ON DUPLICATE KEY UPDATE PARAM_VALUE=?", binder(name, value, value));
				}
			});
		} catch (DataAccessException daEx) {
			throw new SQLRuntimeException((SQLException) daEx.getCause());
		}
	}

	// ------------------------------------------------------------------ documents

	private void createDocumentTables(Connection con, TDocument td, TEtat te) throws SQLException {
		// Creation runs under the set's lock, so two threads storing their first documents do not
		// both issue DDL for the same names.
		synchronized (createdTables) {
			Statement st = con.createStatement();
			try {
				// add returns false for a name already handled, which skips its statement; états
				// that share a table create it only once.
				if (createdTables.add(te.getDocumentsTable())) {
					st.executeUpdate("CREATE TABLE IF NOT EXISTS " + te.getDocumentsTable() + " (DOC_ID BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, COLLECTIVITE VARCHAR(64) NOT NULL, BUDGET VARCHAR(64) NOT NULL, DOC LONGBLOB, ENCODING VARCHAR(32), KEY (COLLECTIVITE, BUDGET))");
				}
				for (TIndexTable it : te.getIndexTables()) {
					if (createdTables.add(it.getBaseName())) {
						// Fixed columns COLLECTIVITE, BUDGET and DOC_ID come first, then each
						// configured column with its SQL type text copied as given.
						StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(it.getBaseName()).append(" (COLLECTIVITE VARCHAR(64) NOT NULL, BUDGET VARCHAR(64) NOT NULL, DOC_ID BIGINT NOT NULL");
						for (TIndexTable.TColumn c : it.getColumns()) {
							sb.append(", ").append(c.getName()).append(' ').append(c.getType());
						}
						// Indexes support the lookups by collectivité and budget and by document
						// id.
						sb.append(", KEY (COLLECTIVITE, BUDGET), KEY (DOC_ID))");
						st.executeUpdate(sb.toString());
					}
				}
				// The référentiel table is per document type, so all its états share it and it is
				// created once.
				if (createdTables.add(td.getRepositoryTable())) {
					st.executeUpdate("CREATE TABLE IF NOT EXISTS " + td.getRepositoryTable() + " (COLLECTIVITE VARCHAR(64) NOT NULL, REPOSITORY_ID VARCHAR(64), REPOSITORY LONGBLOB, ENCODING VARCHAR(32), KEY (COLLECTIVITE))");
				}
			} catch (SQLException sqlEx) {
				// A name may have been added before its statement failed; clearing the set makes
				// every table be tried again next time, which IF NOT EXISTS keeps harmless.
				createdTables.clear();
				throw sqlEx;
			} finally {
				st.close();
			}
		}
	}

	/**
	 * A null path gives null without evaluating anything.
	 */
	private static String eval(XPath xp, String path, Object context) throws XPathExpressionException {
		if (path == null) {
			return null;
		}
		String ret = xp.evaluate(path, context);
		// Empty results count as absent, so every optional value read from a document is either
		// null or non-empty.
		return ret == null || ret.length() == 0 ? null : ret;
	}

	private static Pair readPair(XPath xp, Document doc, CollectivitePathModel cpm, String what) throws XPathExpressionException, DataConfigurationException {
		// A missing path model and an empty code both raise the error, naming what was sought.
		String code = cpm == null ? null : eval(xp, cpm.getCodePath(), doc);
		if (code == null) {
			throw new DataConfigurationException(what + " absent(e) du document");
		}
		// The libellé may be null, in which case store keeps any libellé already in the database.
		return new Pair(code, eval(xp, cpm.getLibellePath(), doc));
	}

	public String storeDocument(EtatModel etat, Pair collectivite, Pair budget, byte[] xml, String encoding) throws DataAccessException, DataConfigurationException {
		// Stores into one état and returns its new DOC_ID.
		return storeDocument(Collections.singletonList(etat), collectivite, budget, xml, encoding).get(0);
	}

	/**
	 * Le document est lu une fois ; ce qui ne dépend pas de l'état (collectivité, parents, budget,
	 * référentiel, pièces jointes) est lu une fois et stocké avec le premier état ; chaque état a sa
	 * transaction : sa ligne de documents, ses lignes d'index et ses clés spéciales.
	 */
	public List<String> storeDocument(List<EtatModel> etats, Pair collectivite, Pair budget, byte[] xml, String encoding) throws DataAccessException, DataConfigurationException {
		List<String> ret = new ArrayList<String>();
		// An empty list returns without parsing the document.
		if (etats.isEmpty()) {
			return ret;
		}
		// All états are handled with the first one's document model, XPath and persistence
		// configuration.
		DocumentModel dm = etats.get(0).getParent();
		String docCode = dm.getId();
		// The XML is parsed once here, but the original bytes, not this DOM, are what is stored.
		Document doc = parse(xml);
		XPath xp = newXPath(dm);
		TDocument td = getTDocument(dm);
		Pair coll;
		Pair budg;
		String[] sk = new String[3];
		List<String[]> parents = new ArrayList<String[]>();
		List<Object[]> pjs = new ArrayList<Object[]>();
		ByteArrayOutputStream repository = null;
		try {
			// An explicit collectivité from the caller wins over the one read from the document.
			coll = collectivite != null ? collectivite : readPair(xp, doc, dm.getCollectivitePath(), "collectivité");
			// Budget order: the argument, then the budget path, then the first default budget;
			// with none of these the store fails.
			if (budget != null) {
				budg = budget;
			} else if (dm.getBudgetPath() != null) {
				budg = readPair(xp, doc, dm.getBudgetPath(), "budget");
			} else if (!dm.getDefaultBudgets().isEmpty()) {
				budg = dm.getDefaultBudgets().iterator().next();
			} else {
				throw new DataConfigurationException("le document " + docCode + " n'a pas de budget");
			}
			for (SpecialKeyModel skm : dm.getSpecialKeys()) {
				// Positions run from 1 to 3 and map to SP1–SP3; a key left unset stays null and is
				// stored as SQL NULL.
				sk[skm.getPos() - 1] = eval(xp, skm.getPath(), doc);
			}
			CollectivitePathModel cpm = dm.getCollectivitePath();
			// Parents with no code in the document are skipped; the level is kept as text and
			// parsed back to an int for the NIVEAU column.
			for (int i = 0; cpm != null && i < cpm.getParentsCount(); i++) {
				ParentModel pm = cpm.getParent(i);
				String code = eval(xp, pm.getCodePath(), doc);
				if (code != null) {
					// For example, level 1 with code "75" and no libellé gives {"1", "75", null}.
					parents.add(new String[] { Integer.toString(i), code, eval(xp, pm.getLibellePath(), doc) });
				}
			}
			// le référentiel déclaré (referentiel="Nomenclatures") : la racine du document et cette partie,
			// qui remplace celui de la collectivité
			Node ref = dm.getReferentiel() == null ? null : (Node) xp.evaluate("//n:" + dm.getReferentiel(), doc, XPathConstants.NODE);
			// ref is null either when no référentiel is declared or when the document has no such
			// element; the old référentiel row is then left alone.
			if (ref != null) {
				Document rd = FactoryProvider.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
				// The root element is imported without its children (DOM still copies its
				// attributes), then the référentiel node is deep-copied under it.
				rd.appendChild(rd.importNode(doc.getDocumentElement(), false)).appendChild(rd.importNode(ref, true));
				repository = new ByteArrayOutputStream();
				// Serialized with a plain identity transformer, whose default output encoding is
				// UTF-8; store labels the row "UTF-8" to match.
				FactoryProvider.getTransformerFactory().newTransformer().transform(new DOMSource(rd), new StreamResult(repository));
			}
			// les pièces jointes déclarées (pj-path, PES_PJ/PJ) : identifiant unique, nom, contenu en base 64, type MIME
			NodeList nl = td.getPjPath() == null ? null : (NodeList) xp.evaluate(td.getPjPath() + "[n:Contenu/n:Fichier]", doc, XPathConstants.NODESET);
			// Only attachments that have a Contenu/Fichier element are selected by the predicate.
			for (int n = 0; nl != null && n < nl.getLength(); n++) {
				// The array order matches the PJ insert columns: COLLECTIVITE, PJ_ID, FILE_NAME,
				// DATA, MIME_TYPE; the MIME decoder accepts line breaks inside the base64 content.
				pjs.add(new Object[] { coll.key, eval(xp, "n:IdUnique/@V", nl.item(n)), eval(xp, "n:NomPJ/@V", nl.item(n)),
						Base64.getMimeDecoder().decode(xp.evaluate("n:Contenu/n:Fichier", nl.item(n))), eval(xp, "n:Contenu/n:Fichier/@MIMEType", nl.item(n)) });
			}
			// Each état is stored by its own call to store and so in its own transaction; the
			// returned ids follow the order of the états.
			for (EtatModel etat : etats) {
				TEtat te = td.getEtat(etat.getId());
				// Only the first état gets the parents list, so collectivité, budget, référentiel
				// and attachments are written once; if a later état fails, the earlier ones stay
				// committed.
				boolean first = ret.isEmpty();
				// Index rows are computed per état, since each état has its own index tables.
				ret.add(store(etat, td, te, coll, budg, sk, indexRows(xp, doc, te), first ? parents : null, repository, pjs, xml, encoding));
			}
		} catch (XPathExpressionException xpEx) {
			// XPath errors point at the document definition, so they are reported as configuration
			// errors.
			throw new DataConfigurationException("chemin XPath invalide dans la définition de " + docCode, xpEx);
		} catch (ParserConfigurationException | TransformerException ex) {
			throw new DataAccessException("référentiel du document illisible", ex);
		}
		return ret;
	}

	/** les lignes des tables d'index d'un état, par table */
	private Map<TIndexTable, List<Object[]>> indexRows(XPath xp, Document doc, TEtat te) throws XPathExpressionException {
		// Insertion order is kept, so store writes the tables in configuration order.
		Map<TIndexTable, List<Object[]>> indexRows = new LinkedHashMap<TIndexTable, List<Object[]>>();
		for (TIndexTable it : te.getIndexTables()) {
			List<Object[]> l = new ArrayList<Object[]>();
			// Each node matched by the table path becomes one row; the column paths are evaluated
			// relative to that node.
			NodeList nl = (NodeList) xp.evaluate(it.getPath(), doc, XPathConstants.NODESET);
			for (int n = 0; n < nl.getLength(); n++) {
				Object[] row = new Object[it.getColumns().size()];
				for (int c = 0; c < row.length; c++) {
					// A column whose value is empty or missing becomes null, stored as SQL NULL.
					row[c] = eval(xp, it.getColumns().get(c).getPath(), nl.item(n));
				}
				l.add(row);
			}
			indexRows.put(it, l);
		}
		return indexRows;
	}

	/**
	 * Stocke, en une transaction, le document dans un état : sa ligne de documents, ses lignes
	 * d'index et ses clés spéciales ; avec parents non null, aussi ce qui ne dépend pas de l'état :
	 * collectivité, parents, budget, référentiel (s'il y en a un) et pièces jointes.
	 */
	private String store(EtatModel etat, TDocument td, TEtat te, Pair coll, Pair budg, String[] sk, Map<TIndexTable, List<Object[]>> indexRows, List<String[]> parents,
			ByteArrayOutputStream repository, List<Object[]> pjs, byte[] xml, String encoding) throws DataAccessException {
		String docCode = etat.getParent().getId();
		Connection con = null;
		try {
			con = getConnection();
			// Tables are created before auto-commit is switched off, so the DDL does not run
			// inside the état's transaction.
			createDocumentTables(con, td, te);
			con.setAutoCommit(false);
			// DOC_ID is an AUTO_INCREMENT column; the generated key is read back to link the index
			// and SPECIAL_KEYS rows.
			PreparedStatement ps = con.prepareStatement("INSERT INTO " + te.getDocumentsTable() + " (COLLECTIVITE, BUDGET, DOC, ENCODING) VALUES (?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
			long docId;
			try {
				ps.setString(1, coll.key);
				ps.setString(2, budg.key);
				ps.setBytes(3, xml);
				ps.setString(4, encoding);
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				rs.next();
				// The new id becomes this method's result, as a string.
				docId = rs.getLong(1);
			} finally {
				ps.close();
			}
			for (Map.Entry<TIndexTable, List<Object[]>> e : indexRows.entrySet()) {
				List<TIndexTable.TColumn> cols = e.getKey().getColumns();
				// For columns MONTANT and LIBELLE this builds "INSERT INTO T (COLLECTIVITE,
				// BUDGET, DOC_ID, MONTANT, LIBELLE) VALUES (?,?,?,?,?)".
				StringBuilder sb = new StringBuilder("INSERT INTO ").append(e.getKey().getBaseName()).append(" (COLLECTIVITE, BUDGET, DOC_ID");
				StringBuilder values = new StringBuilder("?,?,?");
				for (TIndexTable.TColumn c : cols) {
					sb.append(", ").append(c.getName());
					values.append(",?");
				}
				sb.append(") VALUES (").append(values).append(')');
				// A table with no matching nodes gets no statement; its SQL was built but is not
				// used.
				if (e.getValue().isEmpty()) {
					continue;
				}
				// une requête préparée par table d'index, passée pour chaque ligne
				PreparedStatement insert = con.prepareStatement(sb.toString());
				try {
					for (Object[] row : e.getValue()) {
						// The three fixed values come first, then the column values, in the same
						// order as the column list.
						Object[] params = new Object[row.length + 3];
						params[0] = coll.key;
						params[1] = budg.key;
						params[2] = docId;
						System.arraycopy(row, 0, params, 3, row.length);
						// The array is spread into the parameters by the varargs binder.
						binder(params).bind(insert);
						insert.executeUpdate();
					}
				} finally {
					insert.close();
				}
			}
			// Written for every état, including null keys, because getDocumentListFromSpecialKeys
			// finds documents only through this table.
			JdbcUtils.executeUpdate(con, "INSERT INTO SPECIAL_KEYS (DOC_CODE, ETAT_ID, DOC_ID, COLLECTIVITE, BUDGET, SP1, SP2, SP3) VALUES (?,?,?,?,?,?,?,?)",
					binder(docCode, etat.getId(), docId, coll.key, budg.key, sk[0], sk[1], sk[2]));
			if (parents != null) {
				// COALESCE keeps the stored libellé when the new one is null, so a document
				// without a libellé does not erase it.
				JdbcUtils.executeUpdate(con, "INSERT INTO COLLECTIVITES (DOC_CODE, COLLECTIVITE, LIBELLE) VALUES (?,?,?) ON DUPLICATE KEY UPDATE LIBELLE=COALESCE(?, LIBELLE)",
						binder(docCode, coll.key, coll.libelle, coll.libelle));
				for (String[] p : parents) {
					// Unlike the collectivité row, both code and libellé are overwritten, even
					// with null.
					JdbcUtils.executeUpdate(con, "INSERT INTO COLLECTIVITES_PARENTS (DOC_CODE, COLLECTIVITE, NIVEAU, CODE, LIBELLE) VALUES (?,?,?,?,?) ON DUPLICATE KEY UPDATE CODE=?, LIBELLE=?",
							binder(docCode, coll.key, Integer.valueOf(p[0]), p[1], p[2], p[1], p[2]));
				}
				JdbcUtils.executeUpdate(con, "INSERT INTO BUDGETS (DOC_CODE, COLLECTIVITE, BUDGET, LIBELLE) VALUES (?,?,?,?) ON DUPLICATE KEY UPDATE LIBELLE=COALESCE(?, LIBELLE)",
						binder(docCode, coll.key, budg.key, budg.libelle, budg.libelle));
				if (repository != null) {
					// Delete then insert keeps a single référentiel row per collectivité for this
					// document type; REPOSITORY_ID is left unset.
					JdbcUtils.executeUpdate(con, "DELETE FROM " + td.getRepositoryTable() + " WHERE COLLECTIVITE=?", binder(coll.key));
					JdbcUtils.executeUpdate(con, "INSERT INTO " + td.getRepositoryTable() + " (COLLECTIVITE, REPOSITORY, ENCODING) VALUES (?,?,?)",
							binder(coll.key, repository.toByteArray(), "UTF-8"));
				}
				for (Object[] pj : pjs) {
					// REPLACE removes any row that clashes on a unique key before inserting, so a
					// re-sent attachment overwrites the stored one.
					JdbcUtils.executeUpdate(con, "REPLACE INTO PJ (COLLECTIVITE, PJ_ID, FILE_NAME, DATA, MIME_TYPE) VALUES (?,?,?,?,?)", binder(pj));
				}
			}
			// All of this état's rows become visible together.
			con.commit();
			return Long.toString(docId);
		} catch (SQLException sqlEx) {
			try {
				if (con != null) {
					// Undoes this état's rows only; tables created earlier and états already
					// committed stay.
					con.rollback();
				}
			} catch (SQLException rbEx) {
				logger.warn("rollback", rbEx);
			}
			throw new DataAccessException("stockage du document refusé : " + sqlEx.getMessage(), sqlEx);
		} finally {
			// Runs after the commit or the rollback in every case.
			releaseConnection(con);
		}
	}

	public Document getDocumentAsDom(final EtatModel etat, final Pair collectivite, final Pair budget, final String docId, ObmevoUser user) throws DataAccessException {
		// A caller without access gets null, the same answer as for an absent document.
		if (!canSee(user, etat.getParent(), collectivite.key)) {
			return null;
		}
		final String table;
		try {
			table = getTDocument(etat.getParent()).getEtat(etat.getId()).getDocumentsTable();
		} catch (DataConfigurationException dcEx) {
			throw new DataAccessException(dcEx.getMessage(), dcEx);
		}
		byte[] data = read(new Read<byte[]>() {
			public byte[] read(Connection con) throws SQLException {
				// Filtering on collectivité and budget as well means that an id belonging to
				// another collectivité gives nothing.
				return (byte[]) JdbcUtils.queryObject(con, "SELECT DOC FROM " + table + " WHERE DOC_ID=? AND COLLECTIVITE=? AND BUDGET=?", BYTES, binder(docId, collectivite.key, budget.key));
			}
		});
		// A missing table gives null data through read(), and so a null document.
		return data == null ? null : parse(data);
	}

	public ArrayList<String> getDocumentListFromSpecialKeys(ElementModel element, final String collectivite, final String budget, final String sp1, final String sp2, final String sp3, ObmevoUser user) throws DataAccessException {
		final EtatModel etat = element.getParent();
		if (!canSee(user, etat.getParent(), collectivite)) {
			// No access gives an empty list, not an error.
			return new ArrayList<String>();
		}
		return read(new Read<ArrayList<String>>() {
			public ArrayList<String> read(Connection con) throws SQLException {
				StringBuilder sql = new StringBuilder("SELECT DOC_ID FROM SPECIAL_KEYS WHERE DOC_CODE=? AND ETAT_ID=? AND COLLECTIVITE=? AND BUDGET=?");
				List<Object> params = new ArrayList<Object>();
				params.add(etat.getParent().getId());
				params.add(etat.getId());
				params.add(collectivite);
				params.add(budget);
				String[] sps = { sp1, sp2, sp3 };
				// Only keys that are given filter the query; sp1 "2010", sp2 null and sp3 "A" add
				// "AND SP1=? AND SP3=?".
				for (int i = 0; i < 3; i++) {
					if (sps[i] != null) {
						sql.append(" AND SP").append(i + 1).append("=?");
						params.add(sps[i]);
					}
				}
				sql.append(" ORDER BY DOC_ID");
				return new ArrayList<String>(JdbcUtils.<String> queryObjects(con, sql.toString(), STRING, binder(params.toArray())));
			}
		});
	}

	public ArrayList<String> getDocumentListFromXPath(final ElementModel element, String collectivite, String budget, String sp1, String sp2, String sp3, final String xpath, ObmevoUser user) throws DataAccessException {
		// The access check and the special-key filter happen here; only these candidates are
		// loaded and tested.
		final ArrayList<String> candidates = getDocumentListFromSpecialKeys(element, collectivite, budget, sp1, sp2, sp3, user);
		final XPath xp = newXPath(element.getParent().getParent());
		return read(new Read<ArrayList<String>>() {
			public ArrayList<String> read(Connection con) throws SQLException {
				final ArrayList<String> ret = new ArrayList<String>();
				try {
					forEachDocument(con, element.getParent(), candidates, new DocumentVisitor() {
						public void visit(String docId, Document doc) throws XPathExpressionException {
							// A document is kept when the expression selects at least one node; it
							// must evaluate to a node-set.
							if (((NodeList) xp.evaluate(xpath, doc, XPathConstants.NODESET)).getLength() > 0) {
								ret.add(docId);
							}
						}
					});
				} catch (XPathExpressionException xpEx) {
					// Wrapped in SQLException so it passes through read(), which reports it as a
					// DataAccessException.
					throw new SQLException("chemin invalide : " + xpath, xpEx);
				}
				return ret;
			}
		});
	}

	// ------------------------------------------------------------------ référentiels

	public Document getRepositoryAsDom(DocumentModel dm, Pair collectivite, String idRepository) throws DataAccessException {
		// With no user, canSee lets everything through.
		return getRepositoryAsDom(dm, collectivite, idRepository, null);
	}

	public Document getRepositoryAsDom(DocumentModel dm, final Pair collectivite, final String idRepository, ObmevoUser user) throws DataAccessException {
		if (!canSee(user, dm, collectivite.key)) {
			return null;
		}
		final String table = repositoryTable(dm);
		byte[] data = read(new Read<byte[]>() {
			public byte[] read(Connection con) throws SQLException {
				// With an id, only that référentiel of the collectivité is read.
				if (idRepository != null) {
					return (byte[]) JdbcUtils.queryObject(con, "SELECT REPOSITORY FROM " + table + " WHERE COLLECTIVITE=? AND REPOSITORY_ID=?", BYTES, binder(collectivite.key, idRepository));
				}
				// Without an id, the rows are ordered by REPOSITORY_ID, highest first.
				return (byte[]) JdbcUtils.queryObject(con, "SELECT REPOSITORY FROM " + table + " WHERE COLLECTIVITE=? ORDER BY REPOSITORY_ID DESC", BYTES, binder(collectivite.key));
			}
		});
		return data == null ? null : parse(data);
	}

	public Vector<Document> getRepositorysAsDom(DocumentModel dm, final Pair collectivite, ObmevoUser user) throws DataAccessException {
		Vector<Document> ret = new Vector<Document>();
		if (!canSee(user, dm, collectivite.key)) {
			return ret;
		}
		final String table = repositoryTable(dm);
		List<byte[]> l = read(new Read<List<byte[]>>() {
			public List<byte[]> read(Connection con) throws SQLException {
				return JdbcUtils.<byte[]> queryObjects(con, "SELECT REPOSITORY FROM " + table + " WHERE COLLECTIVITE=? ORDER BY REPOSITORY_ID", BYTES, binder(collectivite.key));
			}
		});
		// l is null when the référentiel table does not exist yet.
		if (l != null) {
			for (byte[] data : l) {
				// A référentiel that cannot be parsed fails the whole call.
				ret.add(parse(data));
			}
		}
		return ret;
	}

	private String repositoryTable(DocumentModel dm) throws DataAccessException {
		try {
			return getTDocument(dm).getRepositoryTable();
		} catch (DataConfigurationException dcEx) {
			throw new DataAccessException(dcEx.getMessage(), dcEx);
		}
	}

	public Collection<Pair> queryRepository(DocumentModel dm, Pair collectivite, RecherchePaireModel rpm, ObmevoUser user) throws DataAccessException {
		List<Pair> ret = new ArrayList<Pair>();
		XPath xp = newXPath(dm);
		try {
			for (Document doc : getRepositorysAsDom(dm, collectivite, user)) {
				// Every référentiel of the collectivité is scanned in REPOSITORY_ID order, so
				// codes can appear more than once in the result.
				NodeList nl = (NodeList) xp.evaluate(rpm.getPath(), doc, XPathConstants.NODESET);
				for (int i = 0; i < nl.getLength(); i++) {
					Node n = nl.item(i);
					// The code and libellé paths are relative to each matched node; an empty match
					// gives an empty string, not null.
					ret.add(new Pair(xp.evaluate(rpm.getCodePath(), n), xp.evaluate(rpm.getLibellePath(), n)));
				}
			}
		} catch (XPathExpressionException xpEx) {
			throw new DataAccessException("chemin de référentiel invalide : " + rpm.getPath(), xpEx);
		}
		return ret;
	}

	// ------------------------------------------------------------------ collectivités, budgets, clés

	public int getCollectivitesCount(DocumentModel dm, ObmevoUser user) throws DataAccessException {
		// The count is taken after the per-collectivité access filter.
		return getCollectivites(dm, null, user).size();
	}

	public Vector<Pair> getCollectivites(final DocumentModel dm, final Pair[] parents, ObmevoUser user) throws DataAccessException {
		Vector<Pair> ret = new Vector<Pair>();
		if (!canSeeDocument(user, dm.getId())) {
			return ret;
		}
		List<Pair> l = read(new Read<List<Pair>>() {
			public List<Pair> read(Connection con) throws SQLException {
				StringBuilder sql = new StringBuilder("SELECT C.COLLECTIVITE, C.LIBELLE FROM COLLECTIVITES C WHERE C.DOC_CODE=?");
				List<Object> params = new ArrayList<Object>();
				params.add(dm.getId());
				// Each non-null entry adds an EXISTS on its level; parents {null, P} add one
				// clause with NIVEAU=1 and CODE=P.key.
				for (int i = 0; parents != null && i < parents.length; i++) {
					if (parents[i] != null) {
						sql.append(" AND EXISTS (SELECT 1 FROM COLLECTIVITES_PARENTS P WHERE P.DOC_CODE=C.DOC_CODE AND P.COLLECTIVITE=C.COLLECTIVITE AND P.NIVEAU=? AND P.CODE=?)");
						params.add(i);
						params.add(parents[i].key);
					}
				}
				sql.append(" ORDER BY C.COLLECTIVITE");
				return JdbcUtils.<Pair> queryObjects(con, sql.toString(), PAIR, binder(params.toArray()));
			}
		});
		// The collectivité filter is applied in Java after the query, row by row.
		for (Pair p : l) {
			if (canSee(user, dm, p.key)) {
				ret.add(p);
			}
		}
		return ret;
	}

	public Vector<Pair> getParentCollectivites(final DocumentModel dm, final int level, final Pair[] parents, ObmevoUser user) throws DataAccessException {
		Vector<Pair> ret = new Vector<Pair>();
		if (!canSeeDocument(user, dm.getId())) {
			return ret;
		}
		List<String[]> l = read(new Read<List<String[]>>() {
			public List<String[]> read(Connection con) throws SQLException {
				StringBuilder sql = new StringBuilder("SELECT P.CODE, P.LIBELLE, P.COLLECTIVITE FROM COLLECTIVITES_PARENTS P WHERE P.DOC_CODE=? AND P.NIVEAU=?");
				List<Object> params = new ArrayList<Object>();
				params.add(dm.getId());
				params.add(level);
				for (int i = 0; parents != null && i < parents.length; i++) {
					// The level being listed is skipped as a filter; the other given levels narrow
					// which collectivités count.
					if (i != level && parents[i] != null) {
						sql.append(" AND EXISTS (SELECT 1 FROM COLLECTIVITES_PARENTS Q WHERE Q.DOC_CODE=P.DOC_CODE AND Q.COLLECTIVITE=P.COLLECTIVITE AND Q.NIVEAU=? AND Q.CODE=?)");
						params.add(i);
						params.add(parents[i].key);
					}
				}
				sql.append(" ORDER BY P.CODE");
				return JdbcUtils.<String[]> queryObjects(con, sql.toString(), new RowMapper() {
					public Object map(ResultSet rs) throws SQLException {
						return new String[] { rs.getString(1), rs.getString(2), rs.getString(3) };
					}
				}, binder(params.toArray()));
			}
		});
		Set<String> seen = new HashSet<String>();
		for (String[] r : l) {
			// One row comes back per collectivité, so codes are deduplicated and the first libellé
			// in CODE order is kept; only codes held by a visible collectivité appear.
			if (canSee(user, dm, r[2]) && seen.add(r[0])) {
				ret.add(new Pair(r[0], r[1]));
			}
		}
		return ret;
	}

	public Vector<Pair> getBudgets(final DocumentModel dm, final Pair collectivite, ObmevoUser user) throws DataAccessException {
		Vector<Pair> ret = new Vector<Pair>();
		// No access gives an empty list.
		if (!canSee(user, dm, collectivite.key)) {
			return ret;
		}
		ret.addAll(read(new Read<List<Pair>>() {
			public List<Pair> read(Connection con) throws SQLException {
				return JdbcUtils.<Pair> queryObjects(con, "SELECT BUDGET, LIBELLE FROM BUDGETS WHERE DOC_CODE=? AND COLLECTIVITE=? ORDER BY BUDGET", PAIR, binder(dm.getId(), collectivite.key));
			}
		}));
		return ret;
	}

	public Vector<Pair> getSpecialKeys1(DocumentModel dm, Pair collectivite, Pair budget, boolean distinct, ObmevoUser user) throws UnauthorizedException, DataAccessException {
		// Lists SP1 values.
		return specialKeys(dm, collectivite, budget, null, distinct, user);
	}

	public Vector<Pair> getSpecialKeys2(DocumentModel dm, Pair collectivite, Pair budget, Pair specialKey1, boolean distinct, ObmevoUser user) throws UnauthorizedException, DataAccessException {
		// Lists SP2 values under the SP1 value specialKey1.
		return specialKeys(dm, collectivite, budget, specialKey1, distinct, user);
	}

	/** les valeurs de SP1, ou de SP2 sous une valeur de SP1 */
	private Vector<Pair> specialKeys(final DocumentModel dm, final Pair collectivite, final Pair budget, final Pair sk1, final boolean distinct, ObmevoUser user) throws UnauthorizedException, DataAccessException {
		if (!canSee(user, dm, collectivite.key)) {
			// Unlike the list methods, a lack of access is reported as an exception.
			throw new UnauthorizedException("Vous n'avez pas accès aux documents de la collectivité " + collectivite.key);
		}
		Vector<Pair> ret = new Vector<Pair>();
		List<String> l = read(new Read<List<String>>() {
			public List<String> read(Connection con) throws SQLException {
				String col = sk1 == null ? "SP1" : "SP2";
				// For example sk1 = "2010" with distinct gives "SELECT DISTINCT SP2 ... AND SP1=?
				// ORDER BY SP2".
				String sql = "SELECT " + (distinct ? "DISTINCT " : "") + col + " FROM SPECIAL_KEYS WHERE DOC_CODE=? AND COLLECTIVITE=? AND BUDGET=?"
						+ (sk1 == null ? "" : " AND SP1=?") + " ORDER BY " + col;
				return JdbcUtils.<String> queryObjects(con, sql, STRING, sk1 == null ? binder(dm.getId(), collectivite.key, budget.key) : binder(dm.getId(), collectivite.key, budget.key, sk1.key));
			}
		});
		for (String s : l) {
			// The raw value is used as both key and libellé.
			ret.add(new Pair(s, s));
		}
		return ret;
	}

	// ------------------------------------------------------------------ recherche

	public DataResultSet getEmptyDataResultSet() {
		// A fresh object on each call, since it holds its own list model.
		return new EmptyDataResultSet();
	}

	/** un résultat sans ligne */
	private static class EmptyDataResultSet implements DataResultSet {
		/**
		 * Only the list model is kept, so the caller's display settings travel with an empty
		 * result.
		 */
		private ListeResultatModel lrm;

		public boolean hasNext() {
			return false;
		}

		public DataHandler next() {
			return null;
		}

		public void setPage(int page) {
		}

		public int getCurrentPage() {
			return 0;
		}

		public int getEstimatedPageCount() {
			return 0;
		}

		public int getEstimatedSize() {
			return 0;
		}

		public void firstPage() {
		}

		public void nextPage() {
		}

		public boolean hasNextPage() {
			return false;
		}

		public ListeResultatModel getListeResultatModel() {
			return lrm;
		}

		public void setListeResultatModel(ListeResultatModel lrm) {
			this.lrm = lrm;
		}
	}

	public DataResultSet search(ElementModel element, Pair collectivite, Pair budget, String xpath, ListeResultatModel lrm, Vector<CritereModel> criteres, ObmevoUser user) throws DataAccessException, DataConfigurationException {
		EtatModel etat = element.getParent();
		if (!canSee(user, etat.getParent(), collectivite.key)) {
			// No access gives an empty result that still carries the list model.
			DataResultSet ret = getEmptyDataResultSet();
			ret.setListeResultatModel(lrm);
			return ret;
		}
		Connection con = null;
		TDocument td = getTDocument(etat.getParent());
		try {
			con = getConnection();
			// The tables are created first so that the result set's queries do not fail on an état
			// with nothing stored yet.
			createDocumentTables(con, td, td.getEtat(etat.getId()));
		} catch (SQLException sqlEx) {
			throw new DataAccessException(sqlEx.getMessage(), sqlEx);
		} finally {
			releaseConnection(con);
		}
		// The where clause expects the collectivité and the budget as its parameters and orders by
		// DOC_ID.
		return new MySqlDataResultSet(element, collectivite, budget, xpath, "DOC_ID", td.getEtat(etat.getId()).getDocumentsTable(), "COLLECTIVITE=? AND BUDGET=? ORDER BY DOC_ID", lrm, this);
	}

	public Collection<String> getDistinctValues(final ElementModel element, Pair collectivite, Pair budget, final String path, ObmevoUser user) throws DataAccessException {
		// A TreeSet both sorts the values and removes duplicates across documents.
		final TreeSet<String> ret = new TreeSet<String>();
		final ArrayList<String> docs = getDocumentListFromSpecialKeys(element, collectivite.key, budget.key, null, null, null, user);
		final XPath xp = newXPath(element.getParent().getParent());
		read(new Read<Object>() {
			public Object read(Connection con) throws SQLException {
				try {
					forEachDocument(con, element.getParent(), docs, new DocumentVisitor() {
						public void visit(String docId, Document doc) throws XPathExpressionException {
							// Nodes of the element are found first; path is then evaluated
							// relative to each node, and empty values are dropped.
							NodeList nl = (NodeList) xp.evaluate(element.getPath().getFormattedPath(), doc, XPathConstants.NODESET);
							for (int i = 0; i < nl.getLength(); i++) {
								String v = eval(xp, path, nl.item(i));
								if (v != null) {
									ret.add(v);
								}
							}
						}
					});
				} catch (XPathExpressionException xpEx) {
					throw new SQLException("chemin invalide : " + path, xpEx);
				}
				return null;
			}
		});
		return ret;
	}

	/**
	 * Infix comparison operators, paired with their display labels.
	 */
	private static final Pair[] NUMERIC_OPERATORS = { new Pair("=", "égal à"), new Pair("!=", "différent de"), new Pair("<", "inférieur à"),
			new Pair("<=", "inférieur ou égal à"), new Pair(">", "supérieur à"), new Pair(">=", "supérieur ou égal à") };
	/**
	 * Date criteria use the xem functions, which newXPath binds.
	 */
	private static final Pair[] DATE_OPERATORS = { new Pair("xem:StringEquals", "le"), new Pair("xem:DateAfter", "après le"), new Pair("xem:DateBefore", "avant le") };
	private static final Pair[] STRING_OPERATORS = { new Pair("xem:StringEquals", "égal à"), new Pair("starts-with", "commence par"), new Pair("contains", "contient"),
			new Pair("xem:ends-with", "finit par"), new Pair("xem:StringIsNull", "est vide"), new Pair("xem:StringIsNotNull", "n'est pas vide") };

	/**
	 * Les opérateurs d'une saisie : infixes pour les nombres (n:X ##OPERATEUR:x## ##VALEUR:x##),
	 * fonctions à deux arguments pour les dates et les textes (##OPERATEUR:x##(n:X,
	 * "##VALEUR:x##")).
	 */
	public Pair[] getOperators(String datatype) {
		// Any datatype other than numeric, integer, amount or date, null included, gets the string
		// operators.
		if ("numeric".equals(datatype) || "integer".equals(datatype) || "amount".equals(datatype)) {
			// The array is copied so callers cannot change the shared one; the Pair objects inside
			// are shared.
			return NUMERIC_OPERATORS.clone();
		} else if ("date".equals(datatype)) {
			return DATE_OPERATORS.clone();
		}
		return STRING_OPERATORS.clone();
	}

	public String getLastInputValue(final String key, final ObmevoUser user) throws DataAccessException {
		return read(new Read<String>() {
			public String read(Connection con) throws SQLException {
				// One value per login and key.
				return (String) JdbcUtils.queryObject(con, "SELECT INPUT_VALUE FROM LAST_INPUT_VALUES WHERE UTI_LOGIN=? AND INPUT_KEY=?", STRING, binder(login(user), key));
			}
		});
	}

	public void setLastInputValue(final String key, final String value, final ObmevoUser user) throws DataAccessException {
		read(new Read<Object>() {
			public Object read(Connection con) throws SQLException {
				// Upsert with the value bound twice.
				return JdbcUtils.executeUpdate(con, "INSERT INTO LAST_INPUT_VALUES (UTI_LOGIN, INPUT_KEY, INPUT_VALUE) VALUES (?,?,?) ON DUPLICATE KEY UPDATE INPUT_VALUE=?",
						binder(login(user), key, value, value));
			}
		});
	}

	// ------------------------------------------------------------------ recherches enregistrées

	public void saveRequest(ElementModel element, RechercheModel rm, ObmevoUser user) throws DataConfigurationException {
		byte[] data;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(baos, StandardCharsets.UTF_8);
			rm.marshall(new XmlOutputter(osw, "UTF-8"));
			// The writer is flushed so that its buffered characters reach the byte stream before
			// it is read.
			osw.flush();
			data = baos.toByteArray();
		} catch (IOException ioEx) {
			throw new DataConfigurationException("recherche impossible à écrire", ioEx);
		}
		EtatModel etat = element.getParent();
		Connection con = null;
		try {
			con = getConnection();
			if (rm.getId() != null) {
				// Restricted to the caller's login; an id owned by someone else updates nothing
				// and raises no error.
				JdbcUtils.executeUpdate(con, "UPDATE SAVED_REQUESTS SET NAME=?, REQUEST=? WHERE REQUEST_ID=? AND UTI_LOGIN=?", binder(rm.getDisplayName(), data, rm.getId(), login(user)));
			} else {
				PreparedStatement ps = con.prepareStatement("INSERT INTO SAVED_REQUESTS (UTI_LOGIN, DOC_CODE, ETAT_ID, ELEMENT_ID, NAME, REQUEST) VALUES (?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
				try {
					binder(login(user), etat.getParent().getId(), etat.getId(), element.getId(), rm.getDisplayName(), data).bind(ps);
					ps.executeUpdate();
					ResultSet rs = ps.getGeneratedKeys();
					rs.next();
					// The new key is put back on the model, so a later save of the same model
					// becomes an update.
					rm.setId(rs.getString(1));
				} finally {
					ps.close();
				}
			}
		} catch (SQLException sqlEx) {
			// Unchecked, since the method declares only DataConfigurationException.
			throw new SQLRuntimeException(sqlEx);
		} finally {
			releaseConnection(con);
		}
	}

	private static RechercheModel parseRequest(String id, byte[] data) throws SQLException {
		try {
			XmlMarshalParser parser = new XmlMarshalParser(new DocumentsMapping(), FactoryProvider.getSaxParserFactory());
			parser.parse(new ByteArrayInputStream(data));
			RechercheModel rm = (RechercheModel) parser.getMarshallable();
			// The id comes from the REQUEST_ID column, not from the stored XML.
			rm.setId(id);
			return rm;
		} catch (Exception ex) {
			// Any parse failure becomes a SQLException so the REQUEST row mapper can throw it.
			throw new SQLException("recherche enregistrée " + id + " illisible", ex);
		}
	}

	private static final RowMapper REQUEST = new RowMapper() {
		public Object map(ResultSet rs) throws SQLException {
			// Expects REQUEST_ID in column 1 and the XML bytes in column 2.
			return parseRequest(rs.getString(1), rs.getBytes(2));
		}
	};

	public RechercheModel getSavedRequest(final ElementModel element, final ObmevoUser user, final String id) throws DataAccessException {
		return read(new Read<RechercheModel>() {
			public RechercheModel read(Connection con) throws SQLException {
				// Owner and element must both match, so another user's request id gives nothing.
				return (RechercheModel) JdbcUtils.queryObject(con, "SELECT REQUEST_ID, REQUEST FROM SAVED_REQUESTS WHERE REQUEST_ID=? AND UTI_LOGIN=? AND ELEMENT_ID=?", REQUEST,
						binder(id, login(user), element.getId()));
			}
		});
	}

	public Collection<RechercheModel> getSavedRequests(final ElementModel element, final ObmevoUser user, final boolean allUsers) throws DataAccessException {
		final EtatModel etat = element.getParent();
		return read(new Read<List<RechercheModel>>() {
			public List<RechercheModel> read(Connection con) throws SQLException {
				// With allUsers the login filter and its parameter are dropped together, so the
				// placeholders match the bound values.
				String sql = "SELECT REQUEST_ID, REQUEST FROM SAVED_REQUESTS WHERE DOC_CODE=? AND ETAT_ID=? AND ELEMENT_ID=?" + (allUsers ? "" : " AND UTI_LOGIN=?") + " ORDER BY NAME";
				PStmtBinder b = allUsers ? binder(etat.getParent().getId(), etat.getId(), element.getId()) : binder(etat.getParent().getId(), etat.getId(), element.getId(), login(user));
				return JdbcUtils.<RechercheModel> queryObjects(con, sql, REQUEST, b);
			}
		});
	}

	// ------------------------------------------------------------------ pièces jointes

	public boolean isPjAvailable(final Pair collectivite, final String pjNom, ObmevoUser user) throws DataAccessException {
		// The collectivité is checked without a document model; a null user passes.
		if (user != null && !user.hasCollectivite(collectivite.key, null)) {
			return false;
		}
		return read(new Read<Boolean>() {
			public Boolean read(Connection con) throws SQLException {
				// True whenever a row exists; the selected value itself is not used.
				return JdbcUtils.queryObject(con, "SELECT 1 FROM PJ WHERE COLLECTIVITE=? AND FILE_NAME=?", STRING, binder(collectivite.key, pjNom)) != null;
			}
		});
	}

	/** le nom de la pièce stockée de cet identifiant unique, sans son contenu ; null si elle n'est pas en base */
	public String getPjFileName(final String collectivite, final String pjId) throws DataAccessException {
		return read(new Read<String>() {
			public String read(Connection con) throws SQLException {
				// No user check here, unlike the other attachment methods.
				return (String) JdbcUtils.queryObject(con, "SELECT FILE_NAME FROM PJ WHERE COLLECTIVITE=? AND PJ_ID=?", STRING, binder(collectivite, pjId));
			}
		});
	}

	public PJRef getPjByUniqueId(Pair collectivite, String pjId, ObmevoUser user) throws DataAccessException, UnauthorizedException {
		// Looked up by PJ_ID, the IdUnique value written at store time.
		return readPj(collectivite, "SELECT FILE_NAME, DATA FROM PJ WHERE COLLECTIVITE=? AND PJ_ID=?", pjId, user);
	}

	public PJRef getPjByNom(Pair collectivite, String pjNom, ObmevoUser user) throws DataAccessException, UnauthorizedException {
		// Looked up by FILE_NAME, the NomPJ value written at store time.
		return readPj(collectivite, "SELECT FILE_NAME, DATA FROM PJ WHERE COLLECTIVITE=? AND FILE_NAME=?", pjNom, user);
	}

	/** la pièce que la requête trouve pour la collectivité et la clef, si l'utilisateur voit la collectivité */
	private PJRef readPj(final Pair collectivite, final String sql, final String clef, ObmevoUser user) throws DataAccessException, UnauthorizedException {
		if (user != null && !user.hasCollectivite(collectivite.key, null)) {
			// Throws rather than returning null, so callers can tell a refusal from an absent
			// attachment.
			throw new UnauthorizedException("Vous n'avez pas accès aux pièces jointes de la collectivité " + collectivite.key);
		}
		return read(new Read<PJRef>() {
			public PJRef read(Connection con) throws SQLException {
				return (PJRef) JdbcUtils.queryObject(con, sql, new RowMapper() {
					public Object map(ResultSet rs) throws SQLException {
						return new PJRef(rs.getString(1), rs.getBytes(2));
					}
				}, binder(collectivite.key, clef));
			}
		});
	}

	// ------------------------------------------------------------------ configurations d'export

	private static final String CONFIG_COLUMNS = "SELECT CONFIG_ID, DOC_CODE, ETAT_ID, CODE, LIBELLE, UTI_LOGIN, DATE_CREATION, CONFIG_LINES FROM CONFIG_EXPORT";

	private static final RowMapper CONFIG = new RowMapper() {
		public Object map(ResultSet rs) throws SQLException {
			// Columns are read by position, in the order of CONFIG_COLUMNS.
			ConfigModel cm = new ConfigModel(ConfigModel.QN);
			cm.setId(rs.getString(1));
			cm.setDocID(rs.getString(2));
			cm.setEtatID(rs.getString(3));
			cm.setCode(rs.getString(4));
			cm.setLibelle(rs.getString(5));
			cm.setOwner(rs.getString(6));
			cm.setDateCreation(rs.getTimestamp(7));
			cm.setConfigLines(rs.getBytes(8));
			return cm;
		}
	};

	public Vector<ConfigModel> getListeConfigsExport(final String docId, final String etatId, ObmevoUser user) throws DataAccessException {
		Vector<ConfigModel> ret = new Vector<ConfigModel>();
		// Without the document type, the list is empty.
		if (canSeeDocument(user, docId)) {
			ret.addAll(read(new Read<List<ConfigModel>>() {
				public List<ConfigModel> read(Connection con) throws SQLException {
					return JdbcUtils.<ConfigModel> queryObjects(con, CONFIG_COLUMNS + " WHERE DOC_CODE=? AND ETAT_ID=? ORDER BY CODE", CONFIG, binder(docId, etatId));
				}
			}));
		}
		return ret;
	}

	public ConfigModel getConfigExport(final String docId, final String etatId, final String id, ObmevoUser user) throws DataAccessException {
		if (!canSeeDocument(user, docId)) {
			return null;
		}
		return read(new Read<ConfigModel>() {
			public ConfigModel read(Connection con) throws SQLException {
				return (ConfigModel) JdbcUtils.queryObject(con, CONFIG_COLUMNS + " WHERE CONFIG_ID=? AND DOC_CODE=? AND ETAT_ID=?", CONFIG, binder(id, docId, etatId));
			}
		});
	}

	public void insertConfigExport(ConfigModel cm, ObmevoUser user) throws DataAccessException {
		// The owner is taken from the user, who must not be null here.
		cm.setOwner(user.getId());
		insertConfigExport(cm);
	}

	public void insertConfigExport(final ConfigModel cm) throws DataAccessException {
		// A creation date is set on the model only when it has none.
		if (cm.getDateCreation() == null) {
			cm.setDateCreation(new java.util.Date());
		}
		read(new Read<Object>() {
			public Object read(Connection con) throws SQLException {
				PreparedStatement ps = con.prepareStatement("INSERT INTO CONFIG_EXPORT (DOC_CODE, ETAT_ID, CODE, LIBELLE, UTI_LOGIN, DATE_CREATION, CONFIG_LINES) VALUES (?,?,?,?,?,?,?)",
						Statement.RETURN_GENERATED_KEYS);
				try {
					binder(cm.getDocID(), cm.getEtatID(), cm.getCode(), cm.getLibelle(), cm.getOwner(), new Timestamp(cm.getDateCreation().getTime()), cm.getConfigLines()).bind(ps);
					ps.executeUpdate();
					ResultSet rs = ps.getGeneratedKeys();
					rs.next();
					// The generated CONFIG_ID is put back on the model.
					cm.setId(rs.getString(1));
				} finally {
					ps.close();
				}
				return null;
			}
		});
	}

	public void updateConfigExport(ConfigModel cm, ObmevoUser user) throws DataAccessException {
		// Throws when the user lacks the document type; the second overload does no check.
		checkCanSeeDocument(user, cm.getDocID());
		updateConfigExport(cm);
	}

	public void updateConfigExport(final ConfigModel cm) throws DataAccessException {
		read(new Read<Object>() {
			public Object read(Connection con) throws SQLException {
				// CONFIG_ID, document and état must all match; the owner and the creation date are
				// never changed.
				return JdbcUtils.executeUpdate(con, "UPDATE CONFIG_EXPORT SET CODE=?, LIBELLE=?, CONFIG_LINES=? WHERE CONFIG_ID=? AND DOC_CODE=? AND ETAT_ID=?",
						binder(cm.getCode(), cm.getLibelle(), cm.getConfigLines(), cm.getId(), cm.getDocID(), cm.getEtatID()));
			}
		});
	}

	public void deleteConfigExport(final ConfigModel cm, ObmevoUser user) throws DataAccessException {
		// Same check as for updates, so any user with the document type may delete any
		// configuration of it.
		checkCanSeeDocument(user, cm.getDocID());
		read(new Read<Object>() {
			public Object read(Connection con) throws SQLException {
				return JdbcUtils.executeUpdate(con, "DELETE FROM CONFIG_EXPORT WHERE CONFIG_ID=? AND DOC_CODE=? AND ETAT_ID=?", binder(cm.getId(), cm.getDocID(), cm.getEtatID()));
			}
		});
	}

	// ------------------------------------------------------------------ demandes d'export

	/** les colonnes dans l'ordre que lit ExportJobImpl */
	private static final String EXPORT_JOB_COLUMNS = "SELECT EXPORT_ID, FILE_NAME, EXPORT_NAME, DOC_ID, ETAT_ID, ELEMENT_ID, EXPORT_CONFIG_ID, EXPORT_SIZE, PRIORITY, STATUS, SUBMIT_DATE, RUN_DATE, DOWNLOAD_DATE, ERROR_MESSAGE, GENERATED_FILE_NAME, DRS_CLASS_NAME, DRS, UTI_LOGIN FROM EXPORT_JOBS";

	public void createExportJob(final ExportJob job, ObmevoUser user) throws DataAccessException {
		// The job's result set is wrapped and marshalled to UTF-8 XML, stored in the DRS column
		// with its class name.
		DataResultSetWrapperModel wrapper = new DataResultSetWrapperModel(DataResultSetWrapperModel.QN);
		wrapper.setDataResultSet(job.getDataResultSet());
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(baos, StandardCharsets.UTF_8);
			wrapper.marshall(new XmlOutputter(osw, "UTF-8"));
			osw.flush();
			job.setDrs(baos.toByteArray());
		} catch (IOException ioEx) {
			throw new DataAccessException("résultat de recherche impossible à écrire", ioEx);
		}
		// The caller's job object is changed: owner, pending status, normal priority and
		// submission time are set before the insert.
		job.setOwner(user.getId());
		job.setStatus(EXPORT_STATUS_PENDING);
		job.setPriority(EXPORT_PRIORITY_NORMAL);
		job.setSubmitDate(new Timestamp(System.currentTimeMillis()));
		read(new Read<Object>() {
			public Object read(Connection con) throws SQLException {
				PreparedStatement ps = con.prepareStatement("INSERT INTO EXPORT_JOBS (FILE_NAME, EXPORT_NAME, DOC_ID, ETAT_ID, ELEMENT_ID, EXPORT_CONFIG_ID, EXPORT_SIZE, PRIORITY, STATUS, SUBMIT_DATE, DRS_CLASS_NAME, DRS, UTI_LOGIN) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
						Statement.RETURN_GENERATED_KEYS);
				try {
					binder(job.getFileName(), job.getExportName(), job.getDocumentId(), job.getEtatId(), job.getElementId(), job.getExportConfigId(), job.getSize(), job.getPriority(),
							job.getStatus(), job.getSubmitDate(), job.getDataResultSet().getClass().getName(), job.getDrs(), job.getOwner()).bind(ps);
					ps.executeUpdate();
					ResultSet rs = ps.getGeneratedKeys();
					rs.next();
					// The generated EXPORT_ID is put back on the job.
					job.setIdExport(rs.getLong(1));
				} finally {
					ps.close();
				}
				return null;
			}
		});
	}

	public ExportJob getExportJob(Long exportId) throws DataAccessException {
		// No owner filter; any job can be read by id.
		return exportJob(EXPORT_JOB_COLUMNS + " WHERE EXPORT_ID=?", binder(exportId));
	}

	public ExportJob getExportJob(Long exportId, String user) throws DataAccessException {
		// The job is returned only when it belongs to that login.
		return exportJob(EXPORT_JOB_COLUMNS + " WHERE EXPORT_ID=? AND UTI_LOGIN=?", binder(exportId, user));
	}

	private ExportJob exportJob(final String sql, final PStmtBinder b) throws DataAccessException {
		ExportJob job = read(new Read<ExportJob>() {
			public ExportJob read(Connection con) throws SQLException {
				return (ExportJob) JdbcUtils.queryObject(con, sql, new RowMapper() {
					public Object map(ResultSet rs) throws SQLException {
						// ExportJobImpl reads the row by column position, so EXPORT_JOB_COLUMNS
						// must keep its order.
						return new ExportJobImpl(rs, true);
					}
				}, b);
			}
		});
		// The stored XML is parsed back into a DataResultSet; a job with no DRS is returned as
		// read.
		if (job != null && job.getDrs() != null) {
			try {
				DrswParser parser = new DrswParser();
				parser.parse(new ByteArrayInputStream(job.getDrs()));
				job.setDataResultSet(((DataResultSetWrapperModel) parser.getMarshallable()).getDataResultSet());
			} catch (Exception ex) {
				// A parse failure fails the whole lookup, naming the job id.
				throw new DataAccessException("résultat de recherche de la demande " + job.getIdExport() + " illisible", ex);
			}
		}
		return job;
	}
}
