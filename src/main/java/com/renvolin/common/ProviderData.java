/*
 * Data the manager (the provider) hands the agent, as the reply to a transfer or queued by the
 * agent itself. The type code tells the agent's dispatcher what it is: 1 is reserved, 2 an
 * AgentSpec, 3 a ProbePointReply, 4 a DeployConfig, 5 the agent's own probe point delta marker.
 */
package com.renvolin.common;

import java.io.Serializable;

public abstract class ProviderData implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final int AGENT_SPEC = 2;
	public static final int PROBE_POINT_REPLY = 3;
	public static final int DEPLOY_CONFIG = 4;

	private final int _type;

	protected ProviderData(int type)
	{
		_type = type;
	}

	public int getType()
	{
		return _type;
	}

	public boolean isMoreData()
	{
		return false;
	}

	/**
	 * The class name without its package.
	 */
	public String getName()
	{
		String name = getClass().getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
