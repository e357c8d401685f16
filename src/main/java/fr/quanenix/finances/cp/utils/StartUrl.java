package fr.quanenix.finances.cp.utils;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

import fr.quanenix.finances.dgfip.obmevo.common.ToolException;

/**
 * Ouvre un fichier ou une URL avec l'application que le système lui associe.
 */
public class StartUrl {

	/**
	 * @param url une URL (http:, file:...) ou le chemin d'un fichier
	 * @throws ToolException si le système ne peut l'ouvrir
	 */
	public static void startUrl(String url) throws ToolException {
		try {
			URI uri = url.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*") && !new File(url).exists() ? new URI(url) : new File(url).toURI();
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(uri);
			} else {
				new ProcessBuilder("xdg-open", uri.toString()).start();
			}
		} catch (Exception e) {
			throw new ToolException(e, 1);
		}
	}
}
