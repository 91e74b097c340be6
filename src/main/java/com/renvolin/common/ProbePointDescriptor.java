/*
 * A probe point as offered to the manager in a ProbePointRequest: its local ID and name, the
 * class (element) it reports under, the alias and the description of the spec rule that included
 * it. Descriptors are equal when they describe the same probe point, since a caller probe point
 * can be offered under both its caller and its callee class.
 */
package com.renvolin.common;

import java.io.Serializable;

public class ProbePointDescriptor implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int _probePointID;
	private final String _name;
	private final String _alias;
	private final String _elementName;
	private final String _ruleDesc;

	/**
	 * alias may be null.
	 */
	public ProbePointDescriptor(ProbePoint pp, String alias, String elementName, String ruleDesc)
	{
		_probePointID = pp.getProbePointID();
		_name = pp.getName();
		_alias = alias;
		_elementName = elementName;
		_ruleDesc = ruleDesc;
	}

	public int getProbePointID()
	{
		return _probePointID;
	}

	public String getName()
	{
		return _name;
	}

	public String getElementName()
	{
		return _elementName;
	}

	public boolean equals(Object obj)
	{
		return (obj instanceof ProbePointDescriptor) && ((ProbePointDescriptor) obj)._probePointID == _probePointID;
	}

	public int hashCode()
	{
		return _probePointID;
	}

	public String toString()
	{
		return "ProbePointDescriptor " + _probePointID + " " + _elementName + " " + _name
			+ ((_alias == null) ? "" : " alias " + _alias) + " rule " + _ruleDesc;
	}
}
