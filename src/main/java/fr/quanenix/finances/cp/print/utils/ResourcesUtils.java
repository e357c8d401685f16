/*
 * Extracts a fixed set of web interface files (scripts, page and stylesheets) from the classpath
 * into a directory, putting the dhtmlx ones in a dhtmlx subfolder. Each resource is read through
 * the class loader and streamed to a file of the same name.
 */
package fr.quanenix.finances.cp.print.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class ResourcesUtils {
  private static String HTML_APP_RESOURCE_DIR = "fr/quanenix/finances/cp/print/resources/html_app";
  
  /**
   * Ecrit les fichiers de l'interface web dans un repertoire.
   * 
   * @throws IOException
   */
  public static void copyHtmlAppResourceDirectory( File outputDir ) throws IOException {
      ClassLoader cl = ResourcesUtils.class.getClassLoader();

      // Quels fichiers sont à extraire ?
      String[] files = {
          "docbudg.js", 
          "index.html",
          "maplink.js",
          "main.css" };
      String[] dhtmlXFiles = {
          "dhtmlxcommon.js",
          "dhtmlxmenu.js",
          "dhtmlxmenu_dhx_blue.css" };
      
      // outputDir must already exist, and existing files are overwritten. A missing resource stops
      // the loop, leaving the files already written in place.
      for( String f : files ) {
         copyResourceStreamToFile(cl.getResourceAsStream(HTML_APP_RESOURCE_DIR + "/" + f), new File(outputDir,f));
      }
      File dhtmlxDir = new File(outputDir,"dhtmlx");
      dhtmlxDir.mkdir();
      for( String f : dhtmlXFiles ) {
        copyResourceStreamToFile(cl.getResourceAsStream(HTML_APP_RESOURCE_DIR + "/dhtmlx/" + f),new File(dhtmlxDir,f));
      }
      
  }
  
  private static void copyResourceStreamToFile( InputStream resourceStream, File outputFile) throws IOException {
    // A null stream here means the class loader found no such resource, and this is reported as a
    // NullPointerException.
    if( resourceStream == null )
      throw new NullPointerException("Resource stream is null !");
    FileOutputStream out = new FileOutputStream(outputFile);
    try {
      IOUtils.copy(resourceStream, out);
    }
    finally {
      IOUtils.closeQuietly(out);
      IOUtils.closeQuietly(resourceStream);
    }
  }

}
