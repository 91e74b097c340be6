/*
 * The agent's status as the management view shows it: name, version, start time and the current
 * state text, such as "REPORTING 3".
 */
package com.renvolin.common;

import java.io.Serializable;
import java.util.Date;

public class ServiceStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String _name;
	private final Version _version;
	private final Date _startTime;
	private volatile String _state;

	public ServiceStatus(String name, Version version, Date startTime, String state)
	{
		_name = name;
		_version = version;
		_startTime = startTime;
		_state = state;
	}

	public void setState(String state)
	{
		_state = state;
	}

	public String toString()
	{
		return _name + " " + _version + " started " + _startTime + " " + _state;
	}
}
