/*
 * Stand-in for the profiles and update server of the desktop program: serves a folder over HTTP on
 * loopback (GET only). In the .xml files, @BASE@ is replaced by the server's own base URL
 * (http://127.0.0.1:<port>), so the profile, component and update descriptors point back at it.
 *
 *   java -cp ... standin.update.UpdateServerStandIn [port] [folder]      (defaults: 18765, stubs/update-server)
 */
package standin.update;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServerStandIn {

	public static final int DEFAULT_PORT = 18765;
	public static final String DEFAULT_FOLDER = "stubs/update-server";

	private final HttpServer server;

	/** starts the server on 127.0.0.1:port (0: a free port) over the folder */
	public UpdateServerStandIn(int port, final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File f = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
			byte[] body;
			int code = 200;
			if (f.isFile() && f.getPath().startsWith(folder.getCanonicalPath())) {
				body = Files.readAllBytes(f.toPath());
				if (f.getName().endsWith(".xml")) {
					body = new String(body, StandardCharsets.UTF_8).replace("@BASE@", getBaseUrl()).getBytes(StandardCharsets.UTF_8);
				}
			} else {
				code = 404;
				body = ("not found: " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		UpdateServerStandIn s = new UpdateServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
				new File(args.length > 1 ? args[1] : DEFAULT_FOLDER));
		System.out.println("profiles/update server stand-in on " + s.getBaseUrl());
	}
}
