/*
 * Holds the instrumentation rules: which classes each instrumenter skips, parses and hooks. They
 * come from the rules file named by setting RuleManager.RuleFile (default rules.properties; a
 * relative name is taken beside the settings file), in java.util.Properties format with keys
 * <instrumenter>.<action>.<include|exclude>, e.g. JavaInstrumenter.hook.include. A value holds
 * rules in ActionRule's syntax separated by white space, because a rule's own method list
 * ("com.x.Foo#get*,set") uses commas. The file is read once; setRules rewrites it and reads it
 * back. ClassPrep builds its rule processors once, so new rules apply from the next start.
 */
package com.renvolin.javaagent;

import com.renvolin.common.RuleProperty;
import com.renvolin.util.Log;
import com.renvolin.util.PropertyFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;

class RuleManager {

	private final static String LOG_TAG = "RuleManager";

	private static RuleManager _ruleManager;

	static synchronized RuleManager getInstance() {
		if (_ruleManager == null) {
			String name = PropertyFile.getString(LOG_TAG + ".RuleFile", "rules.properties");
			File ruleFile = new File(name);
			String config = PropertyFile.getConfig();
			if (!ruleFile.isAbsolute() && (config != null)) {
				ruleFile = new File(new File(config).getAbsoluteFile().getParentFile(), name);
			}
			_ruleManager = new RuleManager(ruleFile);
		}
		return _ruleManager;
	}

	private final File _ruleFile;
	/**
	 * RuleProperty objects in file order within a key, keys sorted.
	 */
	private List _ruleList = new ArrayList();
	/**
	 * Modification time of the rules file when last read; 0 when there is none.
	 */
	private long _lastUpdateMillis;

	RuleManager(File ruleFile) {
		_ruleFile = ruleFile;
		load();
	}

	/**
	 * A missing or unreadable file leaves no rules, so nothing is instrumented.
	 */
	private void load() {
		List ruleList = new ArrayList();
		_lastUpdateMillis = _ruleFile.lastModified();
		Properties props = new Properties();
		try {
			Reader in = new InputStreamReader(new FileInputStream(_ruleFile), "UTF-8");
			try {
				props.load(in);
			}
			finally {
				in.close();
			}
		}
		catch (IOException ioe) {
			Log.err.msg(LOG_TAG, "no rules: cannot read ", _ruleFile.getPath(), " ", ioe);
		}

		Iterator it = new TreeSet(props.keySet()).iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			int kindIdx = key.lastIndexOf('.');
			int actionIdx = key.lastIndexOf('.', kindIdx - 1);
			if (actionIdx <= 0) {
				Log.err.msg(LOG_TAG, "ignoring key, not <instrumenter>.<action>.<include|exclude>: ", key);
				continue;
			}
			String instrumenter = key.substring(0, actionIdx);
			String action = key.substring(actionIdx + 1, kindIdx);
			String kind = key.substring(kindIdx + 1);
			StringTokenizer st = new StringTokenizer(props.getProperty(key));
			while (st.hasMoreTokens()) {
				ruleList.add(new RuleProperty(instrumenter, action, kind, st.nextToken()));
			}
		}
		_ruleList = ruleList;
		Log.info.msg(LOG_TAG, "rules: ", ruleList.size(), " from ", _ruleFile.getPath());
	}

	synchronized List getRuleList() {
		return new ArrayList(_ruleList);
	}

	synchronized List getRuleList(String instrumenter, String action, String kind) {
		List ruleList = new ArrayList();
		for (int k = 0; k < _ruleList.size(); k++) {
			RuleProperty ruleProp = (RuleProperty)_ruleList.get(k);
			if (ruleProp.getInstrumenter().equals(instrumenter) && ruleProp.getAction().equals(action)
					&& ruleProp.getKind().equals(kind)) {
				ruleList.add(ruleProp);
			}
		}
		return ruleList;
	}

	/**
	 * Replaces the whole file: the header as comment lines, then one key per line with its rules
	 * on continuation lines. Returns the file's new modification time.
	 */
	synchronized long setRules(List ruleList, String header) throws IOException {
		Map keyToRules = new LinkedHashMap();
		for (int k = 0; k < ruleList.size(); k++) {
			RuleProperty ruleProp = (RuleProperty)ruleList.get(k);
			String key = ruleProp.getInstrumenter() + "." + ruleProp.getAction() + "." + ruleProp.getKind();
			StringBuffer rules = (StringBuffer)keyToRules.get(key);
			if (rules == null) {
				keyToRules.put(key, new StringBuffer(ruleProp.getRule()));
			}
			else {
				rules.append(" \\\n\t").append(ruleProp.getRule());
			}
		}

		Writer out = new OutputStreamWriter(new FileOutputStream(_ruleFile), "UTF-8");
		try {
			if (header != null) {
				String[] lines = header.split("\r\n|\r|\n");
				for (int k = 0; k < lines.length; k++) {
					out.write("# " + lines[k] + "\n");
				}
			}
			Iterator it = keyToRules.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				out.write(entry.getKey() + " = " + entry.getValue() + "\n");
			}
		}
		finally {
			out.close();
		}
		Log.info.msg(LOG_TAG, "setRules: ", ruleList.size(), " rules written to ", _ruleFile.getPath());
		load();
		return _lastUpdateMillis;
	}

	synchronized long lastRuleUpdateMillis() {
		return _lastUpdateMillis;
	}
}
