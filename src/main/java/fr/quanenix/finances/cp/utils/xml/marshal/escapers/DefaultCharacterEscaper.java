package fr.quanenix.finances.cp.utils.xml.marshal.escapers;

import fr.quanenix.finances.cp.utils.xml.marshal.CharacterEscaper;

/**
 * Echappement par défaut : les caractères de balisage deviennent des entités,
 * les autres restent tels quels (l'encodage du flux les écrit).
 */
public class DefaultCharacterEscaper implements CharacterEscaper {

	public DefaultCharacterEscaper () {
		super ();
	}

	public String escapeChar (char c) {
		String markup = escapeMarkup (c);
		return markup != null ? markup : String.valueOf (c);
	}

	/**
	 * Le balisage est toujours échappé, quel que soit l'escaper : le texte et les
	 * attributs écrits restent du XML bien formé.
	 */
	public String escapeString (String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder (s.length ());
		for (int i = 0; i < s.length (); i++) {
			char c = s.charAt (i);
			String markup = escapeMarkup (c);
			sb.append (markup != null ? markup : escapeChar (c));
		}
		return sb.toString ();
	}

	private static String escapeMarkup (char c) {
		switch (c) {
		case '&':
			return "&amp;";
		case '<':
			return "&lt;";
		case '>':
			return "&gt;";
		case '"':
			return "&quot;";
		case '\'':
			return "&apos;";
		default:
			return null;
		}
	}
}
