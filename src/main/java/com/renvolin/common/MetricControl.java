/*
 * What the agent records for a probe point in one kind of run (entry or nested call, with or
 * without context), as the manager configured it. Most settings are kept per group: metrics,
 * events, trace start, trace node and trace commit, named by the negative group codes below. A
 * group's metric set has one bit per metric type slot; its op control has one bit each for
 * entry, non-entry, context and no context. The metrics group's op control says in which runs this
 * control applies (MetricControlList picks by it). Named settings carry predicates, HTTP attribute
 * configuration and opaque objects for applications.
 */
package com.renvolin.common;

import com.renvolin.util.PropertyMapPredicate;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MetricControl implements Serializable
{
	private static final long serialVersionUID = 1L;

	// group codes
	public static final int METRICS = -5;
	public static final int EVENTS = -4;
	public static final int TRACE_START = -3;
	public static final int TRACE_NODE = -2;
	public static final int TRACE_COMMIT = -1;
	private static final int GROUPS = 5;

	// op-control bits
	public static final int ENTRY = 1;
	public static final int NON_ENTRY = 2;
	public static final int CONTEXT = 4;
	public static final int NO_CONTEXT = 8;

	// metric type slots; slot k is bit 1 << k of a metric set
	public static final int ARRIVALS = 0;
	public static final int COUNT = 1;
	public static final int RESPONSE_TIME = 2;
	public static final int ERRORS = 6;
	public static final int THRESHOLDS = 7;
	private static final int TYPE_COUNT = 8;

	/**
	 * Each suffix names one derived probe point (as abstract type "Indirect" + suffix) or an event
	 * type. The sum of squares spans two rows, hence two suffixes. The metrics group's threshold
	 * slot gets one suffix per threshold instead, see getMetricSuffixes.
	 */
	private static final String[][] SUFFIXES = {
		{ ".Arrivals" },
		{ ".Count" },
		{ ".ResponseTime" },
		{ ".Min" },
		{ ".Max" },
		{ ".SumOfSquares", ".SumOfSquaresHigh" },
		{ ".Errors" },
		{ ".Threshold" },
	};

	// per group, indexed by group code + GROUPS
	private final int[] _metricSets = new int[GROUPS];
	private final int[] _opControls = new int[GROUPS];
	private final int[][] _thresholds = new int[GROUPS][];
	private final Map[][] _thresholdAttributeMaps = new Map[GROUPS][];
	private final List[] _explicitErrorLists = new List[GROUPS];
	private final List[] _derivedErrorLists = new List[GROUPS];
	private final Map _settings = new HashMap();

	/**
	 * Records nothing until configured: every set, op control and list is empty.
	 */
	public MetricControl()
	{
	}

	/**
	 * opControl is the run mask that selects this control; metricSet and eventSet are the bit sets
	 * of the metrics and events groups.
	 */
	public MetricControl(int opControl, int metricSet, int eventSet)
	{
		setOpControl(METRICS, opControl);
		setMetricSet(METRICS, metricSet);
		setMetricSet(EVENTS, eventSet);
	}

	public void setMetricSet(int group, int metricSet)
	{
		_metricSets[group + GROUPS] = metricSet;
	}

	public void setOpControl(int group, int opControl)
	{
		_opControls[group + GROUPS] = opControl;
	}

	/**
	 * thresholdMillis must be ascending. attributeMaps, when given, runs parallel to it and holds
	 * the event attributes added when that threshold is crossed.
	 */
	public void setThresholds(int group, int[] thresholdMillis, Map[] attributeMaps)
	{
		_thresholds[group + GROUPS] = thresholdMillis;
		_thresholdAttributeMaps[group + GROUPS] = attributeMaps;
	}

	/**
	 * explicitList holds exception class names matched exactly, derivedList base classes matched
	 * against the ancestors of the exception's class.
	 */
	public void setErrorClasses(int group, List explicitList, List derivedList)
	{
		_explicitErrorLists[group + GROUPS] = explicitList;
		_derivedErrorLists[group + GROUPS] = derivedList;
	}

	/**
	 * Named settings: a PropertyMapPredicate ("traceStartContext", "traceStartAttributes"), a Set
	 * ("httpRequest", "httpRequestAttributes"), a Map of parameter name to Set of lower-cased
	 * values ("httpRequestParameters"), or any object an application reads through getOpaque.
	 */
	public void setSetting(String name, Object value)
	{
		_settings.put(name, value);
	}

	/**
	 * The metrics group's set.
	 */
	public int getMetricSet()
	{
		return getMetricSet(METRICS);
	}

	public int getMetricSet(int group)
	{
		return _metricSets[group + GROUPS];
	}

	public int getTypeCount()
	{
		return TYPE_COUNT;
	}

	public String[] getMetricSuffixes(int type)
	{
		return getMetricSuffixes(METRICS, type);
	}

	/**
	 * The metrics group's threshold slot has one suffix per threshold, since each bucket is a row
	 * of its own (ID + index); every other slot has fixed suffixes.
	 */
	public String[] getMetricSuffixes(int group, int type)
	{
		int[] thresholds = _thresholds[group + GROUPS];
		if (type == THRESHOLDS && group == METRICS && thresholds != null && thresholds.length > 0) {
			String[] suffixes = new String[thresholds.length];
			for (int k = 0; k < thresholds.length; k++) {
				suffixes[k] = SUFFIXES[THRESHOLDS][0] + thresholds[k];
			}
			return suffixes;
		}
		return SUFFIXES[type];
	}

	public boolean needVisitCount()
	{
		return false;
	}

	public boolean isReportBase()
	{
		return false;
	}

	/**
	 * True if any of the bits is set in any group.
	 */
	public boolean isAnyMetric(int bits)
	{
		for (int k = 0; k < GROUPS; k++) {
			if ((_metricSets[k] & bits) != 0) {
				return true;
			}
		}
		return false;
	}

	public int getOpControl(int group)
	{
		return _opControls[group + GROUPS];
	}

	/**
	 * True if the op-control bits of the metrics group cover every bit of runOpControl.
	 */
	boolean isSelected(int runOpControl)
	{
		return (getOpControl(METRICS) & runOpControl) == runOpControl;
	}

	/**
	 * True if the event type is named by a slot enabled in the events group.
	 */
	boolean isEventType(String eventType)
	{
		int eventSet = getMetricSet(EVENTS);
		for (int k = 0; k < TYPE_COUNT; k++) {
			if ((eventSet & (1 << k)) != 0 && Arrays.asList(getMetricSuffixes(EVENTS, k)).contains(eventType)) {
				return true;
			}
		}
		return false;
	}

	public int getDepthLimit(int group)
	{
		return 0;
	}

	public int getStallThresholdMillis()
	{
		return 0;
	}

	public int getStalledTraceLimit()
	{
		return -1;
	}

	public int getThresholdIndex(int value)
	{
		return getThresholdIndex(METRICS, value);
	}

	/**
	 * The index of the highest threshold the value reaches, or -1 when it reaches none.
	 */
	public int getThresholdIndex(int group, int value)
	{
		int[] thresholds = _thresholds[group + GROUPS];
		int index = -1;
		if (thresholds != null) {
			while (index + 1 < thresholds.length && value >= thresholds[index + 1]) {
				index++;
			}
		}
		return index;
	}

	public int getThresholdValue(int group, int index)
	{
		return _thresholds[group + GROUPS][index];
	}

	/**
	 * null when the threshold has no attributes.
	 */
	public Map getThresholdAttributeMap(int group, int index)
	{
		Map[] attributeMaps = _thresholdAttributeMaps[group + GROUPS];
		return (attributeMaps == null) ? null : attributeMaps[index];
	}

	public Map getErrorAttributeMap(int group, String configClass)
	{
		return null;
	}

	public List getExplicitErrorList(int group)
	{
		return _explicitErrorLists[group + GROUPS];
	}

	public List getDerivedErrorList(int group)
	{
		return _derivedErrorLists[group + GROUPS];
	}

	public PropertyMapPredicate getPredicate(String name)
	{
		return (PropertyMapPredicate) _settings.get(name);
	}

	public TraceForwarding getTraceForwarding()
	{
		return null;
	}

	public Object getOpaque(String name)
	{
		return _settings.get(name);
	}

	public Map getAttributeConfigurationMap(String name)
	{
		return (Map) _settings.get(name);
	}

	/**
	 * A copy, because the HTTP attribute generator may add a wildcard to the set it gets.
	 */
	public Set getAttributeConfiguration(String name)
	{
		Set set = (Set) _settings.get(name);
		return (set == null) ? null : new HashSet(set);
	}

	/**
	 * Value equality: every spec arrives as new objects, and an unchanged control must compare
	 * equal so probe points are not flagged as updated.
	 */
	public boolean equals(Object obj)
	{
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MetricControl)) {
			return false;
		}
		MetricControl mc = (MetricControl) obj;
		return Arrays.equals(_metricSets, mc._metricSets)
			&& Arrays.equals(_opControls, mc._opControls)
			&& Arrays.deepEquals(_thresholds, mc._thresholds)
			&& Arrays.deepEquals(_thresholdAttributeMaps, mc._thresholdAttributeMaps)
			&& Arrays.equals(_explicitErrorLists, mc._explicitErrorLists)
			&& Arrays.equals(_derivedErrorLists, mc._derivedErrorLists)
			&& _settings.equals(mc._settings);
	}

	public int hashCode()
	{
		return 31 * Arrays.hashCode(_metricSets) + Arrays.hashCode(_opControls);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("MetricControl{opControl ");
		sb.append(getOpControl(METRICS));
		sb.append(" metrics 0x").append(Integer.toHexString(getMetricSet(METRICS)));
		sb.append(" events 0x").append(Integer.toHexString(getMetricSet(EVENTS)));
		sb.append(" traceStart ").append(getOpControl(TRACE_START));
		sb.append(" traceNode ").append(getOpControl(TRACE_NODE));
		sb.append('}');
		return sb.toString();
	}
}
