package fr.quanenix.finances.dgfip.obmevo.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fichiers du programme : répertoire temporaire, lecture des fichiers texte.
 */
public class FileUtils {

	private static final Pattern XML_ENCODING = Pattern.compile("<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)[\"']");

	/** le répertoire temporaire du programme (&lt;java.io.tmpdir&gt;/OBMEVO), créé au besoin */
	public static File getTempDir() {
		File dir = new File(System.getProperty("java.io.tmpdir"), "OBMEVO");
		dir.mkdirs();
		return dir;
	}

	/** l'encodage déclaré par un fichier XML, UTF-8 s'il n'en déclare pas */
	public static String getFileEncoding(File f) throws IOException {
		byte[] head = new byte[Math.min(200, (int) f.length())];
		try (java.io.InputStream in = Files.newInputStream(f.toPath())) {
			in.read(head);
		}
		Matcher m = XML_ENCODING.matcher(new String(head, StandardCharsets.ISO_8859_1));
		return m.find() ? m.group(1) : "UTF-8";
	}

	public static String readTextFile(File f, String encoding) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), encoding);
	}

	/** supprime le répertoire et tout ce qu'il contient */
	public static void dropRecursiveDirectory(File dir) throws IOException {
		org.apache.commons.io.FileUtils.deleteDirectory(dir);
	}
}
