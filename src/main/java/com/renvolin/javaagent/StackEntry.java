/*
 * One frame of a thread's call-path stack, pushed by PathContext.pushNodeEntry when pre reports a
 * call and popped by post. Plain fields, read and written directly by Indirect and PathContext.
 */
package com.renvolin.javaagent;

import com.renvolin.common.MetricControl;
import com.renvolin.common.ProbePoint;
import com.renvolin.util.PropertyMap;

class StackEntry
{
	/**
	 * Probe point of this frame's call path; null for the placeholder frames of naive clients.
	 */
	ProbePoint baseIndirectProbePoint;

	MetricControl metricControl;

	/**
	 * Context entries of the whole chain down to this frame, so a callee adds only its own.
	 */
	int contextSize;

	/**
	 * Start time from ClockThread; 0 or below holds a response time stored negated, which
	 * popNodeEntry turns back into a start time.
	 */
	long clockTimeMillis;

	boolean isVirtualStackBase;
	boolean isArrivalOnly;

	/**
	 * Set once this frame handed trace-parent context to an outbound call.
	 */
	boolean isExitPoint;

	/**
	 * TraceBuffer slot of this frame's node event; 0 when it has none.
	 */
	int traceSlot;

	/**
	 * Numbers the children of this frame in trace IDs: child frames, errors and downstream calls.
	 */
	int traceNextChild;

	/**
	 * Nearest frame below this one that holds a trace node; null when none does.
	 */
	StackEntry traceParentFrame;

	String traceID;

	/**
	 * The caller metadata in effect when this frame was pushed, restored when it is popped.
	 */
	PropertyMap callerMetaData;
}
