/*
 * Resolves each archive name to a file directly inside one fixed folder, with no subfolder
 * grouping and nothing to prepare in initialize.
 */
package fr.quanenix.finances.dgfip.obmevo.data;

import java.io.File;

/**
 * Les archives sont toutes directement dans un répertoire.
 */
public class BasicArchiveLocator implements ArchiveLocator {

	private final File folder;

	public BasicArchiveLocator(String directory) {
		folder = new File(directory);
	}

	public void initialize() throws Exception {
	}

	public File getArchiveLocation(String archiveName) {
		return new File(folder, archiveName);
	}

	public int getCollectiviteHash(String collectivite) {
		// Always 0, since no collectivité gets its own subfolder here.
		return 0;
	}

	public File getFolder() {
		return folder;
	}
}
