/*
 * Prepares class bytecode for instrumentation as classes load, through one shared instance that
 * getInstance creates and initializes once. preProcess is the main path. It names the defining
 * loader from a tree of LoaderEntry records and drops classes that every rule processor skips. It
 * marks the class active for the current thread and parses it with BCEL when needed. It then
 * registers the class and its superclass and interface hierarchy, reading referenced classes
 * through a BaseLoaderHelper, and runs each RuleProcessor in turn over one InstrumentationRequest.
 * State shared across threads includes the weak loader map, the active-class map, which guards
 * itself, and the static BCEL Repository cache, which is cleared once no class is active. Until
 * init has finished, or after shutdown, registerLoader and preProcess do no work.
 */
package com.renvolin.javaagent;

import com.renvolin.util.Debug;
import com.renvolin.util.JavaClassHelper;
import com.renvolin.util.Log;
import com.renvolin.util.PropertyFile;
import com.renvolin.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;

public class ClassPrep
{
    /**
     * Read from the ClassPrep.Trace property in init. It gates the verbose Debug output throughout
     * this class and the byte-by-byte check in addJavaClass.
     */
    public static boolean _trace;

    private static final String LOG_TAG = "ClassPrep";

	/**
	 * Empty arrays used as the element-type argument to toArray, and returned when no
	 * instrumenters are configured.
	 */
	private static final String[] DUMMY_STRING_ARRAY = new String[0];
	private static final RuleProcessor[] DUMMY_RULEPROC_ARRAY = new RuleProcessor[0];
	private static final String NAME_FIELD = "nameID";
    /**
     * _initDone is set only at the very end of a successful init. If init throws, _classPrep stays
     * non-null while _initDone stays false, so later getInstance calls return that same instance
     * without retrying, and its preProcess passes bytecode through untouched.
     */
    private static ClassPrep _classPrep;
    private static boolean _initDone;
    private static boolean _shutdown;

    /**
     * Builds and initializes the instance on the first call only, while shutdown has not been
     * requested. A shutdown before the first call leaves every later call returning null.
     */
    public static synchronized ClassPrep getInstance()
    {
        if ((_classPrep == null) && !_initDone && !_shutdown)
        {
            _classPrep = new ClassPrep();
            _classPrep.init();
        }
        return _classPrep;
    }

    /**
     * Registers the loader eagerly (lazy false), so a loader that is already registered produces
     * an error log but still gets its name. Any Throwable, including a null instance after
     * shutdown, is recorded and the method returns null.
     */
    public static synchronized ClassPrep getInstance(ClassLoader loader)
    {
        try
        {
            ClassPrep classPrep = getInstance();
            classPrep.registerLoader(loader, false);
            return classPrep;
        }
        catch (Throwable th)
        {
            Util.recordException(th, LOG_TAG);
            return null;
        }
    }

    /**
     * Only raises the flag. The instance stays reachable, but registerLoader then returns null and
     * preProcess hands back the input bytes.
     */
    static synchronized void shutdown()
    {
        _shutdown = true;
    }

	/**
	 * Keyed weakly by ClassLoader so that registration does not keep a loader alive. Each
	 * LoaderEntry also holds its loader only through a WeakReference.
	 */
	private final Map _loaderEntryMap = Collections.synchronizedMap(new WeakHashMap());
	/**
	 * Counts loaders registered with a null parent; the count gives them top-level names "1", "2"
	 * and so on.
	 */
	private int _bootLoaderChildNum;

    /**
     * Maps a class name to the thread currently preprocessing it. The map's own monitor guards it
     * and also serves as the wait/notify object between setActive and clearActive.
     */
    private Map _activeClassMap = new HashMap();
    /**
     * Number of threads currently waiting in setActive. clearActive calls notifyAll only while
     * this is positive.
     */
    private int _activePendingCount;
	private boolean USE_ALT_LOADER;
	private int LOADER_COLLISION_DELAY_MILLIS;
	private boolean DUMP_INVALID_CLASSES ;

    protected JavaAgent _agent;
    protected ClassDirectory _classDir;
	/**
	 * Built once by initInstrumenters in the order the Instrumenters property lists them. That
	 * order is the order in which processors transform a class.
	 */
	private RuleProcessor[] _ruleProcessors;
    private JavaClassHelper _javaClassHelper;
    protected BEAEnvInfo _envInfo;

    /**
     * Class names taken from the ClassPrep.NoForcedLoad property; isLoadNeeded never asks for
     * these to be loaded.
     */
    private Collection _noLoadClasses;
	private Collection _traceClasses;

    private int _classCount = 0;
    /**
     * Sum of derived rules over all processors. Zero, together with JavaAgent.IgnoreDerivedRules,
     * turns off hierarchy registration in isHierarchyNeeded.
     */
    private int _derivedRuleCount;
    /**
     * Number of processors that need a parsed JavaClass. When it is zero and no hierarchy is
     * needed, preProcess skips BCEL parsing altogether.
     */
    private int _needsJavaClassCount;

    /**
     * BCEL usage counters, reported by BcelStatsLogger.
     */
    private int _bcelRepositoryLookups;
    private int _bcelRepositoryAdds;
    private int _bcelJavaClasses;

    protected ClassPrep()
    {
    }

    /**
     * The agent is fetched first because both the class directory and the stats logger come from
     * it. Instrumenters are built last, since RuleProcessor needs _classDir, and _initDone is set
     * only after everything else has succeeded.
     */
    protected void init()
    {
        try
        {
            _agent = JavaAgent.getInstance();
            _agent.addStatsLogger(new BcelStatsLogger());
            _trace = PropertyFile.getBoolean(LOG_TAG + ".Trace", false);
            USE_ALT_LOADER = PropertyFile.getBoolean(LOG_TAG + ".UseAlternateLoader", false);
            _classDir = _agent.getClassDirectory();

            _envInfo = BEAEnvInfo.getInstance();
            _javaClassHelper = JavaClassHelper.getInstance();
            _noLoadClasses = PropertyFile.getProperties(LOG_TAG + ".NoForcedLoad");
			_traceClasses = PropertyFile.getProperties(LOG_TAG + ".TraceClass");
			LOADER_COLLISION_DELAY_MILLIS = PropertyFile.getInt(LOG_TAG + ".LoaderCollisionDelayMillis", 100);
			DUMP_INVALID_CLASSES = PropertyFile.getBoolean(LOG_TAG + ".DumpInvalidClasses", false);

            // The call is made only for its effect; its result is discarded.
            Indirect.getTopologicalContext();

			_ruleProcessors = initInstrumenters(_classDir);

			_initDone = true;
        }
        catch (Throwable th)
        {
        	Util.recordException(th, LOG_TAG);
        }
    }

	/**
	 * Each configured name N is turned into the class <this class's package>.NInstrumenterFactory.
	 * For example, "Foo" becomes com.renvolin.javaagent.FooInstrumenterFactory, because getClass()
	 * is used and the package is therefore the runtime class's own. A failure for one name is
	 * recorded under that name and the loop moves on to the rest.
	 */
	private RuleProcessor[] initInstrumenters(ClassDirectory classDir)
	{
		String[] names = PropertyFile.getStrings(LOG_TAG + ".Instrumenters");
		if ((names == null) || (names.length == 0))
		{
			Log.err.msg(LOG_TAG, "initInstrumenters: no instrumenters configured");
			return DUMMY_RULEPROC_ARRAY;
		}

		List rpList = new ArrayList();
		for (int k = 0; k < names.length; k++)
		{
			String name = names[k];
			try
			{
				String thisName = getClass().getName();
				// lastIndexOf('.') + 1 keeps the trailing dot, so the factory name is simply
				// appended.
				String pkgName = thisName.substring(0, thisName.lastIndexOf('.') + 1);
				String factClassName = pkgName + name + "InstrumenterFactory";
				// Class.forName resolves through the loader of this class, and newInstance
				// requires an accessible no-argument constructor.
				Class factClass = Class.forName(factClassName);
				InstrumenterFactory factory = (InstrumenterFactory)factClass.newInstance();
				Debug.info.msg(LOG_TAG, factory.getClass().getName());

				InstrumenterHelper instHelper = InstrumenterHelper.getInstance(name);
				Instrumenter instrumenter = factory.getInstance(instHelper);
				Debug.info.msg(LOG_TAG, name, "Instrumenter = ",
					   instrumenter.getClass().getName());

				RuleProcessor rp = new RuleProcessor(name + "Instrumenter",
						instrumenter, instHelper, classDir);
				rpList.add(rp);
				// The totals grow only for processors that were built successfully, so a failed
				// name adds nothing to either count.
				_derivedRuleCount += rp.getDerivedRuleCount();
				if (rp.needsJavaClass())
				{
					_needsJavaClassCount++;
				}
				Log.info.msg(LOG_TAG, "Instrumenter initialized: ", name);
			}
			catch (Throwable th)
			{
				Log.recordException(th, name);
			}
		}

		if (rpList.size() == 0)
		{
			Log.err.msg(LOG_TAG, "No instrumenters initialized");
		}
		else
		{
			Log.info.msg(LOG_TAG, "Total derived rules: ", _derivedRuleCount);
		}
		Log.info.msg(LOG_TAG, "Instrumenters needing JavaClass: ", _needsJavaClassCount);

		return (RuleProcessor[])rpList.toArray(DUMMY_RULEPROC_ARRAY);
	}

	/**
	 * Gives the loader's class name, then "@" and its hashCode, which may be overridden. Used only
	 * for log messages, never as a map key.
	 */
	private String loaderToString(ClassLoader loader)
	{
		if (loader == null)
		{
			return "unknown loader";
		}

		return loader.getClass().getName() +
			"@" + loader.hashCode();
	}

    /**
     * Returns the dotted hierarchical name of the loader, creating its LoaderEntry when none
     * exists. In lazy mode the parent chain is registered first, recursively, so that the
     * LoaderEntry constructor can find the parent's entry. In eager mode the parent must already
     * be registered, otherwise the new entry is left without a name. A null loader makes getParent
     * or the LoaderEntry constructor throw; the exception is recorded and null is returned.
     */
    public synchronized String registerLoader(ClassLoader loader, boolean lazy)
	{
        try
        {
            if (!_initDone || _shutdown)
            {
                return null;
            }

			String loaderToString = loaderToString(loader);
			LoaderEntry entry = (LoaderEntry)_loaderEntryMap.get(loader);
			if (entry == null)
			{
				if (_trace)
				{
					Debug.warn.msg(LOG_TAG, "registerLoader: creating entry for ",
								   loaderToString);
				}
				if (lazy)
				{
					ClassLoader parent = loader.getParent();
					if (parent != null)
					{
						Debug.info.msg(LOG_TAG, "registerLoader: ", loaderToString,
									   " registering parent ", loaderToString(parent));
						registerLoader(parent, lazy);
					}
					else
					{
						if (_trace)
						{
							Debug.warn.msg(LOG_TAG, "registerLoader: ", loaderToString,
									   " null parent ");
						}
					}
				}

				// The entry is stored only after its constructor has run, because the constructor
				// looks the parent up in the same map.
				entry = new LoaderEntry(loader);
				_loaderEntryMap.put(loader, entry);
				LoaderEntry parEntry = entry.parent;
				String parName = (parEntry != null) ? parEntry.loaderName : "none";
				String loaderClassName = loader.getClass().getName();

				if (_trace)
				{
					Debug.info.msg(LOG_TAG, loaderClassName, " parent ", parName,
						   " this ", entry.loaderName);
				}
			}
			else if (!lazy)
			{
				Log.err.msg(LOG_TAG, "loaderEntry already exists: ", loaderToString);
			}

			return entry.loaderName;
        }
        catch (Throwable th)
        {
            Log.recordException(th, LOG_TAG);
            return null;
        }
    }

    /**
     * Convenience form covering the whole array, starting at offset 0.
     */
    public byte[] preProcess(ClassLoader loader, String className, byte[] bytecode)
    {
        return preProcess(loader, className, bytecode, 0, bytecode.length);
    }

    /**
     * Returns the processed bytes, or null when processClass reports that no processor changed
     * them. It returns the input array when processing is disabled, the class is skipped, parsing
     * fails or an error is recorded. off and len bound only the BCEL parse and the CRC; the
     * processors themselves receive the full array.
     */
    public byte[] preProcess(ClassLoader loader, String className,
            byte[] bytecode, int off, int len)
    {
        if (!_initDone || _shutdown)
        {
            return bytecode;
        }

        try
		{
			String loaderToString = loaderToString(loader);
			if (loader == null)
			{
				Log.err.msg(LOG_TAG, className, ": null loader");
			}
			else
			{
				Log.info.msg(LOG_TAG, className, " loader ", loaderToString);
			}

            // The first class seen unblocks the agent. The counter is not synchronized.
            if (_classCount == 0)
            {
                _agent.unBlock();
            }
            _classCount++;

            if (_trace)
            {
                Debug.info.msg(LOG_TAG, "preProcess: ", className,
						", count ", Util.numericField(_classCount, 6, '0'));
            }

            if (_traceClasses.contains(className))
			{
                Debug.info.msg(LOG_TAG, "tracing ", className, " len ", bytecode.length);
            }

			// May register the loader lazily, parents first, as a side effect.
			String loaderDesc = getLoaderDesc(loader);
			if ((loaderDesc == null) && (loader != null))
			{
				Log.err.msg(LOG_TAG, className, ": null loaderDesc for ", loaderToString);
			}

            // Skipped classes are neither recorded in the class directory nor marked active.
            if (isAllSkip(className, loaderDesc))
            {
                return bytecode;
            }

            _classDir.recordLoadedClass(className);

            // Placed before the try, so a LoadNestingException from setActive never reaches
            // clearActive for a class that this call did not mark active.
            setActive(className, loaderDesc);
            try
            {
                JavaClass javaClass = null;

                // Parsing happens whenever hierarchy registration is enabled. Because of this,
                // registerClassHierarchy always receives a non-null JavaClass when it actually
                // walks the hierarchy.
                if ((_needsJavaClassCount > 0) ||
						isHierarchyNeeded(className))
                {
                    javaClass = addJavaClass(className, bytecode, off, len, loaderDesc);
                    if (javaClass == null)
                    {
                        Log.err.msg(LOG_TAG, "preProcess: no JavaClass for: ", className);
                        // The finally block still clears the active mark on this early return.
                        return bytecode;
                    }
					registerClass(className, javaClass);
                }
				else if (_trace)
				{
					Debug.info.msg(LOG_TAG, "suppressing JavaClass for ", className);
				}

                long classCRC = _javaClassHelper.getClassCRC(bytecode, off, len);
				bytecode = processClass(className, bytecode, javaClass, classCRC, loader, loaderDesc);
            }
            finally
            {
                clearActive(className);
            }
        }
        catch (ClassPreprocessException cpe)
        {
            throw cpe;
        }
        catch (Throwable th)
        {
            Log.recordException(th, className);
        }
        return bytecode;
    }

    /**
     * Registers ancestors before any processor runs, so rules that depend on the hierarchy can see
     * them. Processors are chained: each one reads request.bytecode as left by the previous one,
     * and a processor that throws is recorded and skipped while earlier output is kept. The result
     * is null unless the array reference changed, so a new array with identical content still
     * counts as a change.
     */
    protected byte[] processClass(String className, byte[] bytecode,
            JavaClass javaClass, long classCRC, ClassLoader loader,
            String loaderDesc)
    {
        LoaderHelper loadHelper = new BaseLoaderHelper(className, loader, loaderDesc);

        registerClassHierarchy(className, javaClass, loadHelper);

        // javaClass is null when its creation was suppressed in preProcess
        if ((javaClass != null) && javaClass.isInterface())
        {
            Log.info.msg(LOG_TAG, "parsed ", className, " 0x", Long.toHexString(classCRC),
                    " isInterface ", loaderDesc);
        }

        InstrumentationRequest request = new InstrumentationRequest(className, javaClass, bytecode, 0, 0, classCRC);
        for (int k = 0; k < _ruleProcessors.length; k++)
        {
            RuleProcessor rp = _ruleProcessors[k];
            try
            {
                if (_trace)
                {
                }

                byte[] newbytecode = rp.processRules(request, loadHelper);
                if (newbytecode != null)
                {
                    request.bytecode = newbytecode;
				}
            }
            catch (Exception ex)
            {
                Log.recordException(ex, rp.getName() + ": " + request.className);
            }
        }

		return (request.bytecode != bytecode) ? request.bytecode : null;
    }

	/**
	 * Depth-first: each needed class that is not yet registered is read, parsed, registered, and
	 * then has its own hierarchy walked. isLoadNeeded leaves out java.*, registered, skipped,
	 * active and NoForcedLoad classes, and registration happens before the recursion, so a class
	 * already visited is not walked again.
	 */
	void registerClassHierarchy(String className, JavaClass javaClass, LoaderHelper loadHelper)
	{
		if (isHierarchyNeeded(className))
		{
			Map neededClasses = getNeededClassMap(className, javaClass);
			for (Iterator it = neededClasses.entrySet().iterator(); it.hasNext(); )
			{
				Map.Entry entry = (Map.Entry)it.next();

				String refClassName = (String)entry.getKey();
				String tag = (String)entry.getValue();
				// Checked again because an earlier entry's recursion may have registered this
				// class after the map was built.
				if (isRegistered(refClassName))
				{
					if (_trace)
					{
						Debug.info.msg(LOG_TAG, "registerClassHierarchy: ",
								className, tag, refClassName, " already registered");
					}
				}
				else
				{
                    // A class whose bytes cannot be found is logged and left out, without stopping
                    // the rest of the walk.
                    byte[] bytes = getClassBytes(className, refClassName, loadHelper, tag);
                    if (bytes == null)
                    {
                        Debug.warn.msg(LOG_TAG, "registerClassHierarchy: ", refClassName,
                                " getClassBytes returned null");
                        continue;
                    }

                    JavaClass refJavaClass = addJavaClass(refClassName, bytes, 0,
						bytes.length, loadHelper.getLoaderDesc());
                    if (refJavaClass == null)
                    {
                        Debug.warn.msg(LOG_TAG, "registerClassHierarchy: ", refClassName,
                                " addJavaClass returned null");
                        continue;
                    }
                    registerClass(refClassName, refJavaClass);
                    registerClassHierarchy(refClassName, refJavaClass, loadHelper);
				}
			}
		}
	}

    /**
     * Reads through the helper first, which walks the loader's parents and then its siblings. With
     * alternate loading enabled and the first read empty, the first sibling found is named in the
     * log, a second read is made through loadHelper, and its result is returned as is.
     */
    private byte[] getClassBytes(String className, String refClassName,
            LoaderHelper loadHelper, String tag)
    {
        Debug.info.msg(LOG_TAG, "loadClass: ", refClassName, " ", loadHelper.getLoaderDesc());
        byte[] bytes = loadHelper.readBytes(refClassName);
        if (bytes != null)
        {
            return bytes;
        }

        if (USE_ALT_LOADER)
        {
            ClassLoader loader = loadHelper.getLoader();
            // The bootstrap loader (null) has no entry and so no siblings; readBytes already
            // went through the system loader for it.
            if (loader == null)
            {
                Debug.warn.msg(LOG_TAG, className, " loading ", refClassName, " getClassBytes: null loader");
                return null;
            }

            LoaderIterator ldIt = new LoaderIterator(loader);
            if (ldIt.hasNext())
            {
                ClassLoader altLoader = (ClassLoader)ldIt.next();
                String altLoaderDesc = ldIt.getNameID(altLoader);
                Debug.info.msg(LOG_TAG, tag, ": ", className, " retrying load for ",
                        refClassName, " ", altLoaderDesc);
                bytes = loadHelper.readBytes(refClassName);
                return bytes;
            }
        }
        return null;
    }

    /**
     * Returns the cached dotted name of a registered loader. An unregistered loader is registered
     * lazily, parents first. The result is null when registration is disabled or fails, or when
     * the entry never received a name.
     */
    protected String getLoaderDesc(ClassLoader loader)
    {
        String loaderToString = loaderToString(loader);
		String loaderDesc = "unknown loader";

		LoaderEntry entry = (LoaderEntry)_loaderEntryMap.get(loader);
		if (entry == null)
		{
			if (_trace)
			{
				Debug.warn.msg(LOG_TAG, "preProcess: no LoaderEntry for ", loaderToString);
			}

			loaderDesc = registerLoader(loader, true);
			if (loaderDesc == null)
			{
				Debug.warn.msg(LOG_TAG, "getLoaderDesc: registerLoader returned null for ", loaderToString);
			}
		}
		else
		{
			loaderDesc = entry.loaderName;
			if (loaderDesc == null)
			{
				Debug.warn.msg(LOG_TAG, "getLoaderDesc: loaderName is null for ", loaderToString);
			}
		}

        return loaderDesc;
    }

    /**
     * A class is skipped when every processor has a skip rule for it, or when there are no
     * processors at all. getSkipRule returns null for an empty processor list, so that case needs
     * its own check.
     */
    protected boolean isAllSkip(String className, String loaderDesc)
    {
        String skipRule = getSkipRule(className);
        if (skipRule != null)
        {
            Log.info.msg(LOG_TAG, "skipping ", className, "  ", skipRule, " ", loaderDesc);
            return true;
        }

        if (_ruleProcessors.length == 0)
        {
            Log.info.msg(LOG_TAG, "skipping ", className, ": no instrumenters ", loaderDesc);
            return true;
        }
        return false;
    }

    /**
     * Returns the first processor's matching rule text only when every processor matches; one
     * processor without a match makes the result null. For processors A and B: if A matches rule
     * "x" and B matches nothing, the result is null; if both match, the result is A's "x".
     */
    protected String getSkipRule(String className)
    {
        String skipRule = null;
        for (int k = 0; k < _ruleProcessors.length; k++)
        {
            RuleProcessor rp = _ruleProcessors[k];
            ActionRule.RuleMatch ruleMatch = rp.getSkipRule(className);
            if (ruleMatch == null)
            {
                skipRule = null;
                break;
            }

            if (skipRule == null)
            {
                skipRule = ruleMatch.propFileRule;
            }
        }
        return skipRule;
    }

    /**
     * True when parent is child itself or any loader on child's getParent chain. A null child
     * gives false.
     */
    private boolean isLoaderParent(ClassLoader parent, ClassLoader child)
    {
		for (; child != null; child = child.getParent())
		{
			if (child == parent)
			{
				return true;
			}
		}

		return false;
    }

	/**
	 * Lets only one thread preprocess a given class name at a time. Another thread's claim makes
	 * this thread wait on the map with the configured delay (100 ms by default) and check again
	 * after each wait. A claim held by the current thread throws LoadNestingException, because
	 * waiting on itself could never end.
	 */
	private void setActive(String className, String loaderDesc)
	{
		synchronized (_activeClassMap)
		{
			boolean delayed = false;
			Thread thread = null;
			while ((thread = (Thread)_activeClassMap.get(className)) != null)
			{
                Log.warn.msg(LOG_TAG, "setActive: invocation collision for: ",
						className, " ", loaderDesc);
                if (thread == Thread.currentThread())
                {
                    Log.info.msg(LOG_TAG, "setActive: ", className,
							" already active on current thread");
                    throw new LoadNestingException();
                }
                delayed = true;
                Log.warn.msg(LOG_TAG, "setActive: ", className, " active on other thread, blocking");
				// The pending count tells clearActive that someone is waiting and needs a
				// notifyAll.
				_activePendingCount++;
				Util.protectedWait(_activeClassMap, LOADER_COLLISION_DELAY_MILLIS);
				_activePendingCount--;
			}

			if (delayed)
			{
                Log.warn.msg(LOG_TAG, "setActive: ", className, " resuming");
			}

            _activeClassMap.put(className, Thread.currentThread());
			return;
		}
	}

    /**
     * Releases the claim made in setActive and wakes any waiting threads.
     */
    private void clearActive(String className)
    {
        synchronized (_activeClassMap)
        {
            Object obj = _activeClassMap.remove(className);
			if (obj == null)
			{
                Log.err.msg(LOG_TAG, className, " wasn't active");
			}

            if (_trace)
            {
                Debug.info.msg(LOG_TAG, className, ": classes now active: ", _activeClassMap.size());
            }

            // The static BCEL Repository cache is cleared only when no class is mid-processing.
            // This keeps JavaClass entries added by addJavaClass for any in-flight class available
            // to later Repository lookups.
            if (_activeClassMap.isEmpty())
            {
                if (_trace)
                {
                    Debug.info.msg(LOG_TAG, "clearCache after class ", className);
                }
                Repository.clearCache();
            }

            if (_activePendingCount > 0)
			{
            	Log.warn.msg(LOG_TAG, "clearActive: ", className,
						" notifying, ", _activePendingCount, " pending");
                _activeClassMap.notifyAll();
            }
        }
    }

    /**
     * Keys are the names of classes to load and values describe how they relate to className:
     * "superclass", "implemented interface" or "called interface". A name found twice keeps the
     * later tag. For example, an interface that is both implemented and called ends up tagged
     * "called interface".
     */
    protected Map getNeededClassMap(String className, JavaClass javaClass)
	{
		Map neededClasses = new HashMap();

		String superName = javaClass.getSuperclassName();
		if (isLoadNeeded(className, superName, ""))
		{
			neededClasses.put(superName, "superclass");
		}

		String[] interNames = javaClass.getInterfaceNames();
		for (int k = 0; k < interNames.length; k++)
		{
			String interName = interNames[k];
			if (isLoadNeeded(className, interName, ""))
			{
				neededClasses.put(interName, "implemented interface");
			}
		}

		// Called interfaces come from the class directory rather than from the bytecode. A null
		// collection is logged and treated as empty.
		Collection calledInterfaces = _classDir.getCalledInterfaces(className);
		if (calledInterfaces == null)
		{
			Debug.warn.msg(LOG_TAG, className, " null called interfaces");
		}
		else
		{
			for (Iterator it = calledInterfaces.iterator(); it.hasNext(); )
			{
				String interName = (String)it.next();
				if (isLoadNeeded(className, interName, ""))
				{
					neededClasses.put(interName, "called interface");
				}
			}
		}

		return neededClasses;
    }

	/**
	 * className matters only for the trace message. The answer is false only when there are no
	 * derived rules and JavaAgent.IgnoreDerivedRules is set.
	 */
	protected boolean isHierarchyNeeded(String className)
	{
		if ((_derivedRuleCount == 0) && JavaAgent.IgnoreDerivedRules)
		{
			if (_trace)
			{
				Debug.info.msg(LOG_TAG, "isHierarchyNeeded: ", className,
						" IgnoreDerivedRules");
			}
			return false;
		}
		return true;
	}

    /**
     * Runs the same processor chain as processClass, but without hierarchy registration. The
     * outcome is left in request.bytecode instead of being returned.
     */
    protected void deliberateClass(InstrumentationRequest request, LoaderHelper loadHelper)
    {
        for (int k = 0; k < _ruleProcessors.length; k++)
        {
            RuleProcessor rp = _ruleProcessors[k];
            try
            {
                if (_trace)
                {
                }
                byte[] newbytecode = rp.processRules(request, loadHelper);
                if (newbytecode != null)
                {
                    request.bytecode = newbytecode;
                }
            }
            catch (Exception ex)
            {
                Log.recordException(ex, rp.getName() + ": " + request.className);
            }
        }
    }

    /**
     * Compares the input bytes with BCEL's re-serialized form when tracing. A length change
     * returns false at once; otherwise every differing byte is logged and the first offset is
     * reported. For instance, one difference at index 10 gives count 1 and firstOff 10.
     * toHexString sign-extends negative bytes, so (byte)0x80 prints as ffffff80.
     */
    private boolean checkByteCode(String className, byte[] oldbytes, byte[] newbytes)
    {
		if (newbytes.length != oldbytes.length)
		{
			Debug.warn.msg(LOG_TAG, "checkByteCode: ", className, " bytecode length changed, was ",
					oldbytes.length, " now ", newbytes.length);
			return false;
		}

		int count = 0;
		int off = -1;
		for (int k = 0; k < oldbytes.length; k++)
		{
			if (newbytes[k] != oldbytes[k])
			{
				count++;
				if (off < 0)
				{
					off = k;
				}
				Debug.warn.msg(LOG_TAG, "checkByteCode: ", className, " diff at offset ", k,
					" old ", Integer.toHexString(oldbytes[k]), " new ",
					Integer.toHexString(newbytes[k]));
			}
		}

		if (count > 0)
		{
			Debug.warn.msg(LOG_TAG, "checkByteCode: ", className, " bytecode changed, length ",
					newbytes.length, " diffbytes ", count, " firstOff ", off);
			return false;
		}
		else
		{
			Debug.info.msg(LOG_TAG, "checkByteCode: ", className, " bytecode after == before");
		}

		return true;
    }

    /**
     * Returns null when the range already covers the whole array or runs past its end. Otherwise
     * it returns a copy of just that range. For example, off 4, len 10 and a total of 20 give a
     * 10-byte copy of indexes 4 through 13.
     */
    private byte[] checkAligned(String className, byte[] bytecode, int off, int len)
    {
        if ((off == 0) && (len == bytecode.length))
        {
            return null;
        }
        if (off + len > bytecode.length)
        {
            Log.err.msg(LOG_TAG, "checkAligned: ", className, " off ", off, " len ", len,
					" total ", bytecode.length);
            return null;
        }

        Log.warn.msg(LOG_TAG, className, " copying bytecode, off ", off, " len ", len,
				" total ", bytecode.length);
        byte[] newbytes = new byte[len];
        System.arraycopy(bytecode, off, newbytes, 0, len);
        return newbytes;
    }

	/**
	 * Checks run from cheapest to most expensive, and the first reason found declares the load
	 * unnecessary. getNeededClassMap passes "" as the tag, which is not null, so the final trace
	 * line is still written; isLoaded passes null, which suppresses it.
	 */
	protected boolean isLoadNeeded(String className, String needClassName, String tag)
	{
		if (needClassName.startsWith("java."))
		{
			if (_trace)
			{
				Debug.info.msg(LOG_TAG, "isLoadNeeded: notNeeded: ", className,
					" needs ", needClassName, " ", tag, " java.*");
			}
			return false;
		}

		if (isRegistered(needClassName))
		{
			if (_trace)
			{
				Debug.info.msg(LOG_TAG, "isLoadNeeded: notNeeded: ", className,
					" needs ", needClassName, " ", tag, " isRegistered");
			}
			return false;
		}

		if (getSkipRule(needClassName) != null)
		{
			if (_trace)
			{
				Debug.info.msg(LOG_TAG, "isLoadNeeded: notNeeded: ", className,
					" needs ", needClassName, " ", tag, " isSkipAll");
			}
			return false;
		}

		// An active class is being preprocessed on some thread right now. Forcing its load here
		// would only collide in setActive.
		if (isActive(needClassName))
		{
			if (_trace)
			{
				Debug.info.msg(LOG_TAG, "isLoadNeeded: notNeeded: ", className,
					" needs ", needClassName, " ", tag, " isActive");
			}
			return false;
		}

		if (_noLoadClasses.contains(needClassName))
		{
			if (_trace)
			{
				Debug.info.msg(LOG_TAG, "isLoadNeeded: notNeeded: ", className,
					" needs ", needClassName, " ", tag, " noForcedLoad");
			}
			return false;
		}

		if ((tag != null) && _trace)
		{
			Debug.info.msg(LOG_TAG, ":isLoadNeeded: ", className, " needs ",
				needClassName, ": ", tag);
		}

		return true;
	}

	/**
	 * The result is a snapshot and can change as soon as the lock is released.
	 */
	private boolean isActive(String className)
	{
		synchronized (_activeClassMap)
		{
			return _activeClassMap.containsKey(className);
		}
	}

    /**
     * Synchronized on this instance, like registerClass, so that the check never interleaves with
     * another thread's registration.
     */
    protected synchronized boolean isRegistered(String className)
    {
        return _classDir.isHierarchyRegistered(className);
    }

    /**
     * Looks the name up in the static BCEL Repository. A lookup failure is recorded and gives
     * null.
     */
    private JavaClass getJavaClass(String className, byte[] bytecode)
    {
        JavaClass javaClass = null;
        _bcelRepositoryLookups++;
        try
        {
            javaClass = Repository.lookupClass(className);
            _bcelJavaClasses++;
            _bcelRepositoryLookups++;
        }
        catch (Exception ex)
        {
            Debug.recordException(ex, "getJavaClass " + className);
        }
        return javaClass;
    }

    /**
     * Parses only bytes off through off+len-1 and adds the result to the BCEL Repository, where
     * getJavaClass finds it by name until clearActive clears the cache. Null or empty input, or a
     * parse error, gives null. After a parse error, with DumpInvalidClasses set, the full array is
     * written to a "dump" directory under a path built from loaderDesc.
     */
    private JavaClass addJavaClass(String className, byte[] bytecode, int off, int len, String loaderDesc)
    {
        if (bytecode == null)
        {
            Debug.err.msg(LOG_TAG, "addJavaClass: ", className, " null bytecode");
            return null;
        }
        if (bytecode.length == 0)
        {
            Debug.err.msg(LOG_TAG, "addJavaClass: ", className, " zero-length bytecode");
            return null;
        }

        JavaClass javaClass = null;

        try
        {
            if (_trace)
            {
                Debug.info.msg(LOG_TAG, "addJavaClass: adding ", className);
            }

            javaClass = new ClassParser(new ByteArrayInputStream(bytecode, off, len), className).parse();
			if (javaClass != null)
			{
                if (_trace)
                {
					byte[] jcBytes = javaClass.getBytes();
                    Debug.info.msg(LOG_TAG, "addJavaClass: added ", className,
							": passed/added bytecode: ", bytecode.length, "/", jcBytes.length);
					checkByteCode(className, bytecode, jcBytes);
                }

                Repository.addClass(javaClass);
                _bcelJavaClasses++;
                _bcelRepositoryAdds++;
			}
        }
        catch (Exception ex)
        {
            Log.recordException(ex, "parsing " + className + " bytecode.len " +
					bytecode.length + " len " + len);
			if (DUMP_INVALID_CLASSES)
			{
				String tagDir = null;
				try
				{
					tagDir = RuleProcessor.buildTagDirPath(LOG_TAG, loaderDesc);
					_javaClassHelper.dumpClassBytesToFile(new File(tagDir, "dump"),
								bytecode, className, ".class");
					Log.err.msg(LOG_TAG, className, " dumped to ", tagDir);
				}
				catch (IOException ioe)
				{
					Log.err.msg(LOG_TAG, className, " dump to ", tagDir, " failed");
					Log.recordException(ioe, LOG_TAG);
				}
			}
        }
        return javaClass;
    }

    /**
     * Has an effect only the first time for each name. The class is recorded in the class
     * directory, then handed to every processor that has no skip rule for it.
     */
    protected synchronized void registerClass(String className, JavaClass javaClass)
    {
        if (_classDir.isHierarchyRegistered(className))
        {
            return;
        }

        _classDir.registerClassHierarchy(className, javaClass);

        for (int k = 0; k < _ruleProcessors.length; k++)
        {
            RuleProcessor rp = _ruleProcessors[k];
            ActionRule.RuleMatch ruleMatch = rp.getSkipRule(className);
            if (ruleMatch == null)
            {
                rp.registerClass(className, javaClass);
            }
        }
    }

    /**
     * Walks superclasses and interfaces upward through Repository lookups. The walk stops at null,
     * at an already registered name and at java.lang.Object. Registering each class before
     * recursing keeps a class from being visited twice.
     */
    private void populateClassAncestorHierarchy(String className)
    {
        if ((className == null) || isRegistered(className)
                || className.equals("java.lang.Object"))
        {
            return;
        }

        JavaClass javaClass = getJavaClass(className, null);
        if (javaClass != null)
        {
            Debug.info.msg(LOG_TAG, "populateClassAncestorHierarchy for ", className);
            registerClass(className, javaClass);
            String superClassName = javaClass.getSuperclassName();
            populateClassAncestorHierarchy(superClassName);
            String[] interNames = javaClass.getInterfaceNames();
            for (int k = 0; k < interNames.length; k++)
            {
                populateClassAncestorHierarchy(interNames[k]);
            }
        }
        else
        {
            Debug.info.msg(LOG_TAG, "populateClassAncestorHierarchy: unable to load ", className);
        }
    }

    /**
     * Reports the outer instance's BCEL counters whenever the agent logs statistics.
     */
    private class BcelStatsLogger implements JavaAgent.StatsLogger
    {
        public void logStats()
        {
            Log.info.msg(LOG_TAG, "JavaClasses ", _bcelJavaClasses,
                    " lookups ", _bcelRepositoryLookups,
                    " adds ", _bcelRepositoryAdds);
        }
    }

    /**
     * A node in a tree that mirrors loader parent links. Each parent keeps its children in a
     * circular doubly linked list that starts at eldestChild. Names are dotted paths: the first
     * top-level loader is "1", and its second registered child is "1.2".
     */
    private class LoaderEntry
    {
        String loaderName;

        /**
         * Counts every child ever created and is never decremented on removal, so a name is never
         * reused under the same parent.
         */
        int childSeqNum;
        LoaderEntry parent;
        LoaderEntry prevSib;
        LoaderEntry nextSib;
        LoaderEntry eldestChild;
        WeakReference loaderRef;

        LoaderEntry(ClassLoader loader)
        {
            loaderRef = new WeakReference(loader);

            ClassLoader parent = loader.getParent();
            if (parent == null)
            {
                _bootLoaderChildNum += 1;
                loaderName = Integer.toString(_bootLoaderChildNum);
                return;
            }

            // The parent must already be registered. If it is not, the entry keeps a null name and
            // a null parent.
            LoaderEntry parentEntry = (LoaderEntry)_loaderEntryMap.get(parent);
            if (parentEntry == null)
            {
                Log.err.msg(LOG_TAG, "LoaderEntry: no parent for ",
					loaderToString(loader));

                return;
            }

            this.parent = parentEntry;
            parentEntry.childSeqNum += 1;

            loaderName = parentEntry.loaderName + "." + parentEntry.childSeqNum;

            // The first child forms a ring of one, pointing to itself in both directions.
            if (parentEntry.eldestChild == null)
            {
                parentEntry.eldestChild = this;
                nextSib = this;
                prevSib = this;
                return;
            }

            // The new entry goes in just before the eldest, which puts it at the tail of the ring.
            // With ring A→B→A, adding C sets A.prev=C, C.next=A, B.next=C and C.prev=B, giving
            // A→B→C→A.
            LoaderEntry eldestChild = parentEntry.eldestChild;
            LoaderEntry youngestChild = eldestChild.prevSib;

            eldestChild.prevSib = this;

            nextSib = eldestChild;
            youngestChild.nextSib = this;
            prevSib = youngestChild;
        }

        String getName()
        {
            return loaderName;
        }

        /**
         * An entry with no children is unlinked from its parent's ring, and eldestChild moves to
         * the next sibling, or becomes null when this entry was the only child. An entry that
         * still has children only drops its eldestChild link, logging an error if that child's
         * loader is still alive, and stays in the ring.
         */
        void remove()
        {
            Debug.info.msg(LOG_TAG, "LoaderEntry:remove: ", loaderName);

            if (eldestChild != null)
            {
                ClassLoader eldestLoader = (ClassLoader)
                        eldestChild.loaderRef.get();
                if (eldestLoader != null)
                {
                    Debug.err.msg(LOG_TAG, "LoaderEntry:remove: eldestChild ",
							eldestChild.loaderName);
                }

                eldestChild = null;
                return;
            }

            prevSib.nextSib = nextSib;
            nextSib.prevSib = prevSib;

            if (parent.eldestChild == this)
            {
                if (nextSib != this)
                {
                    parent.eldestChild = nextSib;
                }
                else
                {
                    parent.eldestChild = null;
                }
            }
        }
    }

    /**
     * Unchecked, so it passes through preProcess and the loader to the code that started the load.
     */
    protected class ClassPreprocessException extends RuntimeException {}

    protected class LoadNestingException extends ClassPreprocessException {}

    /**
     * Ties the class being processed to its defining loader and that loader's name. It gives
     * processors ways to load, read and parse classes they refer to.
     */
    protected class BaseLoaderHelper implements LoaderHelper
    {
        protected final String _className;
        protected final ClassLoader _loader;
        protected final String _loaderDesc;

        BaseLoaderHelper(String className, ClassLoader loader,
                String loaderDesc)
        {
            _className = className;
            _loader = loader;
            _loaderDesc = loaderDesc;

            if (_loader == null)
            {
                Debug.warn.msg(LOG_TAG, className, " BaseLoaderHelper: null loader");
            }
        }

        public String getClassName()
        {
            return _className;
        }

        public ClassLoader getLoader()
        {
            return _loader;
        }

        public String getLoaderDesc()
        {
            return _loaderDesc;
        }

        /**
         * Returns true at once when isLoadNeeded finds nothing to do. Otherwise it tries the
         * helper's own loader and then, if enabled, each sibling loader until one succeeds.
         */
        public boolean loadClass(String refClassName, String tag)
        {
            if (!isLoadNeeded(refClassName, tag))
            {
                return true;
            }
            Debug.info.msg(LOG_TAG, "LoaderHelper: loading ", refClassName, " ", _loaderDesc);

            if (loadClass(refClassName, _loader, _loaderDesc, tag))
            {
				return true;
			}

			if (USE_ALT_LOADER)
			{
				LoaderIterator ldIt = new LoaderIterator(_loader);
				while (ldIt.hasNext())
				{
					ClassLoader altLoader = (ClassLoader)ldIt.next();
					String altLoaderDesc = ldIt.getNameID(altLoader);
					Debug.info.msg(LOG_TAG, tag, ": ", _className,
						" retrying load for ", refClassName, " ", altLoaderDesc);
					if (loadClass(refClassName, altLoader, altLoaderDesc, tag))
					{
						return true;
					}
				}
			}

			return false;
        }

        protected boolean isLoadNeeded(String neededClassName, String why)
        {
            return ClassPrep.this.isLoadNeeded(
                    _className, neededClassName, why);
        }

        /**
         * A class counts as loaded when it no longer needs loading. A Class object obtained while
         * the class is still unregistered also counts as loaded, with a warning.
         */
        private boolean isLoaded(String refClassName, Class cl)
        {
            boolean isLoaded = !isLoadNeeded(refClassName, null);
            if (isLoaded && (cl == null))
            {
                Debug.info.msg(LOG_TAG, "LoaderHelper: ", refClassName, " loaded successfully");
            }
            else if (cl != null && !isLoaded)
            {
                Debug.warn.msg(LOG_TAG, "LoaderHelper: ", refClassName, " loaded without preprocess");
                isLoaded = true;
            }
            return isLoaded;
        }

        /**
         * Returns false whenever the helper's own loader is null, whichever loader is passed in.
         * Expected load failures, including a LoadNestingException such as setActive throws, keep
         * their type name for the warning. Any other Throwable is recorded, leaving errType null.
         */
        protected boolean loadClass(String neededClassName,
                ClassLoader loader, String loaderDesc, String tag)
        {
            if (_loader == null)
            {
                Log.warn.msg(LOG_TAG, "loadClass: null loader for ", neededClassName);
                return false;
            }

            Class cl = null;
            String errType = null;
            try
            {
                cl = loader.loadClass(neededClassName);
            }
            catch (LoadNestingException lne)
            {
                errType = lne.getClass().getName();
            }
            catch (NoClassDefFoundError ncdf)
            {
                errType = ncdf.getClass().getName();
            }
            catch (ClassNotFoundException cnfe)
            {
                errType = cnfe.getClass().getName();
            }
            catch (ClassCircularityError cce)
            {
                errType = cce.getClass().getName();
            }
            catch (Throwable th)
            {
                Log.recordException(th, _className);
            }

            if (cl == null)
            {
                Log.warn.msg(LOG_TAG, tag, ": ", _className, " unable to load ",
                        neededClassName, " ", errType, " ", loaderDesc);
                return false;
            }
            Log.info.msg(LOG_TAG, tag, ": ", _className, " loaded ", neededClassName, " ", loaderDesc);
            return true;
        }

        /**
         * Asks _envInfo for the bytes through the helper's loader, then through each parent in
         * turn; every parent is named through getLoaderDesc and may be registered lazily on the
         * way. If all of these fail, the loader's siblings are tried in LoaderIterator order, and
         * the first non-null result wins.
         */
        public byte[] readBytes(String className)
        {
            ClassLoader orgLoader = getLoader();
            String orgLoaderDesc = getLoaderDesc();
            // The bootstrap loader is null; the classes its classes refer to are read through the
            // system loader, whose parents end at the bootstrap loader.
            if (orgLoader == null)
            {
                orgLoader = ClassLoader.getSystemClassLoader();
            }

			ClassLoader loader = orgLoader;
			String loaderDesc = orgLoaderDesc;
			String loaderClassName = loader.getClass().getName();
            byte[] bytes = _envInfo.readBytes(loader, className);
            while (bytes == null)
            {
                loader = loader.getParent();
                if (loader == null)
                {
                    break;
                }

                loaderDesc = ClassPrep.this.getLoaderDesc(loader);
                loaderClassName = loader.getClass().getName();

                Debug.info.msg(LOG_TAG, "readBytes: trying ",
					loaderDesc);
                bytes = _envInfo.readBytes(loader, className);
            }

            if (bytes == null)
            {
                LoaderIterator ldIt = new LoaderIterator(orgLoader);
                while (ldIt.hasNext())
                {
                    loader = (ClassLoader)ldIt.next();
                    loaderDesc = ClassPrep.this.getLoaderDesc(loader);
                    if (loaderDesc.equals(orgLoaderDesc))
                    {
                            Debug.info.msg(LOG_TAG, "readbytes: skipping ", loaderDesc);
                    }

                    Debug.info.msg(LOG_TAG, "readBytes: trying ", loaderDesc);
                    bytes = _envInfo.readBytes(loader, className);
                    if (bytes != null)
                        break;
                }
            }
            if ((bytes == null) && _trace)
            {
                Debug.warn.msg(LOG_TAG, className, " readBytes() failed ",
                        loaderDesc, " ", loaderClassName);
            }

            return bytes;
        }

        /**
         * Reads the bytes through readBytes, then parses them and adds the class to the
         * Repository; the loader name only names the dump directory when parsing fails.
         */
        public JavaClass getJavaClass(String className)
        {
            byte[] bytecode = readBytes(className);
            if (bytecode == null)
            {
                return null;
            }

            return addJavaClass(className, bytecode, 0,
                    bytecode.length, _loaderDesc);
        }
    }


    /**
     * Iterates over the sibling loaders of a loader, meaning the other children of its parent
     * entry, starting from the eldest and leaving out the loader itself. Entries whose loaders
     * have been collected are removed as they are met. An unregistered or top-level loader yields
     * an empty iteration.
     */
    protected class LoaderIterator implements Iterator
    {
        private final ClassLoader orgLoader;

        private LoaderEntry nextEntry;
        private ClassLoader nextLoader;

        LoaderIterator(ClassLoader loader)
        {
            orgLoader = loader;

            LoaderEntry loaderEntry =
                    (LoaderEntry)_loaderEntryMap.get(loader);
            if (loaderEntry == null)
            {
                String parentDesc = "null";
                ClassLoader parent = loader.getParent();
                if (parent != null)
                {
                    LoaderEntry parentEntry =
                            (LoaderEntry)_loaderEntryMap.get(parent);
                    if (parentEntry == null)
                    {
                        parentDesc = parent.toString();
                    }
                    else
                    {
                        parentDesc = parentEntry.loaderName;
                    }
                }
                Log.err.msg(LOG_TAG, "no loader entry for ", loaderToString(loader),
						" parent ", parentDesc);

                return;
            }
            Log.info.msg(LOG_TAG, "LoaderIterator for ", loaderEntry.loaderName);
            findFirst(loaderEntry);
            // The loader may itself be the eldest child, in which case the iteration moves past
            // it.
            if (nextLoader == orgLoader)
            {
                findNext();
            }
        }

        private void findFirst(LoaderEntry loaderEntry)
        {
            LoaderEntry parentEntry = loaderEntry.parent;
            if (parentEntry == null)
            {
                Log.err.msg(LOG_TAG, "LoaderIterator: no parent for ",
						loaderEntry.loaderName);
                return;
            }

            // A dead eldest child is removed; remove then moves eldestChild forward and the loop
            // tries again.
            while (parentEntry.eldestChild != null)
            {
                LoaderEntry eldestSib = parentEntry.eldestChild;
                ClassLoader sibLoader = (ClassLoader)eldestSib.loaderRef.get();
                if (sibLoader != null)
                {
                    nextEntry = eldestSib;
                    nextLoader = sibLoader;
                    return;
                }

                eldestSib.remove();
            }
        }

        /**
         * Moves around the parent's ring and stops when it wraps back to the eldest child. Dead
         * entries met on the way are unlinked.
         */
        private LoaderEntry findNext()
        {
            LoaderEntry prev = nextEntry;
            nextEntry = null;
            nextLoader = null;

            while (prev.nextSib != prev.parent.eldestChild)
            {
                LoaderEntry nextSib = prev.nextSib;
                ClassLoader sibLoader = (ClassLoader)nextSib.loaderRef.get();
                if (sibLoader != null)
                {
                    nextEntry = nextSib;
                    nextLoader = sibLoader;
                    return nextSib;
                }

                nextSib.remove();
            }
            return null;
        }

        public boolean hasNext()
        {
            return (nextLoader != null);
        }

        /**
         * Returns the current loader and moves ahead, stepping over the original loader. Called
         * once the iteration is exhausted, it returns null.
         */
        public Object next()
        {
            ClassLoader retLoader = nextLoader;
			if (nextEntry != null)
			{
				Debug.info.msg(LOG_TAG, "LoaderIterator: trying ", nextEntry.loaderName);
			}

            findNext();
            if (nextLoader == orgLoader)
            {
                findNext();
            }

            return retLoader;
        }

        public void remove()
        {
            throw new UnsupportedOperationException("remove");
        }

        /**
         * Gives the registered dotted name of the loader, or "UnknownLoader" when it has no entry.
         */
        String getNameID(ClassLoader loader)
        {
            String nameID = "UnknownLoader";
            LoaderEntry loaderEntry = (LoaderEntry)_loaderEntryMap.get(loader);
            if (loaderEntry != null)
            {
                nameID = loaderEntry.loaderName;
            }

            return nameID;
        }
    }
}
