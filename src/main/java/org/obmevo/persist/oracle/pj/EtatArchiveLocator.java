package org.obmevo.persist.oracle.pj;

import fr.quanenix.finances.dgfip.obmevo.data.ArchiveLocator;

import java.io.File;

/**
 * Resolves every archive directly under the working directory, without per-collectivite
 * subfolders.
 */
public class EtatArchiveLocator implements ArchiveLocator {

  /**
   * A partir du nom de fichier de l'archive (son seul nom avec son extension) retourne le fichier
   */
  @Override
  public File getArchiveLocation(String archiveName) {

    return new File("./" + archiveName);
  }

  /**
   * Calcul le hash code d'une collectivite
   */
  @Override
  public int getCollectiviteHash(String collectivite) {

    // Always 0, so every collectivite shares one bucket.
    return 0;
  }

  public void initialize() throws Exception {
  }

  public File getFolder() {

    return new File(".");
  }

}
