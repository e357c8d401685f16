/*
 * Stand-in for the servlet container the web application is deployed in (Tomcat on a server): an
 * embedded Tomcat 9 on loopback serving the web app folder (built by `mvn package` into
 * <build dir>/webapp: src/main/webapp with the compiled GWT module). The web app's classes and jars
 * are taken from the class path of this program (target/classes, target/lib, target/web-lib).
 * Tomcat rather than Jetty: the RPC service answers a redirection with HTTP status 1000, which Jetty
 * cannot write (its status line has three digits).
 *
 *   java -cp "target/classes:target/lib/*:target/web-lib/*" standin.web.WebServer [port] [webapp dir] [context path]
 *        (defaults: 8080, target/webapp, /obmevo)
 */
package standin.web;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

public class WebServer {

	public static final int DEFAULT_PORT = 8080;
	public static final String DEFAULT_WEBAPP = "target/webapp";
	public static final String DEFAULT_CONTEXT = "/obmevo";

	/** the jar scan follows the Class-Path of every jar's manifest, and warns of each entry that is missing */
	private static final Logger JAR_SCAN_LOG = Logger.getLogger("org.apache.tomcat.util.scan");

	/** starts the container on 127.0.0.1:port (0: a free port, see getLocalPort) */
	public static Tomcat start(int port, String webappDir, String contextPath) throws Exception {
		JAR_SCAN_LOG.setLevel(Level.SEVERE);
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("obmevo-tomcat").toString());
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		tomcat.addWebapp(contextPath, new File(webappDir).getAbsolutePath());
		tomcat.start();
		if (!"STARTED".equals(tomcat.getHost().findChild(contextPath).getStateName())) {
			tomcat.stop();
			throw new LifecycleException("the web application " + contextPath + " did not start (see the log above)");
		}
		return tomcat;
	}

	public static int getLocalPort(Tomcat tomcat) {
		return tomcat.getConnector().getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		String webapp = args.length > 1 ? args[1] : DEFAULT_WEBAPP;
		String contextPath = args.length > 2 ? args[2] : DEFAULT_CONTEXT;
		Tomcat tomcat = start(port, webapp, contextPath);
		System.out.println("application web : http://127.0.0.1:" + getLocalPort(tomcat) + contextPath + "/");
		tomcat.getServer().await();
	}
}
