/*
 * Runs one instrumenter over the classes its rules select. It holds an ActionRule for each action,
 * skip, parse and hook, filled from RuleManager's include and exclude rules under this processor's
 * name (e.g. JavaInstrumenter.hook.include). For a class it does not skip, a matching parse rule
 * has the instrumenter parse it and a matching hook rule has it rewrite the bytecode; the request
 * carries the matching rule to the instrumenter.
 */
package com.renvolin.javaagent;

import com.renvolin.common.RuleProperty;
import com.renvolin.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.bcel.classfile.JavaClass;

class RuleProcessor {

	private final static String LOG_TAG = "RuleProcessor";

	/**
	 * Action codes given to each ActionRule, indexes into ACTIONS, whose names are the action
	 * part of the rule keys.
	 */
	static final int SKIP = 0;
	static final int PARSE = 1;
	static final int HOOK = 2;
	private static final String[] ACTIONS = { "skip", "parse", "hook" };

	private final String _name;
	private final Instrumenter _instrumenter;
	private final InstrumenterHelper _instHelper;
	private final ClassDirectory _classDir;

	private final ActionRule _skipRule;
	private final ActionRule _parseRule;
	private final ActionRule _hookRule;

	RuleProcessor(String name, Instrumenter instrumenter, InstrumenterHelper instHelper, ClassDirectory classDir) {
		_name = name;
		_instrumenter = instrumenter;
		_instHelper = instHelper;
		_classDir = classDir;

		RuleManager ruleManager = RuleManager.getInstance();
		_skipRule = createActionRule(ruleManager, SKIP);
		_parseRule = createActionRule(ruleManager, PARSE);
		_hookRule = createActionRule(ruleManager, HOOK);
	}

	/**
	 * ActionRule takes the full rule text: it splits off a "#methods" list itself.
	 */
	private ActionRule createActionRule(RuleManager ruleManager, int action) {
		String actionName = ACTIONS[action];
		ActionRule actionRule = new ActionRule(_name + "." + actionName, action);
		List includes = getRules(ruleManager, actionName, "include");
		List excludes = getRules(ruleManager, actionName, "exclude");
		actionRule.addIncludes(includes);
		actionRule.addExcludes(excludes);
		Log.info.msg(LOG_TAG, _name, " ", actionName, ": ", includes.size(), " include, ", excludes.size(), " exclude rules");
		return actionRule;
	}

	private List getRules(RuleManager ruleManager, String action, String kind) {
		List ruleList = ruleManager.getRuleList(_name, action, kind);
		List rules = new ArrayList();
		for (int k = 0; k < ruleList.size(); k++) {
			rules.add(((RuleProperty)ruleList.get(k)).getRule());
		}
		return rules;
	}

	String getName() {
		return _name;
	}

	/**
	 * Skip rules are matched on names alone, so only the parse and hook rules can need the class
	 * hierarchy.
	 */
	int getDerivedRuleCount() {
		return _parseRule.getDerivedRuleCount() + _hookRule.getDerivedRuleCount();
	}

	boolean needsJavaClass() {
		return _instrumenter.needsJavaClass();
	}

	/**
	 * Non-null when this processor leaves the class alone.
	 */
	ActionRule.RuleMatch getSkipRule(String className) {
		return _skipRule.getSkipRuleMatch(className);
	}

	void registerClass(String className, JavaClass javaClass) {
		_instrumenter.registerClass(className, javaClass);
	}

	/**
	 * Returns the hooked bytecode, or null when this processor leaves the class unchanged.
	 */
	byte[] processRules(InstrumentationRequest request, LoaderHelper loadHelper) {
		String className = request.className;
		if (getSkipRule(className) != null) {
			return null;
		}

		ActionRule.RuleMatch ruleMatch = _parseRule.getRuleMatch(className, _classDir);
		if (ruleMatch != null) {
			request.propFileRule = ruleMatch.propFileRule;
			request.actionRule = ruleMatch.actionRule;
			_instrumenter.parseClass(request, loadHelper.getLoaderDesc());
		}

		ruleMatch = _hookRule.getRuleMatch(className, _classDir);
		if (ruleMatch == null) {
			return null;
		}
		request.propFileRule = ruleMatch.propFileRule;
		request.actionRule = ruleMatch.actionRule;
		_instHelper.setClass(className, request.classCRC);
		return _instrumenter.hookClass(request, loadHelper);
	}

	/**
	 * Directory for files about classes of a loader, e.g. <log dir>/ClassPrep/1.2; created here.
	 */
	static String buildTagDirPath(String tag, String loaderDesc) throws IOException {
		File dir = new File(new File(Log.getLogDir(), tag), (loaderDesc == null) ? "unknown" : loaderDesc);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir.getPath());
		}
		return dir.getPath();
	}
}
