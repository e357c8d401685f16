package fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Fait un objet de la ligne courante d'un ResultSet.
 */
public interface RowMapper {

	public Object map(ResultSet rs) throws SQLException;

	/** la première colonne en Long (null si NULL) */
	public static class ColToLongRowMapper implements RowMapper {
		public Object map(ResultSet rs) throws SQLException {
			long l = rs.getLong(1);
			return rs.wasNull() ? null : Long.valueOf(l);
		}
	}

	/** la première colonne en Integer (null si NULL) */
	public static class ColToIntegerRowMapper implements RowMapper {
		public Object map(ResultSet rs) throws SQLException {
			int i = rs.getInt(1);
			return rs.wasNull() ? null : Integer.valueOf(i);
		}
	}

	/** une instance de la classe donnée, construite par son constructeur public (ResultSet) */
	public static class ClassRowMapper implements RowMapper {
		private final Class<?> clazz;

		public ClassRowMapper(Class<?> clazz) {
			this.clazz = clazz;
		}

		public Object map(ResultSet rs) throws SQLException {
			try {
				return clazz.getConstructor(ResultSet.class).newInstance(rs);
			} catch (InvocationTargetException itEx) {
				if (itEx.getCause() instanceof SQLException) {
					throw (SQLException) itEx.getCause();
				}
				throw new SQLException("construction de " + clazz.getName(), itEx.getCause());
			} catch (ReflectiveOperationException roEx) {
				throw new SQLException("construction de " + clazz.getName(), roEx);
			}
		}
	}
}
