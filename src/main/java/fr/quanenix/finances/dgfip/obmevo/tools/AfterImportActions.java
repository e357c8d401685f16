package fr.quanenix.finances.dgfip.obmevo.tools;

/**
 * Listener
 * 
 *
 */
public interface AfterImportActions {
	/**
	 * Do after the import is OK
	 */
	public void doAfterImportOK();
	/**
	 * Do after the import can not start
	 */
	public void doAfterImportCanceled();
	/**
	 * Do after the import has an error
	 */
	public void doAfterImportKO();
	/**
	 * Factory of default Object NULL
	 */
	public static AfterImportActions NULL = new AfterImportActions() {
		
		// Every callback does nothing, so callers can pass NULL instead of null and skip null
		// checks.
		@Override
		public void doAfterImportOK() {
		}
		
		@Override
		public void doAfterImportCanceled() {
		}
		@Override
		public void doAfterImportKO() {
		}
	};

}
