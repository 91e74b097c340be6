/*
 * A transfer with nothing to report: keeps the connection alive and lets the manager send what
 * it has.
 */
package com.renvolin.common;

public class NullAgentData extends AgentData
{
	private static final long serialVersionUID = 1L;

	public NullAgentData()
	{
	}
}
