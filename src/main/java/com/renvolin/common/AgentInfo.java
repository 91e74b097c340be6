/*
 * The management view of a running agent: its settings, instrumentation rules, deployment IDs,
 * status and the classes it has loaded, instrumented and reports on.
 */
package com.renvolin.common;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface AgentInfo
{
	Map getProperties();

	void setProperties(Map propMap);

	/**
	 * RuleProperty elements.
	 */
	List getRules();

	/**
	 * Replaces the rules and returns the new update time.
	 */
	long setRules(List ruleList, String header) throws IOException;

	long lastRuleUpdateMillis();

	void setConfigIDs(Map configIDs);

	Map getConfigIDs();

	ServiceStatus getStatus();

	int getLoadedClassCount();

	List getLoadedClasses();

	int getInstrumentedClassCount();

	List getInstrumentedClasses();

	int getReportingClassCount();

	List getReportingClasses();

	long getStartTimeMillis();
}
