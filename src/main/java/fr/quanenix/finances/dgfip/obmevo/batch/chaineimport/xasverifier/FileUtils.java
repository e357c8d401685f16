package fr.quanenix.finances.dgfip.obmevo.batch.chaineimport.xasverifier;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Opérations sur les fichiers du vérificateur de xas.
 */
class FileUtils {

	/** déplace src en dst, en remplaçant dst s'il existe */
	static void moveFileWithOverwrite(File src, File dst) throws IOException {
		Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** supprime le répertoire et tout son contenu (rien s'il n'existe pas) */
	static void deleteDirectory(File dir) throws IOException {
		org.apache.commons.io.FileUtils.deleteDirectory(dir);
	}

	/** les fichiers du répertoire acceptés par le filtre, dans l'ordre du comparateur */
	static List<File> listFiles(File dir, FileFilter filter, Comparator<File> comparator) {
		File[] files = dir.listFiles(filter);
		List<File> ret = files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
		ret.sort(comparator);
		return ret;
	}

	/** les fichiers (pas les répertoires) d'une extension donnée, quelle que soit sa casse */
	static class ByExtensionFileFilter implements FileFilter {
		private final String suffix;

		ByExtensionFileFilter(String extension) {
			suffix = "." + extension.toLowerCase();
		}

		public boolean accept(File f) {
			return f.isFile() && f.getName().toLowerCase().endsWith(suffix);
		}
	}

	/** le plus ancien d'abord (puis par nom) */
	static class LastModifiedFileComparator implements Comparator<File> {
		public int compare(File f1, File f2) {
			int c = Long.compare(f1.lastModified(), f2.lastModified());
			return c != 0 ? c : f1.getName().compareTo(f2.getName());
		}
	}
}
