package com.hp.nis.tornado.boot;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * JarResources holds the contents of a jar file: each entry name maps to
 * the bytes of that entry.
 */
public class JarResources {
	// Hashtable of entry name to the entry's bytes.
	public Hashtable<String,byte[]> htJarContents = new Hashtable<String,byte[]>();

	/**
	 * Reads every entry of the jar. A jar that can't be read leaves the
	 * table with the entries read so far.
	 *
	 * @param        jarName The path of the jar file.
	 */
	public JarResources(String jarName) {
		// The error is only printed and the object is still built, so a jar that can't be opened
		// leaves the table empty.
		try (JarFile jar = new JarFile(jarName)) {
			Enumeration<JarEntry> e = jar.entries();
			while (e.hasMoreElements()) {
				JarEntry entry = e.nextElement();
				try (InputStream is = jar.getInputStream(entry)) {
					// The whole entry is held in memory; a directory entry gives an empty array.
					htJarContents.put(entry.getName(), is.readAllBytes());
				}
			}
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
