/*
 * One rule of an AgentSpec: the probe points of a base name (a class name, or a wildcard such as
 * "demo.*") whose method matches the pattern report with this rule's MetricControlList. A pattern
 * of null matches every method, one ending in '*' every method with that prefix, any other only
 * that method.
 */
package com.renvolin.common;

import java.io.Serializable;

public class SpecRule implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String _baseName;
	private final String _methodPattern;
	private final String _alias;
	private final MetricControlList _metricControlList;

	/**
	 * alias, the name the manager shows for the rule's probe points, may be null.
	 */
	public SpecRule(String baseName, String methodPattern, String alias, MetricControlList metricControlList)
	{
		_baseName = baseName;
		_methodPattern = methodPattern;
		_alias = alias;
		_metricControlList = metricControlList;
	}

	public String getBaseName()
	{
		return _baseName;
	}

	boolean matches(String methodName)
	{
		if (_methodPattern == null) {
			return true;
		}
		if (_methodPattern.endsWith("*")) {
			return methodName.startsWith(_methodPattern.substring(0, _methodPattern.length() - 1));
		}
		return methodName.equals(_methodPattern);
	}

	public MetricControlList getMetricControlList()
	{
		return _metricControlList;
	}

	public String getAlias()
	{
		return _alias;
	}

	public String getRuleDesc()
	{
		return _baseName + "#" + ((_methodPattern == null) ? "*" : _methodPattern);
	}

	public String toString()
	{
		return "SpecRule " + getRuleDesc() + ((_alias == null) ? "" : " alias " + _alias) + " " + _metricControlList;
	}
}
