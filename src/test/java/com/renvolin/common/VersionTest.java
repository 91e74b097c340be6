/*
 * Runs Version.main with System.out sent to a buffer, and checks the printed release level,
 * release type and build ID.
 */
package com.renvolin.common;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {

	@Test
	public void mainPrintsReleaseLevelAndBuildID() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			Version.main(new String[0]);
		} finally {
			// Restored in finally, so a main that throws does not leave later tests writing into
			// the buffer.
			System.setOut(out);
		}
		String printed = buf.toString();
		assertTrue(printed, printed.contains("Release level:  11.1"));
		assertTrue(printed, printed.contains("Release type:  release"));
		assertTrue(printed, printed.contains("Build ID:  EMGC11-10894"));
	}
}
