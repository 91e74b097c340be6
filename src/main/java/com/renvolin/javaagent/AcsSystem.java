/*
 * Chooses between a native clock from SysUtil and the Java clock, based on the
 * AcsSystem.UseNativeClock property, and serves time readings from that choice. init should run
 * first so that a failed library load switches getElapsedTime back to the Java clock.
 */
package com.renvolin.javaagent;

import com.renvolin.osmetrics.SysUtil;
import com.renvolin.util.Log;
import com.renvolin.util.PropertyFile;

/**
 * Application Server System utilities.
 */
public class AcsSystem
{
	private static final String LOG_TAG = "AcsSystem";

	private static final boolean _trace = PropertyFile.getBoolean("AcsSystem.Trace", false);

	/**
	 * Not final because init clears it when the native library cannot be loaded.
	 */
	private static boolean _useNativeClock = PropertyFile.getBoolean("AcsSystem.UseNativeClock", false);


	/**
	 * Initializes the system clock, loading the native SysUtil library
	 * when the native clock is enabled.
	 */
	public static void init()
	{
		if (_useNativeClock)
		{
			Log.info.msg(LOG_TAG, "Using NATIVE system clock for time ...");
			if (!SysUtil.loadLibrary())
			{
				Log.warn.msg(LOG_TAG, "Cannot load SysUtil Native Library. Using Java time.");
				_useNativeClock = false;
			}
			else
			{
				Log.info.msg(LOG_TAG, "Application Server Starting with PID=" + SysUtil.getPid());
			}
		}
		else
		{
			Log.info.msg(LOG_TAG, "Using JAVA system clock for time ...");
		}
	}

	/**
	 * Returns the time from the native clock, or the Java clock otherwise.
	 * @return long
	 */
	public static long getElapsedTime()
	{
		// The Java path returns wall-clock milliseconds since the epoch.
		if (_useNativeClock)
			return SysUtil.getElapsedTime();
		else
			return System.currentTimeMillis();
	}
}
