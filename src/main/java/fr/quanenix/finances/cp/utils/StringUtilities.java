package fr.quanenix.finances.cp.utils;

/**
 * Traitements des noms de fichiers.
 */
public class StringUtilities {

	/** l'extension du nom, sans le point ("" s'il n'y en a pas) : "logo.png" donne "png" */
	public static String getFileNameSuffix(String fileName) {
		int dot = dotIndex(fileName);
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}

	/** le nom sans son extension : "c:/a/export.xls" donne "c:/a/export" */
	public static String removeFileNameSuffix(String fileName) {
		int dot = dotIndex(fileName);
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}

	/** position du point de l'extension, -1 si le dernier élément du chemin n'en a pas */
	private static int dotIndex(String fileName) {
		int dot = fileName.lastIndexOf('.');
		int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return dot > sep ? dot : -1;
	}
}
