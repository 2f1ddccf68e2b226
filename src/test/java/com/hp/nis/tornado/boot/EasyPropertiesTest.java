/*
 * Tests EasyProperties on temporary files: reading key=value lines, integer lookups with defaults,
 * a round trip through store, equal hash codes for tables filled in different orders, and a failed
 * write surfacing as IOException.
 */
package com.hp.nis.tornado.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EasyPropertiesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsKeyValueLinesAndStoresThemBack() throws Exception {
		File file = tmp.newFile("test.cfg");
		// The test expects the "//" line to be skipped, Url to keep everything after its first
		// "=", the later Port to win, and the non-numeric Count to fall back to the given default.
		Files.write(file.toPath(), Arrays.asList("//Skipped=1", "no equals sign", "Url=a=b",
				"Port=1", "Port=2", "Count=ten"));
		EasyProperties profile = new EasyProperties(file.getPath());

		assertFalse(profile.containsKey("//Skipped"));
		assertEquals("a=b", profile.getStringValue("Url"));
		assertEquals(2, profile.getIntValue("Port", 0));
		assertEquals(7, profile.getIntValue("Count", 7));

		String copy = new File(tmp.getRoot(), "copy.cfg").getPath();
		profile.store(copy);
		assertEquals(profile, new EasyProperties(copy));
	}

	@Test
	public void equalTablesHaveEqualHashCodesWhateverTheInsertionOrder() {
		// "Aa" and "BB" share a hash code, so their order in the table follows insertion.
		EasyProperties first = new EasyProperties(), second = new EasyProperties();
		first.setStringValue("Aa", "1");
		first.setStringValue("BB", "2");
		second.setStringValue("BB", "2");
		second.setStringValue("Aa", "1");
		assertEquals(first, second);
		assertEquals(first.hashCode(), second.hashCode());
	}

	@Test
	public void storeReportsAFailedWrite() {
		// Writes to /dev/full fail with no space left, so store must report the error; assumeTrue
		// skips the test where that device cannot be written.
		assumeTrue(new File("/dev/full").canWrite());
		EasyProperties profile = new EasyProperties();
		profile.setStringValue("Key", "value");
		assertThrows(IOException.class, () -> profile.store("/dev/full"));
	}
}
