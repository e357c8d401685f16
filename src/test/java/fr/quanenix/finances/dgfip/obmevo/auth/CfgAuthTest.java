package fr.quanenix.finances.dgfip.obmevo.auth;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * CfgAuth.addFile on Java 9+ (the system class loader is no URLClassLoader): the classes of the jar
 * become loadable through the thread's class loader, where the engine classes are looked up.
 */
public class CfgAuthTest {

	@Test
	public void jarAddedAtRunTimeIsLoadable() throws Exception {
		File dir = Files.createTempDirectory("cfgauth").toFile();
		File src = new File(dir, "EngineInJar.java");
		Files.write(src.toPath(), "public class EngineInJar { public String toString() { return \"dans le jar\"; } }".getBytes("UTF-8"));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), src.getPath()));
		File jar = new File(dir, "engine.jar");
		JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar));
		jos.putNextEntry(new JarEntry("EngineInJar.class"));
		jos.write(Files.readAllBytes(new File(dir, "EngineInJar.class").toPath()));
		jos.close();

		ClassLoader before = Thread.currentThread().getContextClassLoader();
		try {
			CfgAuth.addFile(jar);
			Class<?> c = Class.forName("EngineInJar", true, Thread.currentThread().getContextClassLoader());
			assertEquals("dans le jar", c.getConstructor().newInstance().toString());
		} finally {
			Thread.currentThread().setContextClassLoader(before);
		}
	}
}
