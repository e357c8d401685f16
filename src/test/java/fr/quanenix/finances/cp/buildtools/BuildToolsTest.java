/*
 * Tests the build tools by running their main methods and checking what they print or write.
 * Printed output is captured through stdout, and input files are created under the TemporaryFolder
 * by write. The update descriptor check runs against a local HTTP server that serves that folder,
 * so no outside network or fixed port is needed.
 */
package fr.quanenix.finances.cp.buildtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class BuildToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Swaps System.out for an in-memory stream and restores the old one in finally, so a failing
	 * tool cannot leave later tests printing into the buffer.
	 */
	private static String stdout(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return bos.toString();
	}

	private static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		// Creating the parent directories first lets a test write a nested path such as
		// "core/1.0/lib/b.jar" in one call.
		Files.write(f.toPath(), s.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void formatReleaseNumberPadsEachPart() {
		// Each dot-separated part is padded to two digits and the parts are joined with dashes:
		// "1.2.10" gives "01-02-10".
		assertEquals("01-02-10", stdout(() -> FormatReleaseNumber.main(new String[] { "1.2.10" })));
	}

	@Test
	public void makeComponentsFileListsEachComponent() throws Exception {
		write(new File(tmp.getRoot(), "core/component.properties"),
				"component.name=core\ncomponent.release=1.0\ncomponent.description=Noyau\n");
		String oldDir = System.getProperty("user.dir");
		// The tool runs with user.dir pointing at the temporary root, and the old value is
		// restored in finally so other tests see the usual directory.
		System.setProperty("user.dir", tmp.getRoot().getAbsolutePath());
		try {
			String out = stdout(() -> MakeComponentsFile.main(new String[] { "core", "absent" }));
			assertTrue(out, out.contains("<component description=\"Noyau\" id=\"core\" version=\"1.0\"/>"));
			// Three pieces mean two component elements, one per argument, so "absent", which has
			// no properties file, still yields an element.
			assertEquals(3, out.split("<component ").length);

			write(new File(tmp.getRoot(), "rh/component.properties"),
					"component.name=rh\ncomponent.release=1.0\ncomponent.description=Paie & RH\n");
			out = stdout(() -> MakeComponentsFile.main(new String[] { "rh" }));
			// An ampersand in a description must come out escaped as &amp;.
			assertTrue(out, out.contains("<component description=\"Paie &amp; RH\" id=\"rh\""));
		} finally {
			System.setProperty("user.dir", oldDir);
		}
	}

	@Test
	public void genDescriptorIsCheckedByUploadCheckerOverHttp() throws Exception {
		File dir = tmp.newFolder("upd");
		write(new File(dir, "core/1.0/a.jar"), "jar-a");
		write(new File(dir, "core/1.0/lib/b.jar"), "lib-b");
		write(new File(dir, "core/1.0/component.properties"), "type=obmevo-updates\nbase.dest=lib/\n");
		// Port 0 lets the system pick a free port. The handler maps the request path onto the
		// folder and answers 404 with no body (length -1) when no file is there.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			File f = new File(dir, ex.getRequestURI().getPath());
			byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
			ex.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? body.length : -1);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			Gen.main(new String[] { dir.getPath(), "update.xml", base });
			String update = new String(Files.readAllBytes(new File(dir, "update.xml").toPath()), StandardCharsets.UTF_8);
			// The lib file keeps its relative source path, and its destination joins base.dest
			// "lib/" with its own directory "lib/".
			assertTrue(update, update.contains("<file name=\"b.jar\" source=\"lib/b.jar\" dest=\"lib/lib/\""));

			new UploadChecker(base + "update.xml", tmp.newFolder("chk1").getPath()).run();

			// Changing a.jar after the descriptor was generated must make a fresh check fail on
			// that file's signature.
			write(new File(dir, "core/1.0/a.jar"), "changed");
			try {
				new UploadChecker(base + "update.xml", tmp.newFolder("chk2").getPath()).run();
				fail("a changed file must be reported");
			} catch (Exception expected) {
				assertTrue(expected.getMessage(), expected.getMessage().startsWith("a.jar has invalid signature"));
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void setupSignerWritesOneKeyPerDirectoryOverItsContent() throws Exception {
		File dir = tmp.newFolder("setup");
		write(new File(dir, "sub/x.txt"), "x");
		SetupSigner.main(new String[] { dir.getPath() });
		String sub = new String(Files.readAllBytes(new File(dir, "sub/1signer.key").toPath()));
		String top = new String(Files.readAllBytes(new File(dir, "1signer.key").toPath()));
		// SHA-1 of "x": the sub-directory's key file itself is not hashed into the parent
		assertEquals("11f6ad8ec52a2984abaafd7c3b516503785c2072", sub);
		assertEquals(sub, top);

		// files are hashed in name order, whatever order the directory lists them in: SHA-1 of "abc"
		for (String name : new String[] { "b", "c", "a" }) {
			write(new File(dir, "abc/" + name), name);
		}
		SetupSigner.main(new String[] { dir.getPath() });
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", new String(Files.readAllBytes(new File(dir, "abc/1signer.key").toPath())));
	}

	@Test
	public void lgplConverterRewritesOnlyGplHeaders() {
		LgplConverter conv = new LgplConverter("a", "b");
		String gpl = "/*\n *   2009 Jean Dupont\n * OBMEVO is free software; you can redistribute it and/or modify\n"
				+ " * it under the terms of the GNU General Public License as published by\n */\n";
		String out = conv.convertEntete(gpl);
		assertTrue(out.contains("GNU Lesser General Public License as published by"));
		assertTrue(out.contains(" *   2009 Jean Dupont"));
		assertEquals(out, conv.convertEntete(out));
	}
}
