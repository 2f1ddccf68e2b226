/*
 * Checks CLIOptionParser with two specifications: an abbreviated option that takes its value from
 * the next argument, lookup by full or short name with defaults, and unknown options made illegal
 * by a false last constructor flag.
 */
package com.hp.nis.tornado.boot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CLIOptionParserTest {
	private static final String[] SPECS = {"-c*onfig:x", "-s*top"};

	@Test
	public void abbreviationSetsValueAndOtherArgumentsRemainInOrder() {
		CLIOptionParser parser = new CLIOptionParser(
				new String[] {"first", "-c", "my.cfg", "-other", "last"}, SPECS, null, true);
		assertEquals("my.cfg", parser.getOptionValue("-config"));
		assertArrayEquals(new String[] {"first", "-other", "last"}, parser.getRemainingArgs());
	}

	@Test
	public void unknownOptionIsIllegalWhenOtherOptionsAreNotAllowed() {
		CLIOptionParser parser = new CLIOptionParser(
				new String[] {"file", "-s", "-y", "-z"}, SPECS, null, false);
		assertFalse(parser.isUsageValid());
		// Index 2 is "-y": "file" is a plain argument and "-s" matches the stop option, so the
		// first unknown option is the illegal one.
		assertEquals(2, parser.getFirstIllegalArgIndex());
	}

	@Test
	public void specificationsAloneGiveTheDefaults() {
		assertEquals("x", new CLIOptionParser(SPECS).getOptionValue("-c"));
	}
}
