package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.obmevo.common.config.SimpleElement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Les sous-éléments d'un élément, par id, avec le chemin relatif qui y mène.
 */
public class EnfantModel {

	private final Map<String, SimpleElement> enfants = new LinkedHashMap<String, SimpleElement> ();

	public Map<String, SimpleElement> getEnfants () {
		return enfants;
	}
}
