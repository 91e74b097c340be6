/*
 * The events of one transaction trace in slot order: slot 0 is the transaction root, later slots
 * the node and error events added while the trace is open. It also keeps the trace's state: how
 * many events are complete, whether and why it was committed, the stall checks, and a virtual
 * clock offset.
 */
package com.renvolin.javaagent;

import com.renvolin.util.Debug;

import java.util.ArrayList;

class TraceBuffer
	extends ArrayList
{
	private final static String LOG_TAG = "TraceBuffer";

	/**
	 * The thread that opened the trace; stalled-trace reports show its stack.
	 */
	private final Thread thread;

	private final int initialDepth;
	private final int depthLimit;
	private final int stallThresholdMillis;
	private final int stalledTraceLimit;

	private int completedCount = 0;
	private String commitReason = null;
	private int stallCount = 0;

	/**
	 * Time of opening, then of the last stall report, so each report covers a new interval.
	 */
	private long stallReferenceMillis;

	/**
	 * Virtual time minus the clock when it was set; 0 means none.
	 */
	private long virtualOffsetMillis = 0;

	/**
	 * depthLimit counts frames from the one that opened the trace: with initial depth 3 and limit
	 * 2, frames at depth 3 and 4 get node events. 0 or less means no limit.
	 */
	TraceBuffer( int initialDepth, int depthLimit, int stallThresholdMillis, int stalledTraceLimit )
	{
		this.thread = Thread.currentThread();
		this.initialDepth = initialDepth;
		this.depthLimit = ( depthLimit > 0 ) ? initialDepth - 1 + depthLimit : Integer.MAX_VALUE;
		this.stallThresholdMillis = stallThresholdMillis;
		this.stalledTraceLimit = stalledTraceLimit;
		this.stallReferenceMillis = ClockThread.currentTimeMillis;
	}

	/**
	 * A plain list, for the snapshot of a stalled trace; with no stall threshold it never counts
	 * as stalled.
	 */
	TraceBuffer()
	{
		this( 0, 0, 0, 0 );
	}

	Thread getThread()
	{
		return thread;
	}

	int getInitialDepth()
	{
		return initialDepth;
	}

	/**
	 * The deepest stack depth, counted like PathContext.depth(), that still gets node events.
	 */
	int getDepthLimit()
	{
		return depthLimit;
	}

	void addCompleted()
	{
		completedCount++;
	}

	/**
	 * True once every event, the root included, has been counted complete.
	 */
	boolean isComplete()
	{
		return completedCount >= size();
	}

	boolean isCommitable()
	{
		return commitReason != null;
	}

	/**
	 * Commits the trace, so closeTrace forwards it; the reason is kept for the debug log, e.g.
	 * "responseTimeThreshold 500=730".
	 */
	void setCommit( String reason, String key, String value )
	{
		commitReason = new StringBuffer().append( reason ).append( ' ' ).append( key )
			.append( '=' ).append( value ).toString();
		if( Events._trace )
		{
			Debug.info.msg( LOG_TAG, "setCommit: ", commitReason );
		}
	}

	int getStallCount()
	{
		return stallCount;
	}

	/**
	 * True when stall detection is on (a positive threshold), fewer than stalledTraceLimit stalls
	 * were reported (a negative limit allows any number), and the trace has been open for the
	 * threshold since it opened or was last reported; a true result counts a stall and starts the
	 * next interval at now.
	 */
	boolean isStalled( long now )
	{
		if( stallThresholdMillis <= 0 || ( stalledTraceLimit >= 0 && stallCount >= stalledTraceLimit ) )
		{
			return false;
		}
		if( now - stallReferenceMillis < stallThresholdMillis )
		{
			return false;
		}
		stallCount++;
		stallReferenceMillis = now;
		return true;
	}

	void setVirtualTimeMillis( long virtualTimeMillis )
	{
		virtualOffsetMillis = virtualTimeMillis - ClockThread.currentTimeMillis;
	}

	/**
	 * now itself when no virtual time was set, which Events reads as "no virtual time".
	 */
	long getVirtualTimeMillis( long now )
	{
		return now + virtualOffsetMillis;
	}
}
