package fr.quanenix.finances.cp.utils.xml.marshal;

public interface CharacterEscaper {

	/** This method will convert a single character into its escaped form. It
	 * will return a string because the escaped form of the char may be a
	 * character reference and require more than one character to represent.
	 *
	 * @param c
	 * @return a string that represents this char
	 */
	public String escapeChar (char c);

	/**
	 * This method will convert a string into its escaped form, substituting
	 * character references for all chars that are defined as non-ascii
	 *
	 * @param s the string to convert
	 * @return the escaped string
	 */
	public String escapeString (String s);
}
