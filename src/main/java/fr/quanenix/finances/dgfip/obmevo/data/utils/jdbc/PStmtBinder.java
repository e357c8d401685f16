package fr.quanenix.finances.dgfip.obmevo.data.utils.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Donne leurs valeurs aux paramètres d'une requête préparée.
 */
public interface PStmtBinder {

	public void bind(PreparedStatement ps) throws SQLException;

	/** les valeurs dans l'ordre des '?' ; null donne NULL */
	public static class SimplePStmtBinder implements PStmtBinder {
		private final Object[] values;

		public SimplePStmtBinder(Object[] values) {
			this.values = values;
		}

		public void bind(PreparedStatement ps) throws SQLException {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
		}
	}

	/** accumule les valeurs ; chaque toPStmtBinder() fige celles ajoutées jusque-là */
	public static class SimplePStmtBinderBuilder {
		private final List<Object> values = new ArrayList<Object>();

		public SimplePStmtBinderBuilder add(Object value) {
			values.add(value);
			return this;
		}

		public PStmtBinder toPStmtBinder() {
			return new SimplePStmtBinder(values.toArray());
		}
	}
}
