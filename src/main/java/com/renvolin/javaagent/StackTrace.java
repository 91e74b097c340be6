/*
 * Captures the current stack for logging: created, never thrown, and handed to recordException.
 * The static methods describe another thread, for stalled-trace reports.
 */
package com.renvolin.javaagent;

import java.util.ArrayList;
import java.util.List;

class StackTrace
	extends Exception
{
	StackTrace( String msg )
	{
		super( msg );
	}

	/**
	 * One string per frame, innermost first; empty for a thread that is no longer running.
	 */
	static List getStackTrace( Thread t )
	{
		StackTraceElement[] frames = t.getStackTrace();
		List stackList = new ArrayList( frames.length );
		for( int k = 0; k < frames.length; k++ )
		{
			stackList.add( frames[ k ].toString() );
		}
		return stackList;
	}

	static String getThreadState( Thread t )
	{
		return t.getState().toString();
	}
}
