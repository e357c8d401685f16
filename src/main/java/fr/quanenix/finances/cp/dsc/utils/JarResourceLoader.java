/*
 * Wraps a JCL JarClassLoader created lazily on the first getClassLoader call; addJar registers
 * jars with it, and clear drops it so the next call starts a fresh loader without earlier jars.
 */
package fr.quanenix.finances.cp.dsc.utils;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xeustechnologies.jcl.JarClassLoader;

/**
 *  Classe pour récupérer les resources contenues dans le jar
 *
 */
public class JarResourceLoader {

  private static Logger logger = LoggerFactory.getLogger(JarResourceLoader.class);

  private JarClassLoader classLoader;

  static {
    // Cette instuction permet de désactiver l'isolation du logging par JCL
    System.setProperty("jcl.isolateLogging", "false");
  }

  public JarResourceLoader() {
  }

  public void clear()
  {
    classLoader = null;
  }

  public ClassLoader getClassLoader()
  {
    // Only ever a JarClassLoader is stored, which is what makes the cast in addJar hold.
    if (classLoader == null) {
      classLoader = new JarClassLoader();
    }
    return classLoader;
  }

  public void addJar(File f) throws IOException
  {
    // The absolute path keeps the jar name independent of the working directory.
    addJar(f.getAbsolutePath());
  }

  public void addJar(String jarName) throws IOException
  {
    logger.debug("Chargement de " + jarName);
    ((JarClassLoader) getClassLoader()).add(jarName);
  }
}
