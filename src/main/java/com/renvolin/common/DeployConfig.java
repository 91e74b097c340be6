/*
 * The IDs that place the agent in the manager's topology (resourceID, nodeID, containerID, ...),
 * queued by the agent to itself when they are set.
 */
package com.renvolin.common;

import java.util.Map;

public class DeployConfig extends ProviderData
{
	private static final long serialVersionUID = 1L;

	private final Map _configIDs;

	public DeployConfig(Map configIDs)
	{
		super(DEPLOY_CONFIG);
		_configIDs = configIDs;
	}

	public Map getConfigIDs()
	{
		return _configIDs;
	}
}
