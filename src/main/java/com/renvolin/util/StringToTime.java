/*
 * Formats durations for the logs.
 */
package com.renvolin.util;

public class StringToTime {
	/**
	 * e.g. 3000 gives "3.000s", 125000 gives "2m 5s", 7260000 gives "2h 1m 0s".
	 */
	public static String timeToString(long millis) {
		if (millis < 60000L) {
			return (millis / 1000) + "." + Util.numericField((int) Math.abs(millis % 1000), 3, '0') + "s";
		}
		long seconds = millis / 1000;
		String text = ((seconds / 60) % 60) + "m " + (seconds % 60) + "s";
		if (seconds >= 3600) {
			text = (seconds / 3600) + "h " + text;
		}
		return text;
	}
}
