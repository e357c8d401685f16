package fr.quanenix.finances.dgfip.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Accès aux fichiers.
 */
public class IoUtils {

	/**
	 * Lit tout le fichier en mémoire (aucun fichier ne reste ouvert).
	 *
	 * @throws IOException si le fichier n'existe pas ou ne peut être lu
	 */
	public static InputStream getInputStream(String path) throws IOException {
		return new ByteArrayInputStream(Files.readAllBytes(Paths.get(path)));
	}
}
