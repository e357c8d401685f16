package fr.quanenix.finances.dgfip.obmevo.web.utils;

/**
 * Paramètres d'affichage de l'application web.
 */
public class ParametreManager {

	/** format des dates saisies et affichées (SimpleDateFormat côté serveur, DateTimeFormat côté client) */
	public static String getDisplayDateFormat() {
		return "dd/MM/yyyy";
	}
}
