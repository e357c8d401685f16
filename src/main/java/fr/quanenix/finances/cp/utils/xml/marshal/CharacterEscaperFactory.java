package fr.quanenix.finances.cp.utils.xml.marshal;

import fr.quanenix.finances.cp.utils.xml.marshal.escapers.IdenticalEscaper;

public class CharacterEscaperFactory {

	/**
	 * Retourne l'escaper à utiliser ; le charset n'est pas pris en compte,
	 * un IdenticalEscaper est toujours retourné
	 *
	 * @param charset
	 * @return
	 */
	public static CharacterEscaper getCharacterEscaper (String charset) {

		return new IdenticalEscaper ();
	}

}
