package fr.quanenix.finances.dgfip.obmevo.auth;

import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.PoolManager;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.JdbcUtils;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.PStmtBinder;
import fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc.RowMapper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import standin.ldap.LdapStandIn;

/**
 * Ce dont les tests de l'authentification ont besoin : l'annuaire de remplacement (stubs/ldap,
 * démarré une fois sur un port libre) et la couche de données sur la base des tests
 * (src/test/resources/mysql.properties).
 */
public class AuthTestSupport {

	private static LdapStandIn ldap;

	/** l'adresse de l'annuaire, démarré au premier appel */
	public static synchronized String ldapUrl() throws Exception {
		if (ldap == null) {
			ldap = new LdapStandIn(0, LdapStandIn.DEFAULT_LDIF);
		}
		return ldap.getUrl();
	}

	/** démarre la couche de données (schéma créé s'il manque) */
	public static void startDataLayer() throws Exception {
		Class.forName("fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer");
		DataLayerManager.setDataImpl("mysql");
	}

	public static void param(String name, String value) throws Exception {
		DataLayerManager.getImplementation().setParameterValue(name, value);
	}

	/** exécute une mise à jour, valeurs en paramètres */
	public static int sql(String sql, Object... values) throws SQLException {
		Connection con = PoolManager.getInstance().getConnection();
		try {
			return JdbcUtils.executeUpdate(con, sql, new PStmtBinder.SimplePStmtBinder(values)).getCountUpdated();
		} finally {
			PoolManager.getInstance().releaseConnection(con);
		}
	}

	/** la première colonne de la première ligne, null s'il n'y en a pas */
	public static Object first(String sql, Object... values) throws SQLException {
		Connection con = PoolManager.getInstance().getConnection();
		try {
			return JdbcUtils.queryObject(con, sql, new RowMapper() {
				public Object map(ResultSet rs) throws SQLException {
					return rs.getObject(1);
				}
			}, new PStmtBinder.SimplePStmtBinder(values));
		} finally {
			PoolManager.getInstance().releaseConnection(con);
		}
	}
}
