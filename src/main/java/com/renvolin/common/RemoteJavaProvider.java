/*
 * The manager's remote interface, bound in the RMI registry as "RenvolinJavaProvider:" plus the
 * agent's resourceID. The agent registers, then sends its data and takes back what the manager
 * has for it.
 */
package com.renvolin.common;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

public interface RemoteJavaProvider extends Remote
{
	/**
	 * configIDs holds the agent's deployment IDs. A null result changes nothing.
	 */
	AgentID registerAgent(Map configIDs) throws RemoteException;

	/**
	 * null when the manager has nothing for the agent.
	 */
	ProviderData transferAgentData(AgentID agentID, AgentData agentData) throws RemoteException;

	void reportShutdown(AgentID agentID) throws RemoteException;
}
