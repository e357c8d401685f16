/*
 * Signals a budget flux that fails schema validation or lacks a schema version.
 */
package fr.quanenix.finances.cp.dsc;

public class SchemaValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public SchemaValidationException() {
		super("Flux budgétaire non conforme au schéma.");
	}
}
