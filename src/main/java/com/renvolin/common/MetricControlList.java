/*
 * The MetricControls a spec rule gives its probe points, in order of preference. A run is
 * described by its op-control bits (entry or non-entry, context or no context), and the first
 * control whose metrics op control covers them applies; none means the run is not reported.
 */
package com.renvolin.common;

import java.io.Serializable;
import java.util.Arrays;

public class MetricControlList implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final MetricControl[] _controls;

	/**
	 * Applies to no run.
	 */
	public MetricControlList()
	{
		this(new MetricControl[0]);
	}

	public MetricControlList(MetricControl[] controls)
	{
		_controls = controls;
	}

	public MetricControl getMetricControl(boolean isEntryPoint, boolean hasContext)
	{
		int runOpControl = (isEntryPoint ? MetricControl.ENTRY : MetricControl.NON_ENTRY)
			| (hasContext ? MetricControl.CONTEXT : MetricControl.NO_CONTEXT);
		for (int k = 0; k < _controls.length; k++) {
			if (_controls[k].isSelected(runOpControl)) {
				return _controls[k];
			}
		}
		return null;
	}

	/**
	 * True if any control enables an event slot of that type.
	 */
	public boolean isMatchingEventType(String eventType)
	{
		for (int k = 0; k < _controls.length; k++) {
			if (_controls[k].isEventType(eventType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Value equality, so reapplying an unchanged rule leaves its probe points alone.
	 */
	public boolean equals(Object obj)
	{
		return (obj instanceof MetricControlList) && Arrays.equals(_controls, ((MetricControlList) obj)._controls);
	}

	public int hashCode()
	{
		return Arrays.hashCode(_controls);
	}

	public String toString()
	{
		return Arrays.asList(_controls).toString();
	}
}
