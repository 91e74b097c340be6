/*
 * Keeps a coarse wall-clock value in the static field currentTimeMillis, refreshed by one daemon
 * thread that is started when the class initializes, so readers can avoid calling
 * System.currentTimeMillis. shutdown clears the running flag, and the thread exits after finishing
 * its current sleep.
 */
package com.renvolin.javaagent;

import com.renvolin.util.Debug;
import com.renvolin.util.Log;
import com.renvolin.util.PropertyFile;
import com.renvolin.util.Util;

/**
 * Daemon thread that periodically caches System.currentTimeMillis() in
 * <code>currentTimeMillis</code>.
 */
public class ClockThread extends Thread {
	private static final String LOG_TAG = "ClockThread";
	public static boolean _trace = PropertyFile.getBoolean(
			"ClockThread.Trace");

	// Volatile, so other threads see each update whole and at once.
	public static volatile long currentTimeMillis = System.currentTimeMillis();

	/** This thread runs as singleton. */
	private static ClockThread _clockThread = new ClockThread();

	
	static void shutdown() {
		_clockThread._running = false;
		synchronized( _clockThread ) {
			_clockThread.notify();
		}
	}
	private volatile boolean _running;
	
	// not accessible - this is a singleton
	private ClockThread() {
		setDaemon(true);
		_running = true;
		// Starting in the constructor means that initializing the class starts the thread.
		start();
	}

	/** This is the body of the ClockThread. */
	public void run() {
		int minTick = PropertyFile.getInt(
                "ClockThread.MinTickMillis", 5); // minimum acceptable delay

		final long estTick = Util.estimateClockTickMillis(_trace);
		// sample System.currentTimeMillis() about 3 times per estimated tick
		int sleepMillis = (int) ((float) estTick / 3.0 + 0.5);
		if( _trace )
			Debug.info.msg( LOG_TAG, 
			                "minTick ", minTick, " sleepMillis ", sleepMillis
			               );
		if( sleepMillis < minTick )
			sleepMillis = minTick;
		
		// make sure that sleepMillis is bigger than zero
		if( sleepMillis <= 0 )
			sleepMillis = 1;

		if( Log.info != null )
		    Log.info.msg(
                    LOG_TAG, 
                    "estimated clock tick ", (int)estTick,
                    "ms, using delay ", sleepMillis, "ms");
		while (true) {
			try {
				// An interrupted sleep is logged, and the loop still checks the flag and updates
				// the time.
				sleep( sleepMillis );
			} catch (Exception ex) {
				Log.recordException(ex, LOG_TAG);
			}
			if( !_running ) {
				if( Log.info != null )
					Log.info.msg(LOG_TAG, "exiting...");
				return;
			}
			currentTimeMillis = System.currentTimeMillis();
		}
	}
}
