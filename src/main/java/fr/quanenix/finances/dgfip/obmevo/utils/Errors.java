/*
 * Collects messages with a severity level (1 info, 2 warning, 3 error) in the order they are
 * added. The checks treat a message as matching any level at or above the one asked for, so
 * containsWarning is also true when only errors were added.
 */
package fr.quanenix.finances.dgfip.obmevo.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages relevés pendant un import, chacun avec sa gravité.
 */
public class Errors {

	public static final int INFO = 1;
	public static final int WARNING = 2;
	public static final int ERROR = 3;

	private final List<Error> errors = new ArrayList<Error>();

	public void add(int severity, String message) {
		errors.add(new Error(severity, message));
	}

	/** vrai s'il y a un avertissement ou une erreur */
	public boolean containsWarning() {
		return contains(WARNING);
	}

	public boolean containsError() {
		return contains(ERROR);
	}

	public List<Error> getErrors() {
		return errors;
	}

	/**
	 * True as soon as one message has at least this severity; with no messages at all it returns
	 * false.
	 */
	private boolean contains(int severity) {
		for (Error e : errors) {
			if (e.getSeverity() >= severity) {
				return true;
			}
		}
		return false;
	}

	public static class Error {

		private final int severity;

		private final String message;

		public Error(int severity, String message) {
			this.severity = severity;
			this.message = message;
		}

		public int getSeverity() {
			return severity;
		}

		public String getMessage() {
			return message;
		}
	}
}
