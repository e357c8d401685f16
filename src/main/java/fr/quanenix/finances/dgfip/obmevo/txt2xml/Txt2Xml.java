package fr.quanenix.finances.dgfip.obmevo.txt2xml;

import java.io.File;

/**
 * Conversion en XML d'un fichier texte avant son import. La classe est nommée par l'attribut
 * txt2xml de la définition du document ; elle a un constructeur sans argument.
 */
public interface Txt2Xml {

	/** vrai si le fichier, lu dans ce codage, est déjà du XML */
	public boolean isXmlFile(File input, String encoding);

	/** le fichier XML à importer : le fichier lui-même s'il est déjà en XML ; null en cas d'échec */
	public File transform(File input);
}
