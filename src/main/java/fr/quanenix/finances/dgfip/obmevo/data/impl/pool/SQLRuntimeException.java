package fr.quanenix.finances.dgfip.obmevo.data.impl.pool;

import java.sql.SQLException;

/**
 * Une SQLException passée là où seule une exception non vérifiée peut sortir.
 */
public class SQLRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SQLRuntimeException(SQLException cause) {
		super(cause.getMessage(), cause);
	}
}
