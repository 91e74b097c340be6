/*
 * Creates the maps shared by application threads.
 */
package com.renvolin.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MapHelper {
	/**
	 * Holds no null keys or values.
	 */
	public static Map newConcurrentHashMap() {
		return new ConcurrentHashMap();
	}
}
