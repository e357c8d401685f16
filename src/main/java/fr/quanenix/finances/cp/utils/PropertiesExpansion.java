package fr.quanenix.finances.cp.utils;

import java.util.Properties;

/**
 * Propriétés dont les valeurs peuvent citer d'autres propriétés : ${nom} est remplacé par la
 * propriété nom de cet ensemble, sinon par la propriété système nom ; un nom inconnu reste tel
 * quel.
 */
public class PropertiesExpansion extends Properties {

	private static final long serialVersionUID = 1L;

	/** la valeur, développée */
	@Override
	public String getProperty(String key) {
		return replace(super.getProperty(key));
	}

	/** développe les ${nom} du texte */
	public String replace(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int start;
		while ((start = s.indexOf("${", from)) >= 0) {
			int end = s.indexOf('}', start);
			if (end < 0) {
				break;
			}
			String name = s.substring(start + 2, end);
			String value = getProperty(name);
			if (value == null) {
				value = System.getProperty(name);
			}
			sb.append(s, from, start).append(value != null ? value : s.substring(start, end + 1));
			from = end + 1;
		}
		return sb.append(s.substring(from)).toString();
	}
}
