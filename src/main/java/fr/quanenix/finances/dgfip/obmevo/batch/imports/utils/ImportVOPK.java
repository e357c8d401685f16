package fr.quanenix.finances.dgfip.obmevo.batch.imports.utils;

/**
 * Clé d'un import déposé (XEM_IMPORTS.IMPORT_ID).
 */
public class ImportVOPK {

	final String importId;

	public ImportVOPK(String importId) {
		this.importId = importId;
	}
}
