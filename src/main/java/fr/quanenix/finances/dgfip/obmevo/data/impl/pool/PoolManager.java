package fr.quanenix.finances.dgfip.obmevo.data.impl.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

/**
 * Réserve de connexions JDBC, partagée par tout le programme. Les réglages (fichier
 * mysql.properties) : url (jdbc:mysql://hôte:port/base), user, password et max.connections, le
 * nombre de connexions gardées ouvertes entre deux usages (10 par défaut).
 */
public class PoolManager {

	public static final String PROP_URL = "url";
	public static final String PROP_USER = "user";
	public static final String PROP_PASSWORD = "password";
	public static final String PROP_MAX_CONNECTIONS = "max.connections";

	private static final Logger logger = Logger.getLogger(PoolManager.class);
	private static final PoolManager instance = new PoolManager();

	private Properties props;
	private int maxIdle = 10;
	private final LinkedList<Connection> idle = new LinkedList<Connection>();
	private final Map<Connection, Properties> origins = new WeakHashMap<Connection, Properties>();

	private PoolManager() {
	}

	public static PoolManager getInstance() {
		return instance;
	}

	/** (re)lit les réglages ; les connexions ouvertes avec les précédents sont fermées */
	public synchronized void init(Properties props) {
		this.props = props;
		String max = props.getProperty(PROP_MAX_CONNECTIONS);
		maxIdle = max == null || max.trim().length() == 0 ? 10 : Integer.parseInt(max.trim());
		for (Connection con : idle) {
			close(con);
		}
		idle.clear();
		origins.clear();
	}

	public synchronized boolean isInitialized() {
		return props != null;
	}

	public synchronized String getUrl() {
		return props == null ? null : props.getProperty(PROP_URL);
	}

	/** une connexion libre, ou une nouvelle ; à rendre par releaseConnection */
	public Connection getConnection() throws SQLException {
		Properties p;
		synchronized (this) {
			if (props == null) {
				throw new SQLException("réserve de connexions non initialisée");
			}
			while (!idle.isEmpty()) {
				Connection con = idle.removeFirst();
				if (con.isValid(2)) {
					return con;
				}
				close(con);
			}
			p = props;
		}
		String url = p.getProperty(PROP_URL);
		if (url == null) {
			throw new SQLException("propriété " + PROP_URL + " absente des réglages de connexion");
		}
		Connection con = DriverManager.getConnection(url, p.getProperty(PROP_USER), p.getProperty(PROP_PASSWORD));
		synchronized (this) {
			origins.put(con, p);
		}
		return con;
	}

	/**
	 * Rend une connexion (null accepté). Une connexion laissée hors auto-commit y est remise, ce
	 * qui valide son travail en cours.
	 */
	public void releaseConnection(Connection con) {
		if (con == null) {
			return;
		}
		try {
			if (con.isClosed()) {
				return;
			}
			if (!con.getAutoCommit()) {
				con.setAutoCommit(true);
			}
		} catch (SQLException sqlEx) {
			logger.warn("connexion rendue inutilisable", sqlEx);
			close(con);
			return;
		}
		synchronized (this) {
			if (origins.get(con) == props && idle.size() < maxIdle) {
				idle.addLast(con);
				return;
			}
		}
		close(con);
	}

	private static void close(Connection con) {
		try {
			con.close();
		} catch (SQLException sqlEx) {
			logger.debug("close", sqlEx);
		}
	}
}
