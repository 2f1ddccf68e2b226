package com.hp.nis.tornado.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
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
}
