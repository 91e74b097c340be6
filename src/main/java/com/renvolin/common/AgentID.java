/*
 * The identity the manager gives a registered agent: the agent's name and the manager's start
 * time, so an ID from a restarted manager differs from the one before.
 */
package com.renvolin.common;

import java.io.Serializable;

public class AgentID implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String _name;
	private final long _managerStartMillis;

	public AgentID(String name, long managerStartMillis)
	{
		_name = name;
		_managerStartMillis = managerStartMillis;
	}

	public String getName()
	{
		return _name;
	}

	/**
	 * Value equality: each remote call brings a new copy.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof AgentID)) {
			return false;
		}
		AgentID id = (AgentID) obj;
		return _name.equals(id._name) && _managerStartMillis == id._managerStartMillis;
	}

	public int hashCode()
	{
		return _name.hashCode() ^ (int) _managerStartMillis;
	}

	public String toString()
	{
		return _name + "@" + _managerStartMillis;
	}
}
