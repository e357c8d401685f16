package fr.quanenix.finances.dgfip.obmevo.data;

/**
 * Erreur d'accès aux données : la base a refusé une lecture ou une écriture.
 */
public class DataAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataAccessException(String message) {
		super(message);
	}

	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataAccessException(Throwable cause) {
		super(cause);
	}
}
