/*
 * The trace scope of a thread: the open trace buffer, the forwarding settings it follows, and the
 * enclosing scope to return to when a nested trace closes.
 */
package com.renvolin.javaagent;

import com.renvolin.common.TraceForwarding;

class TraceContext
{
	TraceBuffer traceBuffer;

	TraceForwarding traceForwarding;

	TraceContext prevContext;

	/**
	 * Downstream propagations counted so far from this scope.
	 */
	private int breadthCount = 0;

	/**
	 * Counts one more downstream propagation and tells whether that passes the limit; a negative
	 * limit never does, so a limit of 2 lets two calls carry the trace on and stops the third.
	 */
	boolean isBreadthLimit( int breadthLimit )
	{
		breadthCount++;
		return ( breadthLimit >= 0 ) && ( breadthCount > breadthLimit );
	}
}
