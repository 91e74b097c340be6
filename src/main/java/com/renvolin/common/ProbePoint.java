/*
 * A place in application code that the agent measures: a callee method, or a call from a caller
 * method to a callee (a caller probe point), optionally narrowed by call and app context for
 * points the Indirect layer derives at run time. Instrumented classes keep these in static
 * fields. Identity (names, indices, contexts) makes a probe point a lookup key; the local ID, the
 * MetricControlList and the derived IDs are run-time state set after the point is stored, so they
 * stay out of equality.
 */
package com.renvolin.common;

import com.renvolin.util.PropertyMap;

import java.util.Map;
import java.util.TreeMap;

public class ProbePoint
{
	// identity
	private String _callerClassName;
	private String _callerMethodName;
	private String _className;
	private String _methodName;
	private int _methodIndex = -1;
	private int _callIndex;
	private PropertyMap _callContext;
	private PropertyMap _appContext;
	private long _classCRC;

	// Run-time state, read and written by application threads without locks.
	private volatile int _probePointID = -1;
	private volatile MetricControlList _metricControlList;
	private volatile boolean _metricControlListUpdate;
	private volatile int[] _derivedIDs;

	/**
	 * For a subclass that fills in its identity through init.
	 */
	protected ProbePoint()
	{
	}

	/**
	 * Copies the identity only; the copy gets its own ID and state. The contexts are immutable
	 * maps, so sharing them is safe.
	 */
	public ProbePoint(ProbePoint src)
	{
		init(src, src._callContext, src._appContext);
	}

	/**
	 * Sets the whole identity. The call index goes back to 0, the value of a point that is not a
	 * call site; setCallIndex changes it afterwards.
	 */
	public void init(String callerClassName, String callerMethodName, String className, String methodName,
			int methodIndex, Map callContext, Map appContext, long classCRC)
	{
		_callerClassName = callerClassName;
		_callerMethodName = callerMethodName;
		_className = className;
		_methodName = methodName;
		_methodIndex = methodIndex;
		_callIndex = 0;
		// Every context the agent passes is a PropertyMap built by its map factory.
		_callContext = (PropertyMap) callContext;
		_appContext = (PropertyMap) appContext;
		_classCRC = classCRC;
	}

	/**
	 * Takes pp's identity with other contexts, as for a point derived from pp.
	 */
	public void init(ProbePoint pp, Map callContext, Map appContext)
	{
		init(pp._callerClassName, pp._callerMethodName, pp._className, pp._methodName, pp._methodIndex,
				callContext, appContext, pp._classCRC);
		_callIndex = pp._callIndex;
	}

	public void setCallIndex(int callIndex)
	{
		_callIndex = callIndex;
	}

	public int getCallIndex()
	{
		return _callIndex;
	}

	public String getCallerClassName()
	{
		return _callerClassName;
	}

	public String getCallerMethodName()
	{
		return _callerMethodName;
	}

	public String getClassName()
	{
		return _className;
	}

	public String getMethodName()
	{
		return _methodName;
	}

	/**
	 * The method's position in its class when its name is overloaded, else -1.
	 */
	public int getMethodIndex()
	{
		return _methodIndex;
	}

	/**
	 * null for points built straight from instrumentation.
	 */
	public PropertyMap getCallContext()
	{
		return _callContext;
	}

	public PropertyMap getAppContext()
	{
		return _appContext;
	}

	public boolean isCallerProbePoint()
	{
		return _callerClassName != null;
	}

	/**
	 * The class the point reports under: the caller class for a caller probe point, since its
	 * rules match on the caller side.
	 */
	public String getElementName()
	{
		return isCallerProbePoint() ? _callerClassName : _className;
	}

	/**
	 * The point's text identity, unique as equality is: the manager's concrete IDs are keyed by
	 * it. It contains '@' exactly when this is a caller probe point. Contexts are written in key
	 * order so equal points give equal names.
	 */
	public String getName()
	{
		StringBuffer sb = new StringBuffer();
		if (isCallerProbePoint()) {
			sb.append(_callerClassName).append('#').append(_callerMethodName).append('@');
		}
		sb.append(_className).append('#').append(_methodName);
		if (_methodIndex >= 0) {
			sb.append(':').append(_methodIndex);
		}
		if (_callIndex > 0) {
			sb.append('/').append(_callIndex);
		}
		if (_callContext != null) {
			sb.append(' ').append(new TreeMap(_callContext));
		}
		if (_appContext != null) {
			sb.append(' ').append(new TreeMap(_appContext));
		}
		return sb.toString();
	}

	/**
	 * -1 until the agent assigns one; a negative ID means no metrics row.
	 */
	public int getProbePointID()
	{
		return _probePointID;
	}

	public void setProbePointID(int probePointID)
	{
		_probePointID = probePointID;
	}

	/**
	 * null until a spec rule matches the point.
	 */
	public MetricControlList getMetricControlList()
	{
		return _metricControlList;
	}

	public void setMetricControlList(MetricControlList metricControlList)
	{
		_metricControlList = metricControlList;
	}

	/**
	 * Set when the list was replaced, so Indirect rebuilds the derived IDs.
	 */
	public boolean getMetricControlListUpdate()
	{
		return _metricControlListUpdate;
	}

	public void setMetricControlListUpdate(boolean update)
	{
		_metricControlListUpdate = update;
	}

	/**
	 * Slot k holds the probe point ID for metric type k; null until Indirect builds them.
	 */
	public int[] getDerivedIDs()
	{
		return _derivedIDs;
	}

	public void setDerivedIDs(int[] derivedIDs)
	{
		_derivedIDs = derivedIDs;
	}

	/**
	 * Compares identity only, and accepts any ProbePoint subclass, so a lookup with a reused
	 * wrapper finds the stored copy.
	 */
	public boolean equals(Object obj)
	{
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ProbePoint)) {
			return false;
		}
		ProbePoint pp = (ProbePoint) obj;
		return _methodIndex == pp._methodIndex
			&& _callIndex == pp._callIndex
			&& _classCRC == pp._classCRC
			&& same(_className, pp._className)
			&& same(_methodName, pp._methodName)
			&& same(_callerClassName, pp._callerClassName)
			&& same(_callerMethodName, pp._callerMethodName)
			&& same(_callContext, pp._callContext)
			&& same(_appContext, pp._appContext);
	}

	public int hashCode()
	{
		int h = hash(_className);
		h = 31 * h + hash(_methodName);
		h = 31 * h + hash(_callerClassName);
		h = 31 * h + hash(_callerMethodName);
		h = 31 * h + _methodIndex;
		h = 31 * h + _callIndex;
		h = 31 * h + hash(_callContext);
		h = 31 * h + hash(_appContext);
		return h;
	}

	public String toString()
	{
		return "ProbePoint " + _probePointID + " " + getName();
	}

	private static boolean same(Object a, Object b)
	{
		return (a == null) ? (b == null) : a.equals(b);
	}

	private static int hash(Object obj)
	{
		return (obj == null) ? 0 : obj.hashCode();
	}
}
