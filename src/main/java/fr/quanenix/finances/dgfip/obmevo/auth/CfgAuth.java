/*
 * Opens the dialog that configures the authentication engine. main first makes the jars in the
 * working directory and in its parent directory loadable through addFile and addURL. It then finds
 * mysql.properties, initialises the connection pool and loads the MySQL data layer class. It reads
 * the stored authEngineClassName parameter to seed the dialog. Any failure prints a stack trace
 * and exits with status 1.
 */
package fr.quanenix.finances.dgfip.obmevo.auth;

import fr.quanenix.finances.cp.utils.PropertiesExpansion;
import fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.ui.DlgConfigAuthentication;
import fr.quanenix.finances.dgfip.obmevo.data.impl.pool.PoolManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

public class CfgAuth {
  /**
   * Signature used to look up URLClassLoader.addURL(URL) by reflection.
   */
  private static final Class[] PARAMETERS = new Class[]{URL.class};
	
	public static void main(String[] args) {
		try {
			// add sibling files jars
	    File localDir = new File(System.getProperty("user.dir"));
	    File [] jars = localDir.listFiles(new FileFilter() {
        @Override
        public boolean accept(File pathname) {
          // The extension test ignores case, but auth-std-db.jar is excluded only by an exact name
          // match.
          return pathname.getName().toLowerCase().endsWith(".jar")
              && !"auth-std-db.jar".equals(pathname.getName());
        } 
	    });
	    for(File f : jars) {
	      addFile(f);
	    }

      // The parent directory's jars are added after those of the working directory, so in both
      // branches of addURL the jars added earlier are found first.
      jars = localDir.getParentFile().listFiles(new FileFilter() {
        @Override
        public boolean accept(File pathname) {
          return pathname.getName().toLowerCase().endsWith(".jar")
              && !"auth-std-db.jar".equals(pathname.getName());
        } 
      });
      for(File f : jars) {
        addFile(f);
      }
      
      // Chargement du fichier de connexion a la base
			StringBuffer notFoundLocations = new StringBuffer();
			
			// first option, binary directory
			File propertyFile = new File(localDir.getParentFile(), "mysql.properties");
			
			// Lookup order is the parent directory, then its conf subfolder; each path that is
			// missed is recorded for the error message.
			if(!propertyFile.exists()) {
			  notFoundLocations.append(propertyFile.getAbsolutePath()).append(",");
			  propertyFile = new File(new File(localDir.getParentFile(), "conf"), "mysql.properties");
			}
			
			if(!propertyFile.exists()) {
			  notFoundLocations.append(propertyFile.getAbsolutePath()).append(",");
			  // Drops the trailing comma, giving e.g.
			  // "(/opt/app/mysql.properties,/opt/app/conf/mysql.properties)".
			  notFoundLocations.deleteCharAt(notFoundLocations.length() - 1);
			  throw new RuntimeException("Can not find mysql.properties in (" + notFoundLocations.toString() + ")");
			}
			
			Properties props = new Properties();
			Connection con = null;
			PropertiesExpansion applicationProperties = new PropertiesExpansion();
			try {
			  // A missing or unreadable obmevo.properties leaves the application properties
			  // empty.
			  File obmevoPropertiesFile = new File(localDir.getParentFile(), "obmevo.properties");
			  try (FileInputStream in = new FileInputStream(obmevoPropertiesFile)) {
			    applicationProperties.load(in);
			  }
			} catch (Exception ex) {
				// impossible à charger, tant pis
			  applicationProperties = new PropertiesExpansion();
			}
			try {
        try (FileInputStream in = new FileInputStream(propertyFile)) {
          props.load(in);
        }
        // The pool is initialised from the loaded properties before a connection is requested
        // below.
        PoolManager.getInstance().init(props);
        // Enregistrement du provider
        Class.forName("fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer", true, Thread.currentThread().getContextClassLoader());
        con = PoolManager.getInstance().getConnection();

        String initialEngineName = null;
        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT PARAM_VALUE FROM PARAMETERS WHERE PARAM_NAME='authEngineClassName'")) {
          // Only the first row is read; with no row the dialog gets null as its initial engine
          // name.
          if(rs.next()) {
            initialEngineName = rs.getString(1);
          }
        }
        DlgConfigAuthentication dlg = new DlgConfigAuthentication(null, true, initialEngineName, applicationProperties);
        dlg.run();
        dlg.dispose();
      } catch (Exception ex) {
        // The finally block returns the connection to the pool before the outer catch prints the
        // error and exits.
        throw new RuntimeException(ex);
      } finally {
        if(con != null) {
          PoolManager.getInstance().releaseConnection(con);
        }
      }

		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}
	
	public static void addFile(File f) throws IOException {
	  addURL(f.toURI().toURL());
	}
	
  public static void addURL(URL u) throws IOException {
    ClassLoader sysloader = ClassLoader.getSystemClassLoader();
    if (!(sysloader instanceof URLClassLoader)) {
      // Java 9+: the system class loader takes no more jars; they go to the current thread's loader
      Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{ u }, Thread.currentThread().getContextClassLoader()));
      // Each call wraps a new single-URL loader around the previous one, so n jars give a chain of
      // n loaders.
      return;
    }
    Class sysclass = URLClassLoader.class;
    try {
      // URLClassLoader.addURL is protected, so it is made accessible and invoked to append the jar
      // to the system class path.
      Method method = sysclass.getDeclaredMethod("addURL", PARAMETERS);
      method.setAccessible(true);
      method.invoke(sysloader, new Object[]{ u });
    } catch (Throwable t) {
      t.printStackTrace();
      // The cause is only printed; it is not chained into the IOException.
      throw new IOException("Error, could not add URL to system classloader");
    }
  }
}
