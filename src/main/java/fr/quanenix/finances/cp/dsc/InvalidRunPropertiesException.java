package fr.quanenix.finances.cp.dsc;

/**
 * Runtime properties are not valid to execute DSC library.
 */
public class InvalidRunPropertiesException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Checked exception, so callers must declare or handle it.
	 */
	public InvalidRunPropertiesException(String message) {
		super(message);
	}
}
