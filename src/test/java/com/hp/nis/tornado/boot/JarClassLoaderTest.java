/*
 * Builds a jar holding the compiled Sample class and a text entry, loads it into a JarClassLoader,
 * and checks that the class is defined by that loader, that the text comes back through a jar URL,
 * and that an absent class raises ClassNotFoundException.
 */
package com.hp.nis.tornado.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarClassLoaderTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	public static class Sample {}

	@Test
	public void loadsClassesAndResourcesOfItsJars() throws Exception {
		File jar = tmp.newFile("sample.jar");
		// Turns the binary name into an entry path, e.g.
		// com.hp.nis.tornado.boot.JarClassLoaderTest$Sample becomes
		// com/hp/nis/tornado/boot/JarClassLoaderTest$Sample.class.
		String entry = Sample.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar));
				InputStream classBytes = Sample.class.getResourceAsStream("/" + entry)) {
			jos.putNextEntry(new JarEntry(entry));
			jos.write(classBytes.readAllBytes());
			jos.putNextEntry(new JarEntry("notes.txt"));
			jos.write("hello".getBytes(StandardCharsets.UTF_8));
		}
		// Over the platform loader, so that no parent finds the test class first
		JarClassLoader loader = new JarClassLoader(ClassLoader.getPlatformClassLoader());
		loader.loadupJar(jar);

		// assertSame on the defining loader shows that the class was defined from the jar's bytes
		// and not found through a parent.
		assertSame(loader, loader.loadClass(Sample.class.getName()).getClassLoader());
		URL url = loader.getResource("notes.txt");
		assertEquals("jar", url.getProtocol());
		try (InputStream in = url.openStream()) {
			assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertThrows(ClassNotFoundException.class, () -> loader.loadClass("com.hp.nis.tornado.agent.Missing"));
	}
}
