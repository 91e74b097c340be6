/*
 * One instrumentation rule as kept in the rules file: the instrumenter it belongs to, its action
 * (skip, parse, hook), whether it includes or excludes, and the rule text, which may end in a
 * "#m1,m2" method list.
 */
package com.renvolin.common;

import java.io.Serializable;

public class RuleProperty implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String _instrumenter;
	private final String _action;
	private final String _kind;
	private final String _rule;

	public RuleProperty(String instrumenter, String action, String kind, String rule)
	{
		_instrumenter = instrumenter;
		_action = action;
		_kind = kind;
		_rule = rule;
	}

	public String getInstrumenter()
	{
		return _instrumenter;
	}

	public String getAction()
	{
		return _action;
	}

	/**
	 * "include" or "exclude".
	 */
	public String getKind()
	{
		return _kind;
	}

	/**
	 * The whole rule text, method list included.
	 */
	public String getRule()
	{
		return _rule;
	}

	/**
	 * The class pattern without the method list, as ActionRule names its rule matches; like
	 * ActionRule, a '#' at the start does not begin a method list.
	 */
	public String getPropRule()
	{
		int idx = _rule.indexOf('#');
		return (idx > 0) ? _rule.substring(0, idx) : _rule;
	}

	public String toString()
	{
		return _instrumenter + "." + _action + "." + _kind + " = " + _rule;
	}
}
