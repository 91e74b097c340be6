/*
 * The manager's answer to a ProbePointRequest: for each probe point of the request, in the same
 * order, its element, managed entity and concrete IDs.
 */
package com.renvolin.common;

public class ProbePointReply extends ProviderData
{
	private static final long serialVersionUID = 1L;

	private final int _requestSeqNum;
	private final int[] _elementIDs;
	private final int[] _managedEntityIDs;
	private final int[] _concreteIDs;

	public ProbePointReply(int requestSeqNum, int[] elementIDs, int[] managedEntityIDs, int[] concreteIDs)
	{
		super(PROBE_POINT_REPLY);
		_requestSeqNum = requestSeqNum;
		_elementIDs = elementIDs;
		_managedEntityIDs = managedEntityIDs;
		_concreteIDs = concreteIDs;
	}

	/**
	 * The sequence number of the request answered.
	 */
	public int getRequestSeqNum()
	{
		return _requestSeqNum;
	}

	public int[] getElementIDs()
	{
		return _elementIDs;
	}

	public int[] getManagedEntityIDs()
	{
		return _managedEntityIDs;
	}

	public int[] getConcreteIDs()
	{
		return _concreteIDs;
	}
}
