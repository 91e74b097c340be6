/*
 * Models the hierarchy of registered classes and the probe points attached to them, so that
 * callers can ask for ancestors, descendants, instance-of relations, wildcard matches and
 * per-class probe points. A class enters through registerClassHierarchy or registerClass, which
 * fill _superMap (child to parent), _parentMap (parent to subclasses), _intfMap (interface to
 * implementors) and _implementedInterfaceMap. Membership in _superMap is the single test for
 * "registered". Probe points are meant to be registered after their classes; otherwise an error is
 * logged, but the point is still stored. Hierarchy queries walk these maps breadth-first over a
 * growing list.
 */
package com.renvolin.javaagent;

import com.renvolin.common.ProbePoint;
import com.renvolin.util.CallGraphHelper;
import com.renvolin.util.Debug;
import com.renvolin.util.Log;
import com.renvolin.util.PropertyFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.bcel.classfile.JavaClass;

/**
 * Knows about Java classes and their subclasses and interfaces. Also keeps
 * track of classes that have probe points.
 */
public class ClassDirectory {
    private static final String LOG_TAG = "ClassDirectory";
    

    /** Show class hierarchy construction */
    public static boolean _trace = PropertyFile.getBoolean(
            "ClassDirectory.Trace", false);
    /**
     * Zero-length array passed to toArray only to fix the result type as String[]; the collection
     * allocates a right-sized array itself.
     */
    private static final String[] DUMMY_STRING_ARRAY = new String[0];

    /**
     * Used by registerClassHierarchy to collect the classes and interfaces that a newly registered
     * class calls.
     */
    private CallGraphHelper _callGraphHelper = CallGraphHelper.getInstance();
    
    /** All our interfaces, name => Set of classes impl. that interface. */
    private final Map _intfMap = new HashMap();

    /** Class hierarchy, parent class to set of subclasses */
    private final Map _parentMap = new HashMap();

    /** Class to ProbePoint set */
    private final Map _ppCalleeMap = new HashMap();
    
    /**
     * Caller class name to the set of probe points whose caller is that class; filled by
     * addCallerProbePoint and read by getCallerProbePoints.
     */
    private final Map _ppCallerMap = new HashMap();
    
    /** Map of class to its parent class */
    private final Map _superMap = new HashMap();

    /** Map of class to interfaces it implements */
    private final Map _implementedInterfaceMap = new HashMap();

    /** Map of classes called by each (analyzed) class */
    private final Map _calledClassesMap = new HashMap();

    /** Map of interfaces called by each (analyzed) class */
    private final Map _calledInterfacesMap = new HashMap();

    /** Sorted set of the names of all loaded classes. */
    private final SortedSet _loadedClassSet = new TreeSet();
    
    /**
     * Counts classes that have a caller or a callee probe-point set; a class that is both is
     * counted once, because the TreeSet ignores duplicates.
     */
    int getInstrumentedClassCount() {
        return _instrumentedClassSet.size();
    }

    /**
     * Returns a copy in the TreeSet's alphabetical order, so callers can iterate while
     * registration continues.
     */
    synchronized List getInstrumentedClassList() {
        return new ArrayList(_instrumentedClassSet);
    }

    int getLoadedClassCount() {
        return _loadedClassSet.size();
    }

    /**
     * Copy of the loaded names in sorted order; the result is independent of later
     * recordLoadedClass calls.
     */
    synchronized List getLoadedClassList() {
       return new ArrayList(_loadedClassSet);
    }

    /**
	 * Record a loaded class.
	 */
    synchronized void recordLoadedClass(String className) {
        if (_trace) {
            Debug.info.msg(LOG_TAG, 
                    "recordLoadedClass: adding ", className);
        }
        // Set.add returns false for a name already present, so a repeated load leaves the set
        // unchanged and is reported only when tracing.
        if (!_loadedClassSet.add(className) && _trace) {
            Debug.warn.msg(LOG_TAG, 
                    "recordLoadedClass: ", className, " already loaded");
        }
    }

    /**
     * Filled only by updateInstrumented, which runs when a caller or callee probe-point set is
     * first created for a class.
     */
    private final SortedSet _instrumentedClassSet = new TreeSet();

    private void updateInstrumented(String className) {
        _instrumentedClassSet.add(className);
    }

    /**
	 * Register a ProbePoint with this <code>ClassDirectory</code>. The
	 * ProbePoint is added to the set of probe points for its declaring
	 * (callee) class and, if it has one, its calling (caller) class. Note
	 * that the classes should have been previously registered with this
	 * directory, typically by a call to
	 * <code>registerClassHierarchy(String,JavaClass)</code>.
	 * 
	 * @param pp
	 *            the probe point to be registered.
	 */
    public synchronized void registerProbePoint(ProbePoint pp) {
        String callerClassName = pp.getCallerClassName();
        // A null caller name means the point is recorded only under its declaring class.
        if( callerClassName != null )
            addCallerProbePoint( callerClassName, pp );
        addCalleeProbePoint( pp );
    }

    private void addCallerProbePoint(String callerClassName, ProbePoint pp) {
        // An unregistered class only produces an error log; the probe point is still stored below.
        if (!isHierarchyRegistered(callerClassName)) {
            Log.err.msg(LOG_TAG, 
                    "addCallerProbePoint: class not registered: ", callerClassName);
        }
        Set ppSet = (Set) _ppCallerMap.get(callerClassName);
        // The set is created lazily, and creating it is what marks the class as instrumented.
        if (ppSet == null) {
            ppSet = new HashSet();
            _ppCallerMap.put(callerClassName, ppSet);
            updateInstrumented(callerClassName);
        }
        // Duplicate detection uses ProbePoint's own equality; a duplicate is warned about and not
        // added again.
        if (ppSet.contains(pp)) {
            Debug.warn.msg(LOG_TAG, 
                            "addProbePoint: caller ppSet already contains ",
                            pp.toString());
        } else {
            if (_trace) {
                Debug.info.msg(LOG_TAG, 
                        "addCallerProbePoint: ", pp.toString());
            }
            ppSet.add(pp);
        }
    }
    
    /**
     * Same steps as addCallerProbePoint, but keyed by the point's declaring class in _ppCalleeMap.
     */
    private void addCalleeProbePoint( ProbePoint pp) {
        String className = pp.getClassName();
        if (!isHierarchyRegistered(className)) {
            Log.err.msg(LOG_TAG, 
                    "setCalleeProbePoints: class not registered: ", className);
        }
        Set ppSet = (Set) _ppCalleeMap.get(className);
        if (ppSet == null) {
            ppSet = new HashSet();
            _ppCalleeMap.put(className, ppSet);
            updateInstrumented(className);
        }
        if (ppSet.contains(pp)) {
            Debug.warn.msg(LOG_TAG, 
                            "addProbePoint: ppSet already contains ",
                            pp.toString());
        } else {
            if (_trace) {
                Debug.info.msg(LOG_TAG, "addCalleeProbePoint: ", pp.toString());
            }
            ppSet.add(pp);
        }
    }

    /**
	 * Get a List of ProbePoint objects permitted by this ClassDirectory for
	 * the specified class. Returns <code>null</code> if no ProbePoint
	 * objects are found for the class.
	 * 
	 * @param className
	 *            the name of the class to get ProbePoint objects for.
	 */
    public synchronized List getProbePoints(String className) {
        final Set ppSet = (Set) _ppCalleeMap.get(className);
        // Classes without probe points yield null rather than an empty list, so callers must check
        // for null.
        if (ppSet == null) {
            if (_trace) {
                Debug.warn.msg(LOG_TAG, 
                        "getProbePoints: no probe points for class: ", className);
            }
            return null;
        } else {
            // The returned list is a fresh copy whose order follows HashSet iteration, not
            // registration order.
            List ppList = new ArrayList(ppSet);
            if (_trace) {
                for (int k = 0; k < ppList.size(); k++) {
                    final ProbePoint pp = (ProbePoint) ppList.get(k);
                    Debug.info.msg(LOG_TAG, 
                            "getProbePoints[", k, "]: ", pp.toString());
                }
            }
            return new ArrayList(ppSet);
        }
    }

    public synchronized List getCallerProbePoints(String className) {
        // Like getProbePoints, but reads _ppCallerMap; null means the class calls no probed
        // method.
        final Set ppSet = (Set) _ppCallerMap.get(className);
        if (ppSet == null) {
            if (_trace) {
                Debug.warn.msg(LOG_TAG, 
                        "getProbePoints: no probe points for caller class: ",
                                className);
            }
            return null;
        } else {
            List ppList = new ArrayList(ppSet);
            if (_trace) {
                for (int k = 0; k < ppList.size(); k++) {
                    final ProbePoint pp = (ProbePoint) ppList.get(k);
                    Debug.info.msg(LOG_TAG, 
                            "getCallerProbePoints[", k, "]: ", pp.toString());
                }
            }
            return ppList;
        }
    }

    /**
	 * \brief Record the class and its hierarchy for future lookup.
	 *  
	 */
    void registerClassHierarchy(String className, JavaClass javaClass) {
        if (_trace) {
            // The empty-name check runs only when tracing is on; otherwise an empty name passes
            // through to registerClass.
            if (className == null || className.length() == 0) {
                throw new IllegalArgumentException("className is empty");
            }
            Debug.info.msg(LOG_TAG, 
                    "registerClassHierarchy: ", className, javaClass != null && javaClass
                                    .isInterface() ? " isInterface" : "");
        }
        // A null JavaClass is logged and ignored, and nothing is recorded for the class.
        if (javaClass == null) {
            Log.err.msg(LOG_TAG, 
                    "recordClassHierarchy: ", className, " null JavaClass");
            return;
        }
        // Call-graph data is gathered only when registerClass reports a new registration, so a
        // repeated call never overwrites a class's called-class and called-interface sets.
        if (registerClass(className, javaClass.getSuperclassName(), javaClass
                .getInterfaceNames(), javaClass.isInterface())) {
            // do this only if we really did record the className
            // (we may have been called in error, and it's been registered before)
            Collection calledClasses = new HashSet();
            // The helper adds into the supplied HashSet, which removes repeated names.
            _callGraphHelper.getCalledClasses(className, javaClass,
                    calledClasses);
            addCalledClasses(className, calledClasses);

            Collection calledInterfaces = new HashSet();
            _callGraphHelper.getCalledInterfaces(className, javaClass,
                    calledInterfaces);
            addCalledInterfaces(className, calledInterfaces);
        }
    }

    /**
	 * \brief Record the class and its hierarchy for future lookup.
	 *  
	 * @param interfaceNames
	 *            : Array of names of all implemented interfaces
	 * @param isInterface
	 *            : is this class an interface?
	 */
    boolean registerClass(String className, String superClassName,
            String[] interfaceNames, boolean isInterface) {

        if (_trace) {
            if (className == null || className.length() == 0) {
                throw new IllegalArgumentException("className is empty");
            }
            Debug.info.msg(LOG_TAG, 
                    "registerClass: ", className, isInterface ? " isInterface"
                                    : "");
        }
        // Rejecting a null superclass or a null interface array leaves the class unregistered, so
        // isHierarchyRegistered stays false for it.
        if (superClassName == null) {
            Log.err.msg(LOG_TAG, 
                    "recordClass: ", className, " null superClassName");
            return false;
        }
        if (interfaceNames == null) {
            Log.err.msg(LOG_TAG, 
                    "recordClass: ", className, " null interfaceNames");
            return false;
        }
        // java.lang.Object is never put in _superMap; the other methods treat it as the root by
        // comparing names instead.
        if (className.equals("java.lang.Object"))
            return false; // root object, no extends, no nothing
        // Returns false for a duplicate, which registerClassHierarchy relies on to skip the
        // call-graph analysis.
        if (isHierarchyRegistered(className)) {
            return false; // already registered
        }
        recordClassName(className, superClassName, interfaceNames);
        // An interface gets an _intfMap key mapped to null when nothing implements it yet, so
        // isInterface can see it. containsKey keeps any implementor set that earlier-registered
        // classes already created for this name.
        if (isInterface && !_intfMap.containsKey(className)) {
            _intfMap.put(className, null);
            if (_trace) {
                Debug.info.msg(LOG_TAG, 
                        "addClass: ", className, " isInterface", " super ",
                                        superClassName);
            }
        }
        return true;
    }

    /**
     * Registration means having a _superMap entry; the walk in addReflectedAncestors also
     * adds entries there.
     */
    synchronized boolean isHierarchyRegistered(String className) {
        return _superMap.containsKey(className);
    }

    private synchronized void recordClassName(String className,
            String parentName, String[] intfNames) {
        // java.* classes are logged whenever the info channel is on, independently of the trace
        // flag.
        if (className.startsWith("java.")) {
            Debug.info.msg(LOG_TAG, 
                    "recordClassName: ", className);
        }
        // Object is never recorded as a parent in _parentMap, so getSubclasses("java.lang.Object")
        // is always empty, although _superMap still stores Object as the parent.
        if (!parentName.equals("java.lang.Object")) {
            if (_trace) {
                Debug.info.msg(LOG_TAG, 
                        className, " extends ", parentName);
            }
            addMapEntry(_parentMap, parentName, className);
        }
        _superMap.put(className, parentName);
        if (intfNames == null)
            return;

        for (int k = 0; k < intfNames.length; k++) {
            // intern makes every class that lists the same interface share one String instance as
            // the _intfMap key.
            final String intfName = intfNames[k].intern();
            if (_trace) {
                Debug.info.msg(LOG_TAG, 
                        className, " implements ", intfName);
            }
            // Every listed interface is treated the same way, so an interface's super-interfaces
            // also record it as one of their implementors.
            addMapEntry(_intfMap, intfName, className);
        }
        _implementedInterfaceMap.put(className, intfNames);
    }

    /**
	 * Return a list of all classes and interfaces inheriting from the given
	 * class.
	 */
    public synchronized List getAllDescendents(String className) {
        if (_trace) {
            Debug.info.msg(LOG_TAG, 
                    "getAllDescendents: ", className);
        }
        final ArrayList list = new ArrayList();
        addAllDescendents(className, list);
        // The loop expands a list that grows as it runs, giving breadth-first order without the
        // root. Example: A extended by B, and B extended by C: the first call gives [B], k=0 adds
        // C, k=1 adds nothing, and the result is [B, C].
        for (int k = 0; k < list.size(); k++) {
            String subClass = (String) list.get(k);
            addAllDescendents(subClass, list);
        }
        // The result size is logged on every call, not just when tracing.
        Debug.info.msg(LOG_TAG, 
                "getAllDescendents: ", className, ": ", list.size());
        return list;
    }

    /**
     * Both maps are checked for every name, because a name may be a class with subclasses, an
     * interface with implementors, or both.
     */
    private void addAllDescendents(String className, Collection list) {
        final Collection subClasses = getSubclasses(className);
        final Collection implementors = getImplementors(className);
        addAllDescendents(className, subClasses, list, " extends ");
        addAllDescendents(className, implementors, list, " implements ");
    }

    private void addAllDescendents(String className, Collection subClasses,
            Collection list, String tag) {
        // getMapEntry already turns a missing key or a null value into an empty set; this early
        // return only skips the trace output.
        if (subClasses == null || subClasses.size() == 0)
            return;
        if (_trace) {
            Debug.info.msg(LOG_TAG, 
                    "addAllDescendents:", tag, className);
        }
        for (Iterator it = subClasses.iterator(); it.hasNext();) {
            String subClass = (String) it.next();
            // The contains check keeps each name once, even when it is reachable along several
            // paths.
            if (!list.contains(subClass)) {
                if (_trace) {
                    Debug.info.msg(LOG_TAG, 
                            "addAllDescendents: ", subClass, tag, className);
                }
                list.add(subClass);
            }
        }
    }

    public synchronized List getAllAncestors(String className) {
        // Uses registered data only, with no reflection fallback.
        return getAllAncestors(className, false);
    }
    
    /**
	 * Get a List of class names of all ancestors (classes and interfaces) of
	 * the given class.
	 */
    public synchronized List getAllAncestors(String className,
            boolean fill) {

        final List ancestorList = new ArrayList();
        // The queried name is always element 0, so the result is never empty, even for an
        // unregistered class.
        ancestorList.add(className);
        for (int idx = 0; idx < ancestorList.size(); idx++) {
            final String tryClassName = (String) ancestorList.get(idx);
            final String superClassName = (String) _superMap.get(tryClassName);
            if (superClassName == null
                    || superClassName.equals("java.lang.Object")) {
                if (_trace) {
                }
            } else {
                if (!ancestorList.contains(superClassName)) {
                    ancestorList.add(superClassName);
                }
            }
            final String[] intfNames = (String[]) _implementedInterfaceMap
                    .get(tryClassName);
            if (intfNames == null) {
                if (_trace) {
                }
            } else {
                for (int k = 0; k < intfNames.length; k++) {
                    final String intfName = intfNames[k];
                    if (!ancestorList.contains(intfName)) {
                        ancestorList.add(intfName);
                    }
                }
            }
        }
        // Reflection is used only when the registered data added nothing to the list and the class
        // is a java.* class.
        if (fill && ancestorList.size() == 1 && className.startsWith("java.")) {
            addReflectedAncestors(ancestorList);
        }
        return ancestorList;
    }

    /**
     * Resolves the list's names via Class.forName and walks their superclasses and interfaces,
     * appending new names breadth-first. Unlike getAllAncestors, this walk includes
     * java.lang.Object. It also writes into _superMap and _implementedInterfaceMap, so later
     * lookups, including isHierarchyRegistered, see these classes.
     */
    private void addReflectedAncestors(List ancestorList) {
        // resolve ancestors of classes not registered here via reflection
        Map savedClasses = new HashMap();
        for (int idx = 0; idx < ancestorList.size(); idx++) {
            final String className = (String) ancestorList.get(idx);
            // Superclass Class objects found earlier are reused from savedClasses; interface names
            // still go through Class.forName.
            Class cl = (Class)savedClasses.get(className);
            if( cl == null ) {
                try {
                    // The one-argument Class.forName initializes the class if needed, so static
                    // initializers may run here.
                    cl = Class.forName(className);
                } catch(ClassNotFoundException cnfe ) {
                    // A name that cannot be loaded is logged and skipped; its ancestors are simply
                    // not added.
                    Log.recordException(cnfe, className);
                }
            }
            if( cl == null )
                continue;
            final Class superClass = cl.getSuperclass();
            if( superClass != null ) {
                String superClassName = superClass.getName();
                savedClasses.put(superClassName, superClass);
                if( !ancestorList.contains(superClassName)) {
                    ancestorList.add(superClassName);
                    _superMap.put(className, superClassName);
                }
            }
            Class [] intfClasses = cl.getInterfaces();
            if( intfClasses.length > 0 ) {
                String [] intfNames = new String[intfClasses.length];
                for( int k=0; k<intfClasses.length; k++ ) {
                    String intfName = intfClasses[k].getName();
                    intfNames[k] = intfName;
                    if( !ancestorList.contains(intfName)) {
                        ancestorList.add(intfName);
                    }
                }
                _implementedInterfaceMap.put(className, intfNames);
            }
        }
    }

    public Collection getImplementors(String intfName) {
        // Returns the directory's own set, or an immutable empty set, so callers must not modify
        // the result. Sub-interfaces appear here as implementors of the interfaces they extend.
        return getMapEntry(_intfMap, intfName);
    }

    /**
	 * Get a collection ( Set ) of all direct subclasses of the specified class.
	 * Returns an empty collection if no subclasses have been registered for the
	 * given parentName.
	 */
    public synchronized Collection getSubclasses(String parentName) {
        // Like getImplementors, the live internal set is returned, not a copy.
        return getMapEntry(_parentMap, parentName);
    }

    /**
	 * Get a list of all (Strings) classes matching a wildcard pattern. Looks
	 * for all classes matching the prefix until the asterisk.
	 */
    public synchronized List getWildcardMatches(String pattern) {
        // Only the text before the first '*' is used as a prefix. Example: "com.foo.*" becomes
        // "com.foo." and matches every registered name starting with it. A pattern with no '*', or
        // one starting with '*', is used whole.
        int idx = pattern.indexOf('*');
        if (idx > 0) {
            pattern = pattern.substring(0, idx);
        }
        final List matchList = new ArrayList();
        // Only registered classes (keys of _superMap) are searched, not every loaded class.
        for (Iterator it = _superMap.keySet().iterator(); it.hasNext();) {
            String className = (String) it.next();
            if (className.startsWith(pattern))
                matchList.add(className);
        }
        return matchList;
    }

    /**
     * An absent key and a null value (an interface with no implementors) both become
     * Collections.EMPTY_SET.
     */
    private Set getMapEntry(Map map, String key) {
        Set set = (Set) map.get(key);
        if (set == null) {
            set = Collections.EMPTY_SET;
        }
        return set;
    }

    /**
     * True only when every name contains '@'; an empty set also yields true.
     */
    private boolean isCallerProbePoints(Set ppNameSet) {
        for (Iterator it = ppNameSet.iterator(); it.hasNext();) {
            final String ppName = (String) it.next();
            if (ppName.indexOf('@') < 0)
                return false;
        }
        return true;
    }

    private void addMapEntry(Map map, String key, String value) {
        // The counters feed getStats. A new key adds one set, one entry and one string (its
        // characters included); a new value adds one string. Duplicates return before anything is
        // counted.
        Set set = (Set) map.get(key);
        if (set == null) {
            set = new HashSet();
            lstCount++;
            map.put(key, set);
            entCount++;
            strCount++;
            chrCount += key.length();
        }
        if (set.contains(value)) {
            if (_trace) {
                Debug.warn.msg(LOG_TAG, 
                        value, " already registered for ", key);
            }
            return;
        }
        set.add(value);
        strCount++;
        chrCount += value.length();
    }

    /**
     * The running totals that addMapEntry updates; together they give a rough measure of the map
     * storage for getStats.
     */
    private int strCount;

    private int lstCount;

    private int entCount;

    private int chrCount;

    public String getStats() {
        // The "ArrayList" figure is the number of HashSets created by addMapEntry.
        StringBuffer sb = new StringBuffer(LOG_TAG);
        sb.append(' ').append(" ArrayList ").append(lstCount).append(
                " Map.Entry ").append(entCount).append(" String ").append(
                strCount).append(" chars ").append(chrCount);
        sb.append('\n');
        addDistStats(sb, _parentMap, "parentMap");
        addDistStats(sb, _intfMap, "intfMap");
        return sb.toString();
    }

    private void addDistStats(StringBuffer sb, Map map, String tag) {
        int totListSize = 0;
        // A null value marks an interface with no implementors and adds nothing to the total.
        for (Iterator it = map.values().iterator(); it.hasNext();) {
            Set set = (Set) it.next();
            // interfaces without implementors are mapped to null
            if (set != null)
                totListSize += set.size();
        }
        // Example: 10 names spread over 4 keys gives 2.5. An empty map gives 0f/0, which float
        // division turns into NaN rather than an exception.
        float avg = ((float) totListSize) / map.size();
        sb.append(' ').append(tag).append(": size ").append(map.size()).append(
                " avg list size ").append(avg);
    }

    /** Dump all the information we have about class hierarchies for debugging */
    public void traceDump() {
        // Writes out both hierarchy maps, with keys and member names sorted so that output is
        // stable across runs.
        Debug.info.msg(LOG_TAG, 
                new StringBuffer().append("Parent classes: ").append(_parentMap.size())
                .append("\n").toString());
        dumpMapSorted(_parentMap);
        Debug.info.msg(LOG_TAG, "");
        Debug.info.msg(LOG_TAG, 
                new StringBuffer().append("Interfaces: ").append(_intfMap.size())
                .append("\n").toString());
        dumpMapSorted(_intfMap);
    }

    private void dumpMapSorted(Map map) {
        final String[] keys = (String[]) map.keySet().toArray(
                DUMMY_STRING_ARRAY);
        Arrays.sort(keys);
        for (int k = 0; k < keys.length; k++) {
            final String key = keys[k];
            final Set set = (Set) map.get(key);
            dumpEntry(key, set);
        }
    }

    private void dumpEntry(String key, Set set) {
        // Interfaces without implementors hold null and are printed with a count of 0.
        if (set == null) {
            set = Collections.EMPTY_SET;
        }
        Debug.info.msg(LOG_TAG, 
                key, " [", set.size(), "]");
        String[] names = (String[]) set
                .toArray(DUMMY_STRING_ARRAY);
        Arrays.sort(names);
        for (int k = 0; k < names.length; k++) {
            final String name = names[k];
            Debug.info.msg(LOG_TAG, 
                    "\t", name);
        }
    }

    private void traceDumpProbePoints(String className, Set ppNameSet,
            String msgTag) {
        if (_trace) {
            // Only the trace path does any work; without tracing the method returns at once.
            String ppNames[] = (String[]) ppNameSet
                    .toArray(DUMMY_STRING_ARRAY);
            Debug.info.msg(LOG_TAG, 
                    "traceDumpPP,", msgTag, ": ", className,
                                    new StringBuffer().append(" [").append(ppNames.length).append(
                                    "]").toString());
            for (int k = 0; k < ppNames.length; k++) {
                Debug.info.msg(LOG_TAG, 
                        "traceDumpPP,", msgTag, new StringBuffer()
                                        .append("[").append(k).append(
                                                "]: ").toString(), className,
                        " ", ppNames[k]);
            }
        }
    }

    private void traceDumpCombined(String className, Set oldNameSet,
            Set ppNameSet, String tag) {
        // dump combined recomputed PP sets
        if (_trace) {
            // New names are numbered after the old ones. Example: with 2 old names, the first new
            // name is printed as [2].
            int oldPPs = 0;
            if (oldNameSet != null) {
                oldPPs = oldNameSet.size();
                String[] oldNames = (String[]) oldNameSet
                        .toArray(DUMMY_STRING_ARRAY);
                for (int k = 0; k < oldNames.length; k++) {
                    Debug.info.msg(LOG_TAG, 
                            className, " ", tag, " [", k, "] ", oldNames[k]);
                }
            }
            String[] ppNames = (String[]) ppNameSet
                    .toArray(DUMMY_STRING_ARRAY);
            for (int k = 0; k < ppNames.length; k++) {
                Debug.info.msg(LOG_TAG, 
                        className, " ", tag, " [", (oldPPs + k), "] ", ppNames[k]);
            }
        }
    }

    String getSuperclassName(String className) {
        // Null for a class that was never registered; java.lang.Object has no entry.
        return (String) _superMap.get(className);
    }

    /** Get names of all interfaces for the given class */
    String[] getInterfaceNames(String className) {
        // Null for an unregistered class. Otherwise this is the array given at registration, or
        // one built by reflection in addReflectedAncestors.
        return (String[]) _implementedInterfaceMap.get(className);
    }

    void addCalledClasses(String className, Collection c) {
        // Replaces any earlier collection for the class rather than merging with it.
        _calledClassesMap.put(className, c);
    }

    Collection getCalledClasses(String className) {
        return (Collection) _calledClassesMap.get(className);
    }

    void addCalledInterfaces(String className, Collection c) {
        _calledInterfacesMap.put(className, c);
    }

    Collection getCalledInterfaces(String className) {
        return (Collection) _calledInterfacesMap.get(className);
    }

    boolean isInstanceOf(String className, String superClassName) {
        return isInstanceOf(className, superClassName, false);
    }

    /**
	 * Is <code>className</code> equal to, a subclass of or an implementor of
	 * <code>superClassName</code> in the class hierarchy?
	 * 
	 * @param className
	 *            : the name of a class
	 * @param superClassName
	 *            : the name of a class or interface
	 */
    boolean isInstanceOf(String className, String superClassName,
            boolean verbose) {

        // Identical names match before any lookup, so a class is an instance of itself even when
        // it is unregistered.
        if (className.equals(superClassName))
            return true;

        // java.* names always return false here. As a result, the recursive walk stops at the
        // first java.* supertype, and only a direct java.* parent matches through the check below.
        if (className.startsWith("java.")) {
            if (verbose) {
                Debug.info.msg(LOG_TAG, 
                        "isInstanceOf: ", className, " java.*");
            }
            return false;
        }

        // An unregistered class cannot be related to anything except itself.
        if (!isHierarchyRegistered(className)) {
            if (verbose) {
                Debug.info.msg(LOG_TAG, 
                        "isInstanceOf: ", className, " not registered");
            }
            return false;
        }

        String superName = (String) _superMap.get(className);
        if (superName == null) {
            Debug.info.msg(LOG_TAG, 
                    "Couldn't find superclassName for ", className);
            return false;
        }

        if (superName.equals(superClassName)) {
            return true;
        }

        // An unknown target only produces a warning; the search continues.
        if ((!_intfMap.containsKey(superClassName))
                && (!_parentMap.containsKey(superClassName))) {
            if (verbose) {
                Debug.warn.msg(LOG_TAG, 
                        "isInstanceOf: unknown super-class: ", superClassName);
            }
        }
        String[] interfaces = getInterfaceNames(className);
        // Interfaces are checked first, recursively and without verbose output. Then the
        // superclass chain is followed. The recursion ends at java.* or unregistered names, and
        // Object is java.*, so the chain always ends there.
        for (int k = 0; k < interfaces.length; k++) {
            if (isInstanceOf(interfaces[k], superClassName))
                return true;
            else {
                if (verbose) {
                    Debug.info.msg(LOG_TAG, 
                            "isInstanceOf: ", className, " ", superClassName, " !+ ",
                                            interfaces[k]);
                }
            }
        }
        // check wether the superClass maybe a parent of my parent
        return isInstanceOf(superName, superClassName, verbose);
    }

    boolean isInterface(String className) {
        // True for any key of _intfMap, which includes interfaces listed by registered classes
        // even when they are not registered themselves.
        return _intfMap.containsKey(className);
    }

    public void dump(String className) {
        dump(className, 0, "C");
    }

    private void dump(String className, int offset, String tag) {
        if (className.equals("java.lang.Object"))
            return;
        if (!isHierarchyRegistered(className)) {
            Debug.info.msg(LOG_TAG, 
                            "not registered yet for ", className);
            return;
        }
        String spaces = "";
        for (int i = 0; i < offset; i++)
            spaces += "  ";

        Debug.info.msg(LOG_TAG, 
                new StringBuffer().append("dump,").append(spaces).append(tag).append(
                                        "(").append(className).append(")").toString());
        String superName = (String) _superMap.get(className);
        if (superName == null) {
            Debug.info.msg(LOG_TAG, 
                    "Couldn't find superclassName for ", className);
            return;
        }
        dump(superName, offset + 1, "C");

        String[] interfaces = getInterfaceNames(className);
        for (int k = 0; k < interfaces.length; k++) {
            dump(interfaces[k], offset + 1, "I");
        }
    }
}
