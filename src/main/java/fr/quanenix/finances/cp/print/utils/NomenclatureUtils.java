package fr.quanenix.finances.cp.print.utils;

/**
 * Méthodes d'extraction de la norme et de la déclinaison d'une nomenclature
 * de la forme norme-déclinaison.
 *
 */
public class NomenclatureUtils {
	/**
	 * extraire la norme à partir de la nomenclature du document chargé
	 * 
	 * @param nomenclature nomenclature du document
	 * @return norme
	 */
	public static String getNormeFromNomenclature(String nomenclature) {
		// Splits on the first '-': "A-B-C" gives "A". With no '-', or a leading '-', the whole
		// string is returned.
		int ix = nomenclature.indexOf('-');
		if (ix > 0)
			return nomenclature.substring(0,ix);
		else
			return nomenclature;
	}
	/**
	 * extraire la déclinaison à partir de la nomenclature du document chargé
	 * 
	 * @param nomenclature nomenclature du document
	 * @return déclinaison
	 */
	public static String getDeclinaisonFromNomenclature(String nomenclature) {
		// Same split: "A-B-C" gives "B-C". With no '-', or a leading '-', the whole nomenclature
		// is returned.
		int ix = nomenclature.indexOf('-');
		if (ix > 0)
			return nomenclature.substring(ix+1);
		else
			return nomenclature;
	}
}
