package fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Requêtes JDBC courtes : la requête est préparée, ses paramètres liés, le résultat lu et tout est
 * fermé. La connexion reste à l'appelant.
 */
public class JdbcUtils {

	/** le résultat d'une mise à jour */
	public static class UpdateResult {
		private final int countUpdated;

		public UpdateResult(int countUpdated) {
			this.countUpdated = countUpdated;
		}

		/** le nombre de lignes touchées */
		public int getCountUpdated() {
			return countUpdated;
		}
	}

	public static UpdateResult executeUpdate(Connection con, String sql) throws SQLException {
		return executeUpdate(con, sql, null);
	}

	public static UpdateResult executeUpdate(Connection con, String sql, PStmtBinder binder) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			if (binder != null) {
				binder.bind(ps);
			}
			return new UpdateResult(ps.executeUpdate());
		} finally {
			ps.close();
		}
	}

	/** l'objet fait de la première ligne, null s'il n'y en a pas */
	public static Object queryObject(Connection con, String sql, RowMapper mapper) throws SQLException {
		return queryObject(con, sql, mapper, null);
	}

	public static Object queryObject(Connection con, String sql, RowMapper mapper, PStmtBinder binder) throws SQLException {
		List<Object> l = query(con, sql, mapper, binder, 1);
		return l.isEmpty() ? null : l.get(0);
	}

	public static <T> List<T> queryObjects(Connection con, String sql, RowMapper mapper) throws SQLException {
		return queryObjects(con, sql, mapper, null);
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> queryObjects(Connection con, String sql, RowMapper mapper, PStmtBinder binder) throws SQLException {
		return (List<T>) query(con, sql, mapper, binder, Integer.MAX_VALUE);
	}

	private static List<Object> query(Connection con, String sql, RowMapper mapper, PStmtBinder binder, int max) throws SQLException {
		List<Object> ret = new ArrayList<Object>();
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			if (binder != null) {
				binder.bind(ps);
			}
			ResultSet rs = ps.executeQuery();
			while (ret.size() < max && rs.next()) {
				ret.add(mapper.map(rs));
			}
			rs.close();
		} finally {
			ps.close();
		}
		return ret;
	}
}
