/*
 * The clock for profiling deltas, in nanoseconds.
 */
package com.renvolin.system;

public class SysTime {
	public static long nanoTime() {
		return System.nanoTime();
	}
}
