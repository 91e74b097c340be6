/*
 * The events completed since the last sampling period; often none.
 */
package com.renvolin.common;

public class EventData extends AgentData
{
	private static final long serialVersionUID = 1L;

	private final AgentEvent[] _events;

	public EventData(AgentEvent[] events)
	{
		_events = events;
	}

	public AgentEvent[] getEvents()
	{
		return _events;
	}

	public String toString()
	{
		return getName() + " events " + _events.length;
	}
}
