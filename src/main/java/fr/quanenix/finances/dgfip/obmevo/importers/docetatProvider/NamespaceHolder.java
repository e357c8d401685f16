package fr.quanenix.finances.dgfip.obmevo.importers.docetatProvider;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Les déclarations d'espaces de noms en vigueur pendant l'écriture d'un document : une portée par
 * élément ouvert. L'écrivain ne déclare un préfixe que là où il n'est pas déjà lié au même URI.
 */
public class NamespaceHolder {

	private final Deque<Map<String, String>> portees = new ArrayDeque<Map<String, String>>();

	void push() {
		portees.push(new HashMap<String, String>());
	}

	void pop() {
		portees.pop();
	}

	/** vrai si le préfixe est déjà déclaré sur l'élément courant */
	boolean isDeclaredHere(String prefix) {
		return !portees.isEmpty() && portees.peek().containsKey(prefix);
	}

	void declare(String prefix, String uri) {
		portees.peek().put(prefix, uri);
	}

	/** l'URI lié au préfixe ; "" pour le préfixe vide non déclaré, null pour un autre préfixe non déclaré */
	String getUri(String prefix) {
		for (Map<String, String> portee : portees) {
			if (portee.containsKey(prefix)) {
				return portee.get(prefix);
			}
		}
		return prefix.length() == 0 ? "" : null;
	}
}
