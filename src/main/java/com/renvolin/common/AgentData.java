/*
 * Data the agent sends to the manager with each transfer.
 */
package com.renvolin.common;

import java.io.Serializable;

public abstract class AgentData implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The class name without its package.
	 */
	public String getName()
	{
		String name = getClass().getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Logged each time the data is queued or sent, so kept short.
	 */
	public String toString()
	{
		return getName();
	}
}
