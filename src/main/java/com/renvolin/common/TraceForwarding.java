/*
 * How a transaction trace travels to downstream calls: a forwarding state, how many more hops
 * (depth) and how many downstream calls (breadth) it may take, and the context inherited from an
 * upstream caller. It is read from and written into the context maps that go with remote calls.
 */
package com.renvolin.common;

import java.util.HashMap;
import java.util.Map;

public class TraceForwarding
{
	// forwarding states
	public static final int NONE = 0;

	/**
	 * A limit of -1 is unlimited; a depth limit of 0 blocks tracing.
	 */
	public static final int UNLIMITED = -1;

	// context map keys
	private static final String STATE_KEY = "TraceForwardingState";
	private static final String DEPTH_KEY = "TransactionDepthLimit";
	private static final String BREADTH_KEY = "TransactionBreadthLimit";

	private int _state = NONE;
	private int _depthLimit = UNLIMITED;
	private int _breadthLimit = UNLIMITED;
	/**
	 * The upstream trace-parent context, without the forwarding keys; null when none came.
	 */
	private Map _attributeMap;

	public TraceForwarding()
	{
	}

	/**
	 * Takes the forwarding keys out of a context received from an upstream caller; everything
	 * else is kept as the trace's parent attributes.
	 */
	public TraceForwarding(Map traceParentContext)
	{
		_attributeMap = new HashMap(traceParentContext);
		_state = parse(_attributeMap.remove(STATE_KEY), NONE);
		_depthLimit = parse(_attributeMap.remove(DEPTH_KEY), UNLIMITED);
		_breadthLimit = parse(_attributeMap.remove(BREADTH_KEY), UNLIMITED);
	}

	public int getTraceForwardingState()
	{
		return _state;
	}

	public void setTraceForwardingState(int state)
	{
		_state = state;
	}

	public int getTransactionDepthLimit()
	{
		return _depthLimit;
	}

	public int getTransactionBreadthLimit()
	{
		return _breadthLimit;
	}

	public Map getAttributeMap()
	{
		return _attributeMap;
	}

	/**
	 * A new map for the downstream call: the inherited attributes (so the root event ID survives
	 * several hops), the state, and the limits, the depth limit less this hop. All values are
	 * Strings.
	 */
	public Map toContextMap()
	{
		Map contextMap = (_attributeMap == null) ? new HashMap() : new HashMap(_attributeMap);
		contextMap.put(STATE_KEY, Integer.toString(_state));
		if (_depthLimit > 0) {
			contextMap.put(DEPTH_KEY, Integer.toString(_depthLimit - 1));
		}
		if (_breadthLimit != UNLIMITED) {
			contextMap.put(BREADTH_KEY, Integer.toString(_breadthLimit));
		}
		return contextMap;
	}

	/**
	 * Takes over what the other one sets: a state other than NONE, and limited limits.
	 */
	public void update(TraceForwarding other)
	{
		if (other._state != NONE) {
			_state = other._state;
		}
		if (other._depthLimit != UNLIMITED) {
			_depthLimit = other._depthLimit;
		}
		if (other._breadthLimit != UNLIMITED) {
			_breadthLimit = other._breadthLimit;
		}
	}

	public String toString()
	{
		return "TraceForwarding{state " + _state + " depthLimit " + _depthLimit + " breadthLimit " + _breadthLimit
			+ " " + _attributeMap + "}";
	}

	private static int parse(Object value, int defaultValue)
	{
		return (value == null) ? defaultValue : Integer.parseInt((String) value);
	}
}
