/*
 * RMI diagnostics: with the setting RMI.Exceptions.Trace on, the JVM's RMI runtime logs the
 * incoming remote calls and their exceptions (java.rmi.server.logCalls).
 */
package com.renvolin.rmi;

import com.renvolin.util.Log;
import com.renvolin.util.PropertyFile;

public class RmiRegistryHelper {
	private final static String LOG_TAG = "RmiRegistryHelper";

	private final static RmiRegistryHelper _instance = new RmiRegistryHelper();

	public static RmiRegistryHelper getInstance() {
		return _instance;
	}

	/**
	 * Runs during agent start-up, so a refused property only gets logged.
	 */
	public void checkDebug() {
		if (PropertyFile.getBoolean("RMI.Exceptions.Trace", false)) {
			try {
				System.setProperty("java.rmi.server.logCalls", "true");
				Log.info.msg(LOG_TAG, "RMI call logging on");
			}
			catch (SecurityException se) {
				Log.recordException(se, LOG_TAG);
			}
		}
	}
}
