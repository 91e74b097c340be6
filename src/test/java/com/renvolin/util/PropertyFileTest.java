/*
 * Checks how PropertyFile reads settings when only renvolin.home is set. It covers the file
 * location PropertyFile derives, and how string, boolean, int and comma-separated lookups treat
 * missing, padded and malformed values. A temporary home is written and init is run before the
 * tests. Afterwards the old system properties are restored and init runs again.
 */
package com.renvolin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reads one settings file found through renvolin.home alone (the default <home>/config/agent.properties).
 */
public class PropertyFileTest {
	private static File _home;
	private static String _oldHome;
	/**
	 * Saved values of the two system properties; null means the property was unset.
	 */
	private static String _oldConfig;

	@BeforeClass
	public static void writeSettings() throws IOException {
		_home = Files.createTempDirectory("renvolin-home").toFile();
		File configDir = new File(_home, "config");
		configDir.mkdirs();
		String text = "Name = value one\n"
			+ "Flag.Upper=TRUE\n"
			+ "Flag.Garbage=yes\n"
			+ "Count= 42 \n"
			+ "Count.Garbage=many\n"
			+ "List= a, b c ,,d \n";
		FileOutputStream out = new FileOutputStream(new File(configDir, "agent.properties"));
		out.write(text.getBytes("ISO-8859-1"));
		out.close();
		_oldHome = System.setProperty("renvolin.home", _home.getPath());
		// renvolin.config is cleared so that the settings file must be found from renvolin.home
		// alone.
		_oldConfig = System.clearProperty("renvolin.config");
		// Settings are loaded here, so this runs only after both properties are in place.
		PropertyFile.init();
	}

	@AfterClass
	public static void restore() {
		restore("renvolin.home", _oldHome);
		restore("renvolin.config", _oldConfig);
		// Reloading after the restore keeps these temporary settings out of later tests.
		PropertyFile.init();
	}

	private static void restore(String key, String value) {
		// System.setProperty rejects a null value, so a property that was unset is cleared
		// instead.
		if (value == null) {
			System.clearProperty(key);
		}
		else {
			System.setProperty(key, value);
		}
	}

	@Test
	public void settingsFileDefaultsToConfigUnderHome() {
		assertEquals(_home.getPath(), PropertyFile.getHome());
		assertEquals(new File(new File(_home, "config"), "agent.properties").getPath(), PropertyFile.getConfig());
	}

	@Test
	public void stringsAreReadAndMissingOnesGiveNullOrDefault() {
		// The spaces around '=' are dropped, but the space inside the value is kept.
		assertEquals("value one", PropertyFile.getString("Name"));
		assertNull(PropertyFile.getString("Missing"));
		assertNull(PropertyFile.getString("Missing", null));
		assertEquals("def", PropertyFile.getString("Missing", "def"));
	}

	@Test
	public void booleansIgnoreCaseAndFallBackToDefault() {
		assertTrue(PropertyFile.getBoolean("Flag.Upper"));
		assertFalse(PropertyFile.getBoolean("Missing"));
		assertTrue(PropertyFile.getBoolean("Missing", true));
		// 'yes' is not read as a boolean, so the default is returned.
		assertTrue(PropertyFile.getBoolean("Flag.Garbage", true));
	}

	@Test
	public void intsAreTrimmedAndFallBackToDefault() {
		// ' 42 ' parses once trimmed.
		assertEquals(42, PropertyFile.getInt("Count", -1));
		// Without a default, a missing int reads as 0.
		assertEquals(0, PropertyFile.getInt("Missing"));
		assertEquals(60, PropertyFile.getInt("Missing", 60));
		assertEquals(-1, PropertyFile.getInt("Count.Garbage", -1));
	}

	@Test
	public void multiValuedSettingsSplitAtCommasAndAreNeverNull() {
		// Each piece is trimmed and the empty piece between ',,' is dropped, leaving three values.
		assertArrayEquals(new String[] { "a", "b c", "d" }, PropertyFile.getStrings("List"));
		assertEquals(0, PropertyFile.getStrings("Missing").length);
		Collection names = PropertyFile.getProperties("List");
		assertEquals(3, names.size());
		assertTrue(names.contains("b c"));
		assertTrue(PropertyFile.getProperties("Missing").isEmpty());
	}
}
