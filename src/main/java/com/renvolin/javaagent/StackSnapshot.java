/*
 * The reported call paths of a set of threads at one moment, as plain serializable data so it can
 * be sent to another process: for each thread its name and ID, and its frames from the outermost
 * in, each with probe point, start time and trace ID.
 */
package com.renvolin.javaagent;

import com.renvolin.common.ProbePoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StackSnapshot
	implements Serializable
{
	public static class Frame
		implements Serializable
	{
		public final String className;
		public final String methodName;
		public final int probePointID;
		public final long startTimeMillis;
		public final String traceID;
		public final boolean isExitPoint;

		Frame( StackEntry entry )
		{
			ProbePoint bipp = entry.baseIndirectProbePoint;
			className = bipp.getClassName();
			methodName = bipp.getMethodName();
			probePointID = bipp.getProbePointID();
			startTimeMillis = entry.clockTimeMillis;
			traceID = entry.traceID;
			isExitPoint = entry.isExitPoint;
		}
	}

	public static class ThreadStack
		implements Serializable
	{
		public final String threadName;
		public final long threadID;

		/**
		 * Null when the thread never reported a call, or when every copy of its stack was torn by
		 * a push or pop.
		 */
		public final List frames;

		ThreadStack( Thread thread, List frames )
		{
			this.threadName = thread.getName();
			this.threadID = thread.getId();
			this.frames = frames;
		}
	}

	/**
	 * One ThreadStack per requested thread.
	 */
	public final List threadStacks = new ArrayList();

	/**
	 * The map holds each requested thread with its PathContext, or null for a thread that has
	 * none. Frames of naive-client placeholders are left out, and so are exit-point frames unless
	 * includeExitPoints is set.
	 */
	StackSnapshot( Map threadToPathContext, boolean includeExitPoints )
	{
		Iterator it = threadToPathContext.entrySet().iterator();
		while( it.hasNext() )
		{
			Map.Entry mapEntry = (Map.Entry) it.next();
			Thread thread = (Thread) mapEntry.getKey();
			PathContext pathCtx = (PathContext) mapEntry.getValue();
			List frames = null;
			if( pathCtx != null )
			{
				// The thread keeps running, so a copy can overlap a push or pop; try again a few
				// times rather than stop it.
				StackEntry[] entries = null;
				for( int k = 0; k < Indirect.STACK_SNAPSHOT_RETRY_LIMIT && entries == null; k++ )
				{
					entries = pathCtx.getFrames();
				}
				if( entries != null )
				{
					frames = new ArrayList( entries.length );
					for( int k = 0; k < entries.length; k++ )
					{
						StackEntry entry = entries[ k ];
						if( entry.baseIndirectProbePoint == null )
							continue;
						if( entry.isExitPoint && !includeExitPoints )
							continue;
						frames.add( new Frame( entry ) );
					}
				}
			}
			threadStacks.add( new ThreadStack( thread, frames ) );
		}
	}
}
