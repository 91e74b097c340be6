/*
 * What the manager wants reported: rules keyed by base name, in three kinds. An explicit base
 * name covers that class only, a derived one the class and its descendants, a wildcard ("demo.*")
 * every class whose name starts with the part before the '*'. The spec also sets the sampling
 * period and whether rows without hits are reported.
 */
package com.renvolin.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AgentSpec extends ProviderData
{
	private static final long serialVersionUID = 1L;

	private final String _specID;
	private final int _samplingRateSeconds;
	private final boolean _reportZeroValues;
	// base name -> List of SpecRule, in the order given
	private final Map _explicitRules;
	private final Map _derivedRules;
	private final Map _wildcardRules;
	private final int _size;
	private final String _ruleStats;

	/**
	 * Each list holds the SpecRules of one kind. samplingRateSeconds must be positive.
	 */
	public AgentSpec(String specID, int samplingRateSeconds, boolean reportZeroValues, List explicitRules,
			List derivedRules, List wildcardRules)
	{
		super(AGENT_SPEC);
		_specID = specID;
		_samplingRateSeconds = samplingRateSeconds;
		_reportZeroValues = reportZeroValues;
		_explicitRules = byBaseName(explicitRules);
		_derivedRules = byBaseName(derivedRules);
		_wildcardRules = byBaseName(wildcardRules);
		_size = explicitRules.size() + derivedRules.size() + wildcardRules.size();
		_ruleStats = ": rules explicit " + explicitRules.size() + " derived " + derivedRules.size()
			+ " wildcard " + wildcardRules.size();
	}

	private static Map byBaseName(List rules)
	{
		Map map = new LinkedHashMap();
		for (int k = 0; k < rules.size(); k++) {
			SpecRule rule = (SpecRule) rules.get(k);
			List list = (List) map.get(rule.getBaseName());
			if (list == null) {
				list = new ArrayList();
				map.put(rule.getBaseName(), list);
			}
			list.add(rule);
		}
		return map;
	}

	public Object getID()
	{
		return _specID;
	}

	/**
	 * The number of rules; 0 is an empty spec.
	 */
	public int size()
	{
		return _size;
	}

	public int getSamplingRateSeconds()
	{
		return _samplingRateSeconds;
	}

	public boolean isReportZeroValues()
	{
		return _reportZeroValues;
	}

	public Collection getExplicitNames()
	{
		return _explicitRules.keySet();
	}

	public Collection getDerivedNames()
	{
		return _derivedRules.keySet();
	}

	public Collection getWildcardNames()
	{
		return _wildcardRules.keySet();
	}

	public List getExplicitRules(String baseName)
	{
		return (List) _explicitRules.get(baseName);
	}

	public List getDerivedRules(String baseName)
	{
		return (List) _derivedRules.get(baseName);
	}

	public List getWildcardRules(String baseName)
	{
		return (List) _wildcardRules.get(baseName);
	}

	/**
	 * A caller probe point matches on the caller side (the rules of the caller's base name against
	 * the caller method), any other on the callee side. The first matching rule wins, explicit
	 * before derived before wildcard; null excludes the probe point. The call index plays no part.
	 */
	public SpecRule getRuleMatch(String callerBaseName, String callerClassName, String callerMethodName,
			String calleeBaseName, String calleeClassName, String calleeMethodName, int callIndex)
	{
		if (callerClassName != null) {
			return findRule(callerBaseName, callerMethodName);
		}
		return findRule(calleeBaseName, calleeMethodName);
	}

	private SpecRule findRule(String baseName, String methodName)
	{
		Map[] kinds = { _explicitRules, _derivedRules, _wildcardRules };
		for (int k = 0; k < kinds.length; k++) {
			List rules = (List) kinds[k].get(baseName);
			for (int j = 0; rules != null && j < rules.size(); j++) {
				SpecRule rule = (SpecRule) rules.get(j);
				if (rule.matches(methodName)) {
					return rule;
				}
			}
		}
		return null;
	}

	public String getRuleStats()
	{
		return _ruleStats;
	}

	public String getCompStats()
	{
		return ": base names explicit " + _explicitRules.size() + " derived " + _derivedRules.size()
			+ " wildcard " + _wildcardRules.size();
	}
}
