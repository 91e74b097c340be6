/*
 * Small static helpers shared by the agent classes: map and number formatting, waits that
 * swallow interrupts, list splitting and a fallback exception recorder.
 */
package com.renvolin.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Util {
	private final static String LOG_TAG = "Util";

	/**
	 * Also reached when settings or log setup failed (JavaAgent.getInstance), so it falls back
	 * to standard error while the log is not set up.
	 */
	public static void recordException(Throwable th, String tag) {
		if (Log.isInitialized()) {
			Log.recordException(th, tag);
		}
		else {
			System.err.println(tag + ": " + th);
			th.printStackTrace();
		}
	}

	/**
	 * {a="1",b="2"}, or "null" for a null map (callers log contexts that may be absent).
	 */
	public static String mapToString(Map map) {
		if (map == null) {
			return "null";
		}
		StringBuffer sb = new StringBuffer("{");
		Iterator it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			sb.append(entry.getKey()).append("=\"").append(entry.getValue()).append('"');
			if (it.hasNext()) {
				sb.append(',');
			}
		}
		return sb.append('}').toString();
	}

	public static String getMemoryStats() {
		Runtime rt = Runtime.getRuntime();
		long total = rt.totalMemory();
		long free = rt.freeMemory();
		return "used " + (total - free) + " free " + free + " total " + total + " max " + rt.maxMemory();
	}

	/**
	 * Takes the lock itself, so callers need not hold it.
	 */
	public static void protectedWait(Object lock, long millis) {
		synchronized (lock) {
			try {
				lock.wait(millis);
			}
			catch (InterruptedException ie) {
			}
		}
	}

	public static void protectedSleep(long millis) {
		try {
			Thread.sleep(millis);
		}
		catch (InterruptedException ie) {
		}
	}

	public static String sbToString(StringBuffer sb) {
		return sb.toString();
	}

	public static List stringToList(String s, String delim) {
		return stringToList(s, delim, new ArrayList());
	}

	/**
	 * Appends the trimmed, non-empty tokens of s to list and returns it.
	 */
	public static List stringToList(String s, String delim, List list) {
		int start = 0;
		while (start <= s.length()) {
			int end = s.indexOf(delim, start);
			if (end < 0) {
				end = s.length();
			}
			String token = s.substring(start, end).trim();
			if (token.length() > 0) {
				list.add(token);
			}
			start = end + delim.length();
		}
		return list;
	}

	/**
	 * The granularity of System.currentTimeMillis, found by watching it change a few times.
	 * Never below 1.
	 */
	public static long estimateClockTickMillis(boolean trace) {
		final int changes = 5;
		long last = System.currentTimeMillis();
		long first = 0;
		for (int k = 0; k <= changes; k++) {
			long now;
			while ((now = System.currentTimeMillis()) == last) {
			}
			last = now;
			// the first change ends a partial tick, so timing starts there
			if (k == 0) {
				first = now;
			}
		}
		long tick = (last - first) / changes;
		if (tick < 1) {
			tick = 1;
		}
		if (trace) {
			Debug.info.msg(LOG_TAG, "estimateClockTickMillis: ", tick);
		}
		return tick;
	}

	/**
	 * One string per frame, e.g. "a.b(C.java:1)".
	 */
	public static List getStackTrace(Throwable th) {
		List list = new ArrayList();
		StackTraceElement[] frames = th.getStackTrace();
		for (int k = 0; k < frames.length; k++) {
			list.add(frames[k].toString());
		}
		return list;
	}

	/**
	 * value left-padded to width, e.g. (42, 6, '0') gives "000042".
	 */
	public static String numericField(int value, int width, char pad) {
		StringBuffer sb = new StringBuffer(Integer.toString(value));
		while (sb.length() < width) {
			sb.insert(0, pad);
		}
		return sb.toString();
	}

	/**
	 * e.g. (3, 7, 2) gives "42.86%"; a zero total gives "n/a".
	 */
	public static String asPercentage(int part, int total, int decimals) {
		if (total == 0) {
			return "n/a";
		}
		return String.format("%." + decimals + "f%%", new Object[] { Double.valueOf(100.0 * part / total) });
	}
}
