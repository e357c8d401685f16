/*
 * Holds a double as a Number. The int and long views cast the value, so they truncate toward zero
 * (12.99 gives 12), and toString uses Double.toString.
 */
package fr.quanenix.finances.cp.utils;

/**
 * Montant lu dans un document, exporté comme un nombre décimal.
 */
public class Amount extends Number {

	private static final long serialVersionUID = 1L;

	private final double value;

	public Amount(double value) {
		this.value = value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public float floatValue() {
		return (float) value;
	}

	@Override
	public int intValue() {
		return (int) value;
	}

	@Override
	public long longValue() {
		return (long) value;
	}

	@Override
	public String toString() {
		return Double.toString(value);
	}
}
