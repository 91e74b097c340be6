/*
 * Reports how often and how long the threads that run instrumented code were blocked on monitors
 * or waiting, from the JVM's thread contention monitoring, which it switches on where the JVM
 * supports it.
 */
package com.renvolin.javaagent;

import com.renvolin.util.Log;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

class ThreadContentionMonitor
{
	private final static String LOG_TAG = "ThreadContentionMonitor";

	private final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

	private final boolean isSupported;

	/**
	 * Weak keys, so threads that end are dropped without being unregistered.
	 */
	private final Map threadMap = Collections.synchronizedMap( new WeakHashMap() );

	ThreadContentionMonitor()
	{
		isSupported = threadMXBean.isThreadContentionMonitoringSupported();
		if( isSupported )
		{
			// Blocked and waited times are measured only while this is on.
			threadMXBean.setThreadContentionMonitoringEnabled( true );
		}
	}

	boolean isSupported()
	{
		return isSupported;
	}

	void addThread( Thread thread )
	{
		threadMap.put( thread, null );
	}

	/**
	 * One line per live registered thread and one with the totals; times in milliseconds.
	 */
	void reportStats()
	{
		List threads;
		synchronized( threadMap )
		{
			threads = new ArrayList( threadMap.keySet() );
		}
		long blockedCount = 0;
		long blockedTime = 0;
		long waitedCount = 0;
		long waitedTime = 0;
		for( int k = 0; k < threads.size(); k++ )
		{
			Thread thread = (Thread) threads.get( k );
			ThreadInfo info = threadMXBean.getThreadInfo( thread.getId() );
			if( info == null )
				continue;
			Log.info.msg( LOG_TAG, "reportStats: ", thread.getName(), " blocked ", info.getBlockedCount(),
				" ", info.getBlockedTime(), "ms waited ", info.getWaitedCount(), " ", info.getWaitedTime(), "ms" );
			blockedCount += info.getBlockedCount();
			blockedTime += info.getBlockedTime();
			waitedCount += info.getWaitedCount();
			waitedTime += info.getWaitedTime();
		}
		Log.info.msg( LOG_TAG, "reportStats: ", threads.size(), " threads, blocked ", blockedCount, " ",
			blockedTime, "ms waited ", waitedCount, " ", waitedTime, "ms" );
	}
}
