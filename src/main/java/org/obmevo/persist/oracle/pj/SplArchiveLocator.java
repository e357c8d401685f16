/*
 * Resolves an archive file name to its file on disk. initialize must run first: it reads the base
 * folder from the data layer parameter "pj.archive.base.path", and archiveFolder stays null until
 * then. getArchiveLocation pulls the collectivite code from the name and places the archive under
 * base/hash/collectivite.
 */
package org.obmevo.persist.oracle.pj;

import fr.quanenix.finances.dgfip.obmevo.data.ArchiveLocator;
import fr.quanenix.finances.dgfip.obmevo.data.DataImpl;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SplArchiveLocator implements ArchiveLocator {

  private String archiveFolder;

  /**
   * A partir du nom de fichier de l'archive (son seul nom avec son extension) retourne le fichier
   */
  @Override
  public File getArchiveLocation(String archiveName) {

    String collectivite = null;
    String exercice = null;

    // The first two digit runs are captured, e.g. "ABC-12345-2020-x.xar" gives collectivite 12345
    // and exercice 2020.
    Pattern namePattern = Pattern.compile("[A-Za-z_-]*[A-Za-z]*-?([0-9]+)-([0-9]+)-.*\\.xar");
    Pattern edmnPattern = Pattern.compile("EDMN_([0-9]+)_([0-9]+).*\\.xar");

    Matcher nameMatcher = namePattern.matcher(archiveName);
    if (nameMatcher.matches()) {
      collectivite = nameMatcher.group(1);
      exercice = nameMatcher.group(2);
    } else {
      // Underscore-separated names fail the first pattern, e.g. "EDMN_123_2021.xar" gives 123 and
      // 2021.
      Matcher edmnMatcher = edmnPattern.matcher(archiveName);
      if (edmnMatcher.matches()) {
        collectivite = edmnMatcher.group(1);
        exercice = edmnMatcher.group(2);
      } else {
        throw new RuntimeException("L'archive " + archiveName + " ne correspond à aucune règle de nommage connue");
      }
    }

    StringBuilder sb = new StringBuilder();
    sb.append(getCollectiviteHash(collectivite)).append("/").append(collectivite);
    
    File pathDir = new File(archiveFolder, sb.toString());

    return new File(pathDir, archiveName);
  }

  /**
   * Calcul le hash code d'une collectivite
   */
  @Override
  public int getCollectiviteHash(String collectivite) {

    // Taking the hash modulo 99 spreads collectivites over subfolders named by number.
    return Math.abs(collectivite.hashCode()) % 99;
  }

  public void initialize() throws Exception {

    DataImpl dataLayer = DataLayerManager.getImplementation();

    archiveFolder = dataLayer.getParameterValue("pj.archive.base.path");
  }

  public File getFolder() {

    return new File(archiveFolder);
  }

}
