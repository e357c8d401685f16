package fr.quanenix.finances.dgfip.utils;

import java.io.Serializable;

/**
 * Couple code / libellé (collectivité, budget, profil...). Deux couples sont égaux et se
 * classent par leur code seul : dans un TreeSet, le premier couple ajouté pour un code est gardé.
 * Les paramètres de type (bornés par String) ne servent qu'aux appels écrits en générique.
 */
public class Pair<K extends String, V extends String> implements Comparable<Pair>, Serializable {

	private static final long serialVersionUID = 1L;

	public K key;

	public V libelle;

	public Pair(K key, V libelle) {
		this.key = key;
		this.libelle = libelle;
	}

	public int compareTo(Pair other) {
		return key.compareTo(other.key);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Pair && key.equals(((Pair) o).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	/** texte montré dans les listes déroulantes */
	@Override
	public String toString() {
		return libelle == null || libelle.length() == 0 ? key : key + " - " + libelle;
	}
}
