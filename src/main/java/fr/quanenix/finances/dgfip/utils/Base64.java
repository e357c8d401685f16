package fr.quanenix.finances.dgfip.utils;

/**
 * Codage Base64 des données sérialisées.
 */
public class Base64 {

	/**
	 * @param breakLines coupe le texte en lignes de 76 caractères
	 */
	public static String encodeBytes(byte[] data, boolean breakLines) {
		return (breakLines ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(data);
	}

	/** décode un texte Base64, coupé en lignes ou non */
	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
