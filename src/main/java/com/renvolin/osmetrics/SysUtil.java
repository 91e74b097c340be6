/*
 * Java side of the native SysUtil library (src/main/c/SysUtil.c, built as libSysUtil.so): the
 * process id and a monotonic clock. The native methods work only after loadLibrary succeeded.
 */
package com.renvolin.osmetrics;

public class SysUtil {
	/**
	 * False, never an exception, when the library cannot be loaded; the caller then keeps the
	 * Java clock.
	 */
	public static boolean loadLibrary() {
		try {
			System.loadLibrary("SysUtil");
			return true;
		}
		catch (UnsatisfiedLinkError ule) {
			return false;
		}
		catch (SecurityException se) {
			return false;
		}
	}

	public static native int getPid();

	/**
	 * Milliseconds of a monotonic clock (not the time of day).
	 */
	public static native long getElapsedTime();
}
