/*
 * One event the agent reports to the manager: an instant event, a transaction trace's root or
 * node, or an error. An end time of 0 means the event is still open. The event keeps the live
 * metrics row of its probe point to tell whether the manager has mapped the point yet; only
 * mapped events can be reported.
 */
package com.renvolin.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AgentEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String _eventID;
	private final String _eventType;
	private final String _entityInstanceID;
	private String _parentEventID;
	private String _parentEventType;
	private String _rootEventID;
	private final Map _eventAttributes;
	private final long _startTimeMillis;
	private long _endTimeMillis;

	public int ppID;
	/**
	 * The agent's table row, never sent.
	 */
	private transient int[] _metricRow;

	public AgentEvent(String eventID, String eventType, String entityInstanceID, String parentEventID,
			String parentEventType, String rootEventID, Map eventAttributes, long startTimeMillis,
			long endTimeMillis, int ppID, int[] metricRow)
	{
		_eventID = eventID;
		_eventType = eventType;
		_entityInstanceID = entityInstanceID;
		_parentEventID = parentEventID;
		_parentEventType = parentEventType;
		_rootEventID = rootEventID;
		_eventAttributes = eventAttributes;
		_startTimeMillis = startTimeMillis;
		_endTimeMillis = endTimeMillis;
		this.ppID = ppID;
		_metricRow = metricRow;
	}

	/**
	 * A copy under another ID, type and parent, with its own attribute map.
	 */
	public AgentEvent(AgentEvent src, String eventID, String eventType, String parentEventID,
			String parentEventType)
	{
		this(eventID, eventType, src._entityInstanceID, parentEventID, parentEventType, src._rootEventID,
				new HashMap(src._eventAttributes), src._startTimeMillis, src._endTimeMillis, src.ppID,
				src._metricRow);
	}

	public String getEventID()
	{
		return _eventID;
	}

	public String getEventType()
	{
		return _eventType;
	}

	public String getEntityInstanceId()
	{
		return _entityInstanceID;
	}

	public void setParentEventId(String parentEventID)
	{
		_parentEventID = parentEventID;
	}

	public void setParentEventTypeId(String parentEventType)
	{
		_parentEventType = parentEventType;
	}

	public String getRootTransId()
	{
		return _rootEventID;
	}

	public void setRootTransId(String rootEventID)
	{
		_rootEventID = rootEventID;
	}

	/**
	 * The live map.
	 */
	public Map getEventAttributes()
	{
		return _eventAttributes;
	}

	public void addEventAttribute(String key, String value)
	{
		_eventAttributes.put(key, value);
	}

	/**
	 * A null map adds nothing.
	 */
	public void addEventAttributes(Map attributes)
	{
		if (attributes != null) {
			_eventAttributes.putAll(attributes);
		}
	}

	public long getEventStartTimeMillis()
	{
		return _startTimeMillis;
	}

	public long getEventEndTimeMillis()
	{
		return _endTimeMillis;
	}

	public void setEventEndTimeMillis(long endTimeMillis)
	{
		_endTimeMillis = endTimeMillis;
	}

	/**
	 * Mapped once the manager's reply has written a concrete ID into the probe point's row.
	 * Asked again later for deferred events, so it reads the row each time.
	 */
	public boolean isMapped()
	{
		if (_metricRow == null) {
			return false;
		}
		return _metricRow[MetricTableDefs.CONCRETE_ID] != 0;
	}

	public String toString()
	{
		return "AgentEvent " + _eventType + " " + _eventID + " ppID " + ppID + " parent " + _parentEventID
			+ " root " + _rootEventID + " " + _startTimeMillis + ".." + _endTimeMillis;
	}
}
