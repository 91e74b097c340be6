/*
 * Probe points the agent asks the manager to map, sent after a spec is applied (a full request)
 * or when newly found points have been staged for a while (a delta). Each request takes the next
 * sequence number, which the manager's reply repeats so the agent can match them.
 */
package com.renvolin.common;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class ProbePointRequest extends AgentData
{
	private static final long serialVersionUID = 1L;

	private static int _lastSeqNum = 0;

	private final int _seqNum;
	private boolean _delta;
	/**
	 * In insertion order, which the parallel arrays below follow.
	 */
	private final Set _descriptors = new LinkedHashSet();

	public ProbePointRequest()
	{
		_seqNum = nextSeqNum();
	}

	private static synchronized int nextSeqNum()
	{
		return ++_lastSeqNum;
	}

	public int getSeqNum()
	{
		return _seqNum;
	}

	public boolean isDelta()
	{
		return _delta;
	}

	public void setDelta(boolean delta)
	{
		_delta = delta;
	}

	public int size()
	{
		return _descriptors.size();
	}

	public boolean contains(ProbePointDescriptor ppd)
	{
		return _descriptors.contains(ppd);
	}

	public void add(ProbePointDescriptor ppd)
	{
		_descriptors.add(ppd);
	}

	public Collection getDescriptors()
	{
		return _descriptors;
	}

	public String[] getElementNames()
	{
		String[] names = new String[_descriptors.size()];
		Iterator it = _descriptors.iterator();
		for (int k = 0; it.hasNext(); k++) {
			names[k] = ((ProbePointDescriptor) it.next()).getElementName();
		}
		return names;
	}

	public String[] getProbePointNames()
	{
		String[] names = new String[_descriptors.size()];
		Iterator it = _descriptors.iterator();
		for (int k = 0; it.hasNext(); k++) {
			names[k] = ((ProbePointDescriptor) it.next()).getName();
		}
		return names;
	}

	public int[] getProbePointIDs()
	{
		int[] ids = new int[_descriptors.size()];
		Iterator it = _descriptors.iterator();
		for (int k = 0; it.hasNext(); k++) {
			ids[k] = ((ProbePointDescriptor) it.next()).getProbePointID();
		}
		return ids;
	}

	public String toString()
	{
		return getName() + " seqNum " + _seqNum + " size " + _descriptors.size() + (_delta ? " delta" : " full");
	}
}
