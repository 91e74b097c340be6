/*
 * Optional thread set-up (setting JavaAgent.UseThreadInfo): turns on the JVM's thread CPU-time
 * and contention measurement where the JVM supports them.
 */
package com.renvolin.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class ThreadInfo {
	private final static String LOG_TAG = "ThreadInfo";

	public static void init() {
		try {
			ThreadMXBean bean = ManagementFactory.getThreadMXBean();
			if (bean.isThreadCpuTimeSupported()) {
				bean.setThreadCpuTimeEnabled(true);
			}
			if (bean.isThreadContentionMonitoringSupported()) {
				bean.setThreadContentionMonitoringEnabled(true);
			}
			Log.info.msg(LOG_TAG, "cpu time ", String.valueOf(bean.isThreadCpuTimeEnabled()),
				" contention ", String.valueOf(bean.isThreadContentionMonitoringEnabled()));
		}
		catch (Exception ex) {
			// a refused set-up only leaves the measurements off
			Log.recordException(ex, LOG_TAG);
		}
	}
}
