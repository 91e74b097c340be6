/*
 * The agent's settings: flat key=value pairs in java.util.Properties format, read from the file
 * named by the system property renvolin.config, or else <renvolin.home>/config/agent.properties.
 * Many classes read settings in their static initializers, so the file is loaded on first use
 * as well as by init. A missing file leaves every setting at its default.
 */
package com.renvolin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PropertyFile {
	private final static String LOG_TAG = "PropertyFile";

	private static Properties _props;
	private static String _home;
	private static String _config;

	/**
	 * (Re)reads the settings; JavaAgent retries init after a failed start.
	 */
	public static synchronized void init() {
		_home = System.getProperty("renvolin.home");
		_config = System.getProperty("renvolin.config");
		if (_config == null && _home != null) {
			_config = _home + File.separator + "config" + File.separator + "agent.properties";
		}
		_props = new Properties();
		if (_config == null) {
			return;
		}
		File file = new File(_config);
		if (!file.isFile()) {
			Log.warn.msg(LOG_TAG, "settings file not found, using defaults: ", _config);
			return;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				_props.load(in);
			}
			finally {
				in.close();
			}
		}
		catch (IOException ioe) {
			Log.warn.msg(LOG_TAG, "cannot read settings file, using defaults: ", _config, " ", ioe);
		}
	}

	private static synchronized Properties props() {
		if (_props == null) {
			init();
		}
		return _props;
	}

	/**
	 * Null when renvolin.home is not set.
	 */
	public static synchronized String getHome() {
		props();
		return _home;
	}

	/**
	 * The settings file in use, or null when neither renvolin.config nor renvolin.home is set.
	 */
	public static synchronized String getConfig() {
		props();
		return _config;
	}

	/**
	 * A copy of all settings.
	 */
	public static synchronized Map getPropertyMap() {
		return new HashMap(props());
	}

	/**
	 * Changes the setting in memory only. Most flags are read once into static fields, so a
	 * change reaches later reads only.
	 */
	public static synchronized void setString(String key, String value) {
		props().setProperty(key, value);
	}

	public static synchronized String getString(String key) {
		return props().getProperty(key);
	}

	public static synchronized String getString(String key, String def) {
		return props().getProperty(key, def);
	}

	public static boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	/**
	 * "true" or "false" in any case; anything else gives the default.
	 */
	public static boolean getBoolean(String key, boolean def) {
		String value = getString(key);
		if (value == null) {
			return def;
		}
		value = value.trim();
		if (value.equalsIgnoreCase("true")) {
			return true;
		}
		if (value.equalsIgnoreCase("false")) {
			return false;
		}
		return def;
	}

	public static int getInt(String key) {
		return getInt(key, 0);
	}

	public static int getInt(String key, int def) {
		String value = getString(key);
		if (value == null) {
			return def;
		}
		try {
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException nfe) {
			Log.warn.msg(LOG_TAG, "not a number: ", key, " = ", value);
			return def;
		}
	}

	/**
	 * A comma-separated setting as trimmed, non-empty entries; empty when the key is missing.
	 */
	public static String[] getStrings(String key) {
		List list = split(key);
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * The entries of a comma-separated setting as a set; empty when the key is missing.
	 */
	public static Collection getProperties(String key) {
		return new HashSet(split(key));
	}

	private static List split(String key) {
		List list = new ArrayList();
		String value = getString(key);
		if (value != null) {
			String[] parts = value.split(",");
			for (int k = 0; k < parts.length; k++) {
				String part = parts[k].trim();
				if (part.length() > 0) {
					list.add(part);
				}
			}
		}
		return list;
	}
}
