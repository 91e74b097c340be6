/*
 * Decides which classes an agent action applies to, using include and exclude rule strings of the
 * forms prefix, `*suffix`, `+supertype`, and `caller@callee`, where a rule may end in a `#method`
 * list. `addIncludes` and `addExcludes` sort each rule into insertion-ordered maps. They reset the
 * cached lookup arrays, which `checkArrays` rebuilds on the next query. Queries return the
 * original rule text, which is then looked up in `_ruleMatchMap` to get a shared `RuleMatch`. Any
 * exclude match cancels an include match. Caller rules record which called classes matched so a
 * later call for the same class can reuse them.
 */
package com.renvolin.javaagent;

import com.renvolin.util.Debug;
import com.renvolin.util.Log;
import com.renvolin.util.PropertyFile;
import com.renvolin.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

class ActionRule {

    /**
     * Read once when the class loads; when true, every matching step writes a debug line.
     */
    public static boolean _trace = PropertyFile.getBoolean("ActionRule.Trace", false);
    private static final String LOG_TAG = "ActionRule";
    private static final String[] DUMMY_STRING_ARRAY = new String[0];
    private static final Pattern[] DUMMY_PATTERN_ARRAY = new Pattern[0];
    /**
     * Builds the one-character string "@" that joins caller and callee in trace output.
     */
    private static final String CALLER_SEP_STRING = new StringBuffer().append('@').toString();
    /**
     * Indexed by the `Pattern` `TYPE_*` constants (1 to 4), so slot 0 is never used by a built
     * pattern.
     */
    private static final String[] TYPES = { "none", "DIRECT", "PREFIX", "SUFFIX", "DERIVED" };

    private final String _name;
    private final int _action;

    // Categorize the rule(s) by type and use.  See getXXXMatch().

    private final LinkedHashMap _includePfxRules = new LinkedHashMap();
    /**
     * Prefix, suffix and derived maps go from the text actually compared (wildcard or '+'
     * stripped) to the full rule string. Insertion order matters because scans stop at the first
     * hit.
     */
    private final LinkedHashMap _includeSfxRules = new LinkedHashMap();
    private final LinkedHashMap _excludePfxRules = new LinkedHashMap();
    private final LinkedHashMap _excludeSfxRules = new LinkedHashMap();
    private final LinkedHashMap _includeDerivedRules = new LinkedHashMap();
    private final LinkedHashMap _excludeDerivedRules = new LinkedHashMap();
    /**
     * Keyed by `Pattern` instances, which keep `Object` identity equality, so lookups only succeed
     * with the same objects that `checkArrays` copied into `_includeCallers`.
     */
    private final LinkedHashMap _includeCallerRules = new LinkedHashMap();
    private final LinkedHashMap _excludeCallerRules = new LinkedHashMap();

    /**
     * Full rule string (method list removed) to its `RuleMatch`. A duplicate rule is logged and
     * then replaced by a fresh entry.
     */
    private final HashMap _ruleMatchMap = new HashMap();

    /**
     * Fixed `RuleMatch` objects not stored in `_ruleMatchMap`; callers get them only through their
     * getters.
     */
    private final RuleMatch _defaultRule;
    private final RuleMatch _exceptionRule;

    // Arrays built from the rule maps by checkArrays().
    private String[] _includePrefixes;
    private String[] _includeSuffixes;
    private String[] _excludePrefixes;
    private String[] _excludeSuffixes;
    private String[] _includeDerived;
    private String[] _excludeDerived;
    /**
     * Null after any add call. Order follows map insertion, so the first rule added wins when
     * several match.
     */
    private Pattern[] _includeCallers;
    private Pattern[] _excludeCallers;

    // Last class checked by getCallerRuleMatch and the callee classes found for it.
    private String _lastClass;
    /**
     * Also serves as the lock for `getCallerRuleMatch`, keeping clear, refill and `_lastClass`
     * update together.
     */
    private HashSet _calleeClasses = new HashSet();
    /**
     * Never filled; used only as a monitor so that one `ActionRule`'s `Pattern`s query the class
     * directory one at a time.
     */
    private HashSet _classDirLock = new HashSet();

    /**
     * Counts '+' rules plus caller rules with a derived side, across both includes and excludes.
     */
    private int _derivedRuleCount;

    /**
     * Rule string to its method list; a leading "!" entry turns the list into an exclusion.
     */
    private HashMap _methodMap = new HashMap();

    ActionRule(String name, int action) {
        _name = name;
        _action = action;
        _defaultRule = new RuleMatch("default rule", this);
        _exceptionRule = new RuleMatch("exception", this);
    }

    String getName() {
        return _name;
    }

    int getAction() {
        return _action;
    }

    int getDerivedRuleCount() {
        return _derivedRuleCount;
    }

    /**
     * Example: "com.x.Foo#get*,set" stores methods under "com.x.Foo" and categorizes "com.x.Foo".
     * A '#' at index 0 is not treated as a separator, so that rule is kept whole.
     */
    void addIncludes(Collection patterns) {

        Iterator it = patterns.iterator();

        while (it.hasNext()) {
            String ruleStr = (String)it.next();
            int idx = ruleStr.indexOf('#');
            String patternStr = null;
            List methodList = null;
            if (idx > 0) {
                patternStr = ruleStr.substring(0, idx);
                String methodStr = ruleStr.substring(idx+1);
                methodList = ruleToMethodList(patternStr, methodStr);
                _methodMap.put(patternStr, methodList);
            }
            else {
                patternStr = ruleStr;
            }
            categorizePattern(
                patternStr,
                _includeDerivedRules, _includePfxRules, _includeSfxRules, _includeCallerRules,
                "include");
            if (_ruleMatchMap.containsKey(patternStr)) {
                Log.err.msg(LOG_TAG, _name, ": duplicate rule: ", patternStr);
            }
            _ruleMatchMap.put(patternStr, new RuleMatch(patternStr, this));
        }

        // Clearing the include arrays forces `checkArrays` to rebuild every array before the next
        // query sees the new rules.
        _includePrefixes = null;
        _includeSuffixes = null;
        _includeDerived = null;
        _includeCallers = null;
    }

    /**
     * Example: "!run,stop" yields ["!", "run", "stop"]. The logged count is 2 because the marker
     * is not a method.
     */
    private List ruleToMethodList(String patternStr, String methodStr) {
        boolean exclude = false;
        List methodList = new ArrayList();
        if (methodStr.startsWith("!")) {
            methodList.add("!");
            methodStr = methodStr.substring(1);
            exclude = true;
        }
        // `Util.stringToList` receives the text after any "!" with a comma separator and the list
        // to fill.
        Util.stringToList(methodStr, ",", methodList);
        int size = methodList.size();
        if (exclude) {
            size--;
        }
        Debug.info.msg(LOG_TAG, "ruleToMethodList: ", patternStr, " methods ", (exclude? "excluded: " : "included: "), size);
        return methodList;
    }

    /**
     * Exclude rules take no method list. A "#..." tail is warned about and cut off, so only the
     * class part is stored.
     */
    void addExcludes(Collection patterns) {
        Iterator it = patterns.iterator();
        while (it.hasNext()) {
            String patternStr = (String)it.next();
            int idx = patternStr.indexOf('#');
            if (idx > 0) {
                Log.warn.msg(LOG_TAG, "addExcludes: method names illegal in exclude rule: ", patternStr);
                patternStr = patternStr.substring(0, idx);
            }
            categorizePattern(
                patternStr,
                _excludeDerivedRules, _excludePfxRules, _excludeSfxRules, _excludeCallerRules,
                "exclude");
            if (_ruleMatchMap.containsKey(patternStr)) {
                Log.err.msg(LOG_TAG, _name, ": duplicate rule: ", patternStr);
            }
            _ruleMatchMap.put(patternStr, new RuleMatch(patternStr, this));
        }
        // Same reset as in `addIncludes`; the include arrays are rebuilt too because `checkArrays`
        // redoes all eight together.
        _excludePrefixes = null;
        _excludeSuffixes = null;
        _excludeDerived = null;
        _excludeCallers = null;
    }

    /**
     * Uses only prefix and suffix rules since no `ClassDirectory` is given, so '+' and caller
     * rules never match here. Returns null when nothing matches or an exclude applies.
     */
    RuleMatch getSkipRuleMatch(String target) {
        String propFileRule = getCalleeRuleMatch(target);
        RuleMatch ruleMatch = null;
        if (propFileRule != null) {
            ruleMatch = (RuleMatch)_ruleMatchMap.get(propFileRule);
            if (ruleMatch == null) {
                Log.err.msg(LOG_TAG, _name, ": no map entry for: " + propFileRule);
            }
        }
        return ruleMatch;
    }

    /**
     * Tries direct callee rules first (derived, then prefix/suffix, with excludes) and falls back
     * to caller rules only when those yield nothing. A non-null rule string missing from
     * `_ruleMatchMap` is logged and gives null.
     */
    RuleMatch getRuleMatch(String target, ClassDirectory classDir) {
        String propFileRule = getCalleeRuleMatch(target, classDir);
        if (propFileRule == null) {
            propFileRule = getCallerRuleMatch(target, classDir);
        }
        RuleMatch ruleMatch = null;
        if (propFileRule != null) {
            ruleMatch = (RuleMatch)_ruleMatchMap.get(propFileRule);
            if (ruleMatch == null) {
                Log.err.msg(LOG_TAG, _name, ": no map entry for: " + propFileRule);
            }
        }
        return ruleMatch;
    }

    RuleMatch getDefaultRule() {
        return _defaultRule;
    }

    RuleMatch getExceptionRule() {
        return _exceptionRule;
    }

    /**
     * Returns true when the rule has no method list. Otherwise it is an XOR of "some entry
     * matches" and "list is negated". Example: ["!", "get*"] with "getX" gives true != true =
     * false, and with "run" gives false != true = true.
     */
    boolean isMethodMatch(String ruleStr, String methodName) {
        List methodList = (List)_methodMap.get(ruleStr);
        if (methodList == null) {
            return true;
        }
        boolean isExclude = methodList.contains("!");
        boolean containsMethod = false;
        int size = methodList.size();
        for (int k = 0; k < size; k++) {
            String pattern = (String)methodList.get(k);
            // The "!" marker itself is compared too but only matches a method literally named "!".
            if (isWildcardMatch(pattern, methodName)) {
                containsMethod = true;
                break;
            }
        }
        return (containsMethod != isExclude);
    }

    /**
     * An include must match first; an exclude match then vetoes it. The include's rule string is
     * returned, not the matched prefix or suffix.
     */
    String getCalleeRuleMatch(String target) {
        checkArrays();
        String incStr = getIncludeMatch(target);
        if (incStr == null) {
            return null;
        }
        String excStr = getExcludeMatch(target);
        if (_trace) { Debug.info.msg(LOG_TAG, _name, ": ", target, " matches include ", incStr); }
        if (excStr != null) {
            return null;
        }
        return incStr;
    }

    /**
     * Prefix rules are checked before suffix rules, so a class matching both reports the prefix
     * rule.
     */
    private String getIncludeMatch(String target) {
        String incStr = getPrefixMatch(target, _includePrefixes, _includePfxRules);
        if (incStr == null) {
            incStr = getSuffixMatch(target, _includeSuffixes, _includeSfxRules);
        }
        return incStr;
    }

    private String getExcludeMatch(String target) {
        String excStr = getPrefixMatch(target, _excludePrefixes, _excludePfxRules);
        if (excStr == null) {
            excStr = getSuffixMatch(target, _excludeSuffixes, _excludeSfxRules);
        }
        if (excStr != null && _trace) { Debug.info.msg(LOG_TAG, _name, ": ", target, " matches exclude ", excStr); }
        return excStr;
    }

    /**
     * Derived rules take priority over prefix/suffix on both sides. Any exclude hit, of either
     * kind, returns null even when the include was derived.
     */
    String getCalleeRuleMatch(String target, ClassDirectory classDir) {
        checkArrays();
        String incStr = getDerivedMatch(target, classDir, _includeDerived, _includeDerivedRules);
        if (incStr == null) {
            incStr = getIncludeMatch(target);
        }
        if (incStr == null) {
            return null;
        }
        String excStr = getDerivedMatch(target, classDir, _excludeDerived, _excludeDerivedRules);
        if (excStr == null) {
            excStr = getExcludeMatch(target);
        }
        if (excStr != null) {
            if (_trace) { Debug.info.msg(LOG_TAG, _name, ": ", target, " matches exclude ", excStr); }
            return null;
        }
        if (_trace) { Debug.info.msg(LOG_TAG, _name, ": ", target, " matches include ", incStr); }
        return incStr;
    }

    /**
     * Only include caller rules are consulted. The result is the rule of the first `Pattern` that
     * added a callee, or null when none did (the map lookup with a null key returns null).
     */
    private String getCallerRuleMatch(String target, ClassDirectory classDir) {
        checkArrays();
        // Clearing, refilling and setting `_lastClass` under one lock keeps the cached set
        // consistent with the class name `getCalleeMatches` compares against.
        synchronized (_calleeClasses) {
            _calleeClasses.clear();
            Pattern pattern = getCalleeNames(target, classDir, _calleeClasses);
            _lastClass = target;
            return (String)_includeCallerRules.get(pattern);
        }
    }

    /**
     * Relies on `_includeCallers` having been built by `checkArrays`; this entry point does not
     * call it.
     */
    HashSet getCallerMatchCalleeName(String target, ClassDirectory classDir) {
        HashSet calleeNames = new HashSet();
        getCalleeNames(target, classDir, calleeNames);
        return calleeNames;
    }

    // Return a Set of callee class names which are referenced by the className class
    // and which match a caller rule.
    Set getCalleeMatches(String className, ClassDirectory classDir) {
        // Reuses the set from the last `getCallerRuleMatch` when the class is the same; otherwise
        // recomputes. Either way the caller gets a new set it may modify. Like
        // `getCallerMatchCalleeName`, it needs `checkArrays` to have run. The lock is the one
        // `getCallerRuleMatch` fills the set under, so the name and the set are read together.
        Set calleeNameSet = new HashSet();
        synchronized (_calleeClasses) {
            if (className.equals(_lastClass)) {
                calleeNameSet.addAll(_calleeClasses);
            } else {
                getCalleeNames(className, classDir, calleeNameSet);
            }
        }
        return calleeNameSet;
    }

    /**
     * Every include caller pattern adds its matches to the set, but the returned pattern is the
     * first one whose call grew the set. Example: if A adds {X} and B only finds X again, a third
     * pattern C adding {Y} is not returned either, since A already came first.
     */
    private Pattern getCalleeNames(String className, ClassDirectory classDir, Set calleeNameSet) {
        Pattern matchPattern = null;
        for (int k = 0; k < _includeCallers.length; k++) {
            Pattern pattern = _includeCallers[k];
            int oldSize = calleeNameSet.size();
            pattern.addCalleeMatches(className, classDir, calleeNameSet);
            if (calleeNameSet.size() > oldSize && matchPattern == null) {
                matchPattern = pattern;
            }
        }
        return matchPattern;
    }

    /**
     * Examples: "a.B*" gives prefix key "a.B", "*Impl" gives suffix key "Impl", "+a.I" gives
     * derived key "a.I", and "a.*@+b.I" becomes a caller `Pattern`. A name without '*' is still
     * stored as a prefix, so "a.B" also matches "a.BC".
     */
    private void categorizePattern(
            String patternStr, LinkedHashMap derived, LinkedHashMap prefixes, LinkedHashMap suffixes, LinkedHashMap callers,
            String tag) {
        int idx = patternStr.indexOf('@');
        if (idx >= 0) {
            String caller = patternStr.substring(0, idx);
            String callee = patternStr.substring(idx+1);
            // A malformed caller rule is warned about and left out; a Pattern cannot be built
            // from an empty side.
            if (caller.length() == 0 || callee.length() == 0) {
                Log.warn.msg(LOG_TAG, "categorizePattern: format error: \"", patternStr, "\"");
                return;
            }
            if (_trace) { Debug.info.msg(LOG_TAG, "categorizePattern:", _name, ": ", tag, " ", caller, CALLER_SEP_STRING, callee); }
            Pattern pattern = new Pattern(caller, callee);
            callers.put(pattern, patternStr);
            if (pattern.isDerived()) {
                _derivedRuleCount++;
            }
        }
        else if (patternStr.charAt(0) == '+') {
            if (_trace) { Debug.info.msg(LOG_TAG, "categorizePattern:", _name, ": ", tag, " ", patternStr); }
            derived.put(patternStr.substring(1), patternStr);
            _derivedRuleCount++;
        }
        else if (patternStr.charAt(0) == '*') {
            if (_trace) { Debug.info.msg(LOG_TAG, "categorizePattern: ", _name, " ", tag, " suffix ", patternStr); }
            suffixes.put(patternStr.substring(1), patternStr);
        }
        else {
            if (_trace) { Debug.info.msg(LOG_TAG, "categorizePattern: ", _name, " ", tag, " prefix ", patternStr); }
            int last = patternStr.length()-1;
            if (patternStr.charAt(last) == '*') {
                prefixes.put(patternStr.substring(0, last), patternStr);
            }
            else {
                prefixes.put(patternStr, patternStr);
            }
        }
    }

    /**
     * Returns the rule string of the first supertype, in insertion order, that `className`
     * descends from. If the map has no entry for the key, it falls back to the key itself after
     * logging.
     */
    String getDerivedMatch(String className, ClassDirectory classDir, String[] derived, LinkedHashMap derivedRules) {
        String matchStr = null;
        for (int k = 0; k < derived.length; k++) {
            if (isDerivedFrom(className, classDir, derived[k])) {
                if (_trace) { Debug.info.msg(LOG_TAG, "match: ", className, " derived from ", derived[k]); }
                matchStr = derived[k];
                break;
            }
        }
        String rule = null;
        if (matchStr != null) {
            rule = (String)derivedRules.get(matchStr);
            if (rule == null) {
                Debug.err.msg(LOG_TAG, "getDerivedMatch: no rule for: ", matchStr);
                rule = matchStr;
            }
        }
        return rule;
    }

    /**
     * Linear scan in insertion order; the first prefix that `className` starts with decides the
     * rule.
     */
    String getPrefixMatch(String className, String[] prefixes, LinkedHashMap prefixRules) {
        String matchStr = null;
        for (int k = 0; k < prefixes.length; k++) {
            if (isPrefixMatch(className, prefixes[k], false)) {
                if (_trace) { Debug.info.msg(LOG_TAG, "match: ", className, " has prefix ", prefixes[k]); }
                matchStr = prefixes[k];
                break;
            }
        }
        String rule = null;
        if (matchStr != null) {
            rule = (String)prefixRules.get(matchStr);
            if (rule == null) {
                Debug.err.msg(LOG_TAG, "getPrefixMatch: no rule for: ", matchStr);
                rule = matchStr;
            }
        }
        return rule;
    }

    /**
     * Mirror of `getPrefixMatch` using `endsWith`; for "*Impl" the stored key is "Impl".
     */
    String getSuffixMatch(String className, String[] suffixes, LinkedHashMap suffixRules) {
        String matchStr = null;
        for (int k = 0; k < suffixes.length; k++) {
            if (isSuffixMatch(className, suffixes[k], false)) {
                if (_trace) { Debug.info.msg(LOG_TAG, "match: ", className, " has suffix ", suffixes[k]); }
                matchStr = suffixes[k];
                break;
            }
        }
        String rule = null;
        if (matchStr != null) {
            rule = (String)suffixRules.get(matchStr);
            if (rule == null) {
                Debug.err.msg(LOG_TAG, "getSuffixMatch: no rule for: ", matchStr);
                rule = matchStr;
            }
        }
        return rule;
    }

    /**
     * Checks include prefixes only and does not call `checkArrays`, so it needs the arrays to have
     * been built already.
     */
    boolean isPrefixMatch(String className) {
        return getPrefixMatch(className, _includePrefixes, _includePfxRules) != null;
    }

    /**
     * The quiet flag lets `Pattern.isMatch` skip this trace line, because its own match trace is
     * more specific.
     */
    private boolean isPrefixMatch(String className, String prefixString, boolean quiet) {
        if (className.startsWith(prefixString)) {
            if (_trace && !quiet) { Debug.info.msg(LOG_TAG, _name, ": ", className, " prefix-matches ", prefixString); }
            return true;
        }
        return false;
    }

    private boolean isSuffixMatch(String className, String suffixString, boolean quiet) {
        if (className.endsWith(suffixString)) {
            if (_trace && !quiet) { Debug.info.msg(LOG_TAG, _name, ": ", className, " suffix-matches ", suffixString); }
            return true;
        }
        return false;
    }

    // This is for method matching.  A Pattern is not used here (rather, it is used where
    // class matching is performed); this is a string-based wildcard matcher.
    private boolean isWildcardMatch(String pattern, String target) {
        // A trailing '*' is checked first, so "*get*" is read as the prefix "*get". A lone "*"
        // reduces to the empty prefix and matches any method.
        if (pattern.endsWith("*")) {
            pattern = pattern.substring(0, pattern.length()-1);
            return target.startsWith(pattern);
        }
        if (pattern.startsWith("*")) {
            pattern = pattern.substring(1);
            return target.endsWith(pattern);
        }
        return target.equals(pattern);
    }

    /**
     * Any exception from the directory lookup is logged and treated as "not derived", so an
     * unknown class never matches a '+' rule.
     */
    private boolean isDerivedFrom(String className, ClassDirectory classDir, String superClassName) {
        try {
            if (classDir.isInstanceOf(className, superClassName)) {
                if (_trace) { Debug.info.msg(LOG_TAG, _name, ": ", className, " isInstanceOf ", superClassName); }
                return true;
            }
        }
        catch (Exception ex) {
            Log.warn.msg(LOG_TAG, "match: exception checking ", className, " against ", superClassName);
        }
        return false;
    }

    /**
     * Testing only the two prefix arrays is enough because each add method nulls its prefix array
     * together with its other arrays. Passing a zero-length array to `toArray` gets a correctly
     * typed array of the right size.
     */
    void checkArrays() {
        if (_includePrefixes == null || _excludePrefixes == null) {
            _includePrefixes = (String[])_includePfxRules.keySet().toArray(DUMMY_STRING_ARRAY);
            _includeSuffixes = (String[])_includeSfxRules.keySet().toArray(DUMMY_STRING_ARRAY);
            _includeDerived = (String[])_includeDerivedRules.keySet().toArray(DUMMY_STRING_ARRAY);
            _includeCallers = (Pattern[])_includeCallerRules.keySet().toArray(DUMMY_PATTERN_ARRAY);
            _excludePrefixes = (String[])_excludePfxRules.keySet().toArray(DUMMY_STRING_ARRAY);
            _excludeSuffixes = (String[])_excludeSfxRules.keySet().toArray(DUMMY_STRING_ARRAY);
            _excludeDerived = (String[])_excludeDerivedRules.keySet().toArray(DUMMY_STRING_ARRAY);
            _excludeCallers = (Pattern[])_excludeCallerRules.keySet().toArray(DUMMY_PATTERN_ARRAY);
        }
    }

    /**
     * One side of a `caller@callee` rule each. An inner class, so it shares `_trace`, `_name`,
     * `_classDirLock` and the outer match helpers.
     */
    private class Pattern {

        static final int TYPE_DIRECT = 1;
        static final int TYPE_PREFIX = 2;
        static final int TYPE_SUFFIX = 3;
        static final int TYPE_DERIVED = 4;

        String _caller;
        String _callee;
        int _callerType;
        int _calleeType;

        /**
         * For each side, a leading '*' is checked before a trailing '*', and a trailing '*' before
         * a leading '+'. Example: "+a.I" is derived with name "a.I", while "*Impl" is a suffix
         * with name "Impl".
         */
        Pattern(String caller, String callee) {
            int last = caller.length()-1;
            if (caller.charAt(0) == '*') {
                _caller = caller.substring(1);
                _callerType = TYPE_SUFFIX;
            }
            else if (caller.charAt(last) == '*') {
                _caller = caller.substring(0, last);
                _callerType = TYPE_PREFIX;
            }
            else if (caller.charAt(0) == '+') {
                _caller = caller.substring(1);
                _callerType = TYPE_DERIVED;
            }
            else {
                _caller = caller;
                _callerType = TYPE_DIRECT;
            }
            last = callee.length()-1;
            if (callee.charAt(0) == '*') {
                _callee = callee.substring(1);
                _calleeType = TYPE_SUFFIX;
            }
            else if (callee.charAt(last) == '*') {
                _callee = callee.substring(0, last);
                _calleeType = TYPE_PREFIX;
            }
            else if (callee.charAt(0) == '+') {
                _callee = callee.substring(1);
                _calleeType = TYPE_DERIVED;
            }
            else {
                _callee = callee;
                _calleeType = TYPE_DIRECT;
            }
            if (_trace) { Debug.info.msg(LOG_TAG, "Pattern: ", _caller, " ", TYPES[_callerType], " ", callee, " ", TYPES[_calleeType]); }
        }

        /**
         * Only when `className` itself matches the caller side are its called classes examined;
         * each one that matches the callee side is added to `calleeClassSet`.
         */
        void addCalleeMatches(String className, ClassDirectory classDir, Set calleeClassSet) {
            if (isMatch(className, classDir, _caller, _callerType)) {
                synchronized (_classDirLock) {
                    Collection calledClasses;
                    if (_calleeType == TYPE_DERIVED) {
                        // Derived callee rules match against the called interfaces.
                        calledClasses = classDir.getCalledInterfaces(className);
                    }
                    else {
                        calledClasses = classDir.getCalledClasses(className);
                    }
                    Iterator it = calledClasses.iterator();
                    while (it.hasNext()) {
                        String callee = (String)it.next();
                        // Callees missing from the registered hierarchy cannot be checked for
                        // ancestry, so they are warned about and skipped rather than treated as
                        // non-matching silently.
                        if (_calleeType == TYPE_DERIVED && !classDir.isHierarchyRegistered(callee)) {
                            Log.warn.msg(LOG_TAG, _name, ": ", className, " unable to find callee class ", callee, " in hierarchy");
                            continue;
                        }
                        if (isMatch(callee, classDir, _callee, _calleeType)) {
                            if (_trace) { Debug.info.msg(LOG_TAG, _name, ": ", className, ":", callee, " matches ", _caller, ":", _callee); }
                            calleeClassSet.add(callee);
                        }
                    }
                }
            }
        }

        /**
         * DIRECT is tested with `startsWith` just like PREFIX, so a direct name also accepts
         * longer names. DERIVED never matches when `classDir` is null.
         */
        private boolean isMatch(String className, ClassDirectory classDir, String patternString, int type) {
            boolean rc = false;
            switch (type) {
                case TYPE_DIRECT:
                case TYPE_PREFIX:
                    rc = isPrefixMatch(className, patternString, true);
                    break;
                case TYPE_SUFFIX:
                    rc = isSuffixMatch(className, patternString, true);
                    break;
                case TYPE_DERIVED:
                    if (classDir != null) {
                        rc = isDerivedFrom(className, classDir, patternString);
                    }
                    break;
            }
            return rc;
        }

        /**
         * Used by `categorizePattern` to count caller rules that need hierarchy information.
         */
        public boolean isDerived() {
            return _callerType == TYPE_DERIVED || _calleeType == TYPE_DERIVED;
        }

        /**
         * Rebuilds the rule text from the stripped names. Example: SUFFIX "Impl" and PREFIX "a."
         * give "*Impl@a.*".
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            if (_callerType == TYPE_DERIVED) {
                sb.append('+');
            }
            else if (_callerType == TYPE_SUFFIX) {
                sb.append('*');
            }
            sb.append(_caller);
            if (_callerType == TYPE_PREFIX) {
                sb.append('*');
            }
            sb.append('@');
            if (_calleeType == TYPE_DERIVED) {
                sb.append('+');
            }
            else if (_calleeType == TYPE_SUFFIX) {
                sb.append('*');
            }
            sb.append(_callee);
            if (_calleeType == TYPE_PREFIX) {
                sb.append('*');
            }
            return sb.toString();
        }
    }

    /**
     * Ties the rule text that matched to the `ActionRule` it came from, so a match carries both
     * its rule and its action.
     */
    static class RuleMatch {

        final String propFileRule;
        final ActionRule actionRule;

        RuleMatch(String propFileRule, ActionRule actionRule) {
            this.propFileRule = propFileRule;
            this.actionRule = actionRule;
        }
    }
}
