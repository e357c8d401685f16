/*
 * Wraps one enum constant with a separator string that grows by appending and shrinks by trimming
 * one trailing occurrence.
 */
package fr.quanenix.finances.helios.axis.api.impl.types;

public abstract class Transform<T extends Enum<T>> {
	private T data;
	private String separator;

	public Transform(T d) {
		this.data = d;
	}

	protected T getData() {
		return data;
	}

	public String getSeparator() {
		return separator;
	}

	public String name() {
		return data.name();
	}

	public void addSeparator(String separator) {
		if (this.separator == null) {
			this.separator = separator;
		} else {
			this.separator = this.separator + separator;
		}
	}

	/**
	 * A separator must have been added first; e.g. ",;" minus ";" gives ",", and a separator
	 * emptied this way reverts to null.
	 */
	public void removeLastSeparator(String separator) {
		if (this.separator.endsWith(separator)) {
			this.separator = this.separator.substring(0, this.separator.length()
					- separator.length());
		}
		if (this.separator.length() == 0) {
			this.separator = null;
		}
	}
}
