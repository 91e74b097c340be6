/*
 * Instrumented call sites call these static methods. Each thread gets a PathContext with caller
 * and callee metadata and a frame stack. pre turns a call and its caller frame into a CallPath
 * key, finds or creates a base probe point and its derived probe points, pushes a frame and counts
 * an arrival; post pops that frame to record response time, events and trace updates, so a
 * non-null PathContext from pre must reach the post for the same method. It also carries JDBC SQL
 * text from prepare to execute, canonicalizes SQL, maps exceptions to error probe points and
 * forwards trace-parent context. Flags are read once at class load; maps and counters are static
 * and shared.
 */
package com.renvolin.javaagent;

import com.renvolin.common.MetricControl;
import com.renvolin.common.MetricControlList;
import com.renvolin.common.ProbePoint;
import com.renvolin.common.TraceForwarding;
import com.renvolin.parser.sql.SqlParser;
import com.renvolin.system.SysTime;
import com.renvolin.util.Debug;
import com.renvolin.util.Log;
import com.renvolin.util.MapHelper;
import com.renvolin.util.PropertyFile;
import com.renvolin.util.PropertyMap;
import com.renvolin.util.PropertyMapFactory;
import com.renvolin.util.PropertyMapPredicate;
import com.renvolin.util.TwoWayMap;
import com.renvolin.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.axiondb.AxionCommand;
import org.axiondb.AxionException;
import org.axiondb.parser.AxionSqlParser;

/**
 * All shared state is static and per-thread data lives in PathContext objects; the private
 * constructor keeps outside code from creating instances.
 */
public class Indirect {
	private final static String LOG_TAG = "Indirect";
	/**
	 * Public so other agent classes can test the same trace switches; like every flag here they
	 * are final and fixed when the class loads, so a property change takes effect only when the
	 * class is loaded again.
	 */
	public final static boolean _trace;
	public final static boolean _sqlTrace;
	public final static boolean _ctxTrace;
	public final static boolean _profile;
	private final static boolean LOG_EXCEPTION_STACKTRACE;
	private final static boolean LOG_UNKNOWN_CALLERS;
	private final static boolean LOG_EMPTY_CONTEXT;
	private final static boolean LOG_PREPARE;
	private final static boolean LOG_SKIPPEDSQL;
	private final static boolean LOG_PROBEPOINT_STACK;
	private final static boolean LOG_SQL_PARSE_ERRORS;
	private final static boolean REPORT_THROWN_EXCEPTIONS;
	private final static boolean FORCE_WLI_TRACE;
	private final static boolean TX_TRACING_ENABLED;
	private final static boolean SUPPRESS_METRIC_UPDATES;
	private final static boolean SUPPRESS_PROBEPOINT_LOOKUPS;
	/**
	 * Package-visible so other classes in this package can read it; when set, each new PathContext
	 * gets dummyStackEntry, post skips its metric updates, and postArrivalOnly skips its pop
	 * checks.
	 */
	final static boolean SUPPRESS_STACK_OPS;
	private final static boolean SERVICE_CONTEXT_ONLY;
	/**
	 * Exact class name for which pre logs every call at info level, independent of _trace; null
	 * singles out no class.
	 */
	private final static String TRACE_CLASS;
	/**
	 * Package-visible for other classes in this package; defaults to 3 when the property is
	 * absent.
	 */
	final static int STACK_SNAPSHOT_RETRY_LIMIT;

	private final static boolean ARRIVAL_ONLY_SANITY;
	/**
	 * When set, preSQL drops any statement run on a thread with no PathContext or no app context,
	 * counting it instead of pushing a frame.
	 */
	private final static boolean SKIP_NOCONTEXT_SQL;
	/**
	 * Cap on distinct SQL strings, default 1000: past it preSQL reports new statements as
	 * "**overflow**" and getCanonicalSql returns its input unparsed.
	 */
	private final static int UNIQUE_SQL_LIMIT;
	/**
	 * Turns on getCanonicalSql in prePrepare and preSQL; CANONICAL_CACHE then keeps its results in
	 * _canonicalMap.
	 */
	private final static boolean CANONICAL_SQL;
	private final static boolean CANONICAL_CACHE;
	/**
	 * Chooses which one of the two parsers the second static block builds; the other stays null.
	 */
	private final static boolean USE_AXION_PARSER;
	/**
	 * When set, a non-empty servlet context path marks a full-path base, and
	 * createBaseIndirectProbePoint then adds numbered caller keys to probe points that carry
	 * contextRootID.
	 */
	private final static boolean JSP_FULL_PATH;
	/**
	 * When set, preSQL registers RAW_SQL_GENERATOR so the SQL text is offered as a rawSQL
	 * attribute.
	 */
	private final static boolean TRACE_RAW_SQL;
	/**
	 * Forces the wildcard into the httpRequest configuration, so HttpRequestGenerator collects
	 * every listed request field.
	 */
	private final static boolean HTTP_REQUEST_ALL;
	/**
	 * Decides what postPrepare does when a statement comes back with SQL different from the text
	 * already stored for it: keep the old text, or accept the new.
	 */
	private final static boolean ALLOW_SQL_STMT_REUSE;
	/**
	 * Substrings that block canonicalization: getCanonicalSql returns the SQL unchanged when it
	 * finds one of them.
	 */
	private final static String[] sqlAvoids;
	private final static boolean KEY_HACK;
	/**
	 * Joins class and method names in log lines, e.g. "Foo#bar".
	 */
	private final static String METHOD_SEPARATOR = "#";

	/**
	 * Keys setTopologicalContext copies from the host property map; missing ones are warned about
	 * and left out.
	 */
	private final static String[] TOPOLOGICAL_PROPERTY_KEYS = { "adminHostID", "adminPortID", "infrastructureID",
			"resourceID", "domainID", "nodeID", "clusterID", "containerID", "containerTypeID" };
	/**
	 * Keys that belong in a call context; hasCallContext looks for them to catch app or
	 * topological context carrying call identity, which would mix the two maps of a probe point.
	 */
	private final static String[] CALL_CONTEXT_KEYS = { "classID", "methodID", "callerClassID", "callerMethodID",
			"callerInstanceClassID", "instanceClassID", "instanceSuperClassID" };
	private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
	/**
	 * The generators have no instance fields, so one shared instance of each serves every thread;
	 * per-call input is handed over through setAttributeGenerator.
	 */
	private static final AttributeGenerator RAW_SQL_GENERATOR = new RawSqlGenerator();
	private static final AttributeGenerator HTTP_REQUEST_GENERATOR = new HttpRequestGenerator();
	/**
	 * Class#method names invokeMethod has already warned about, guarded by its own lock so each
	 * missing method is logged once.
	 */
	private static final List missingMethodList = new ArrayList();

	/**
	 * Creates and looks up ProbePoints, both the original instrumented ones and the indirect ones
	 * keyed by call and app context.
	 */
	private final static InstrumenterHelper _instHelper = InstrumenterHelper.getInstance("IndirectInstrumenter");

	/**
	 * Holds each thread's PathContext; getPathContext(true) fills it on first use and nothing here
	 * clears it.
	 */
	private final static ThreadLocal _localPathContext = new ThreadLocal();
	/**
	 * The PathContext of every live thread that made one, in creation order. Changes happen under
	 * the list's lock, and stack snapshots walk it under that lock to pair threads with contexts.
	 */
	private final static List _pathContextList = new ArrayList();
	/**
	 * Slots given so far, counted under _pathContextList's lock; a context's slot is its number.
	 */
	private static int _pathContextSlots;

	/**
	 * Maps a frozen CallPath to its base indirect probe point; updateProbePointMap adds entries
	 * and lookupBaseIndirectProbePoint reads them, so equal call paths share one probe point.
	 */
	private final static Map _probePointMap;
	/**
	 * Caches, by depth offset, the pair of numbered caller key names used for full-path context,
	 * so each pair of strings is built once.
	 */
	private final static TwoWayMap _fullPathMap;
	/**
	 * Connection to SQL text from prePrepare until postPrepare takes it back; a key already
	 * present means a prepare is still in progress on that connection. Weak keys let dropped
	 * connections fall out of the map.
	 */
	private final static Map _connMap;
	/**
	 * Statement to the SQL it was prepared or batched with, read by preSQL when execute has no SQL
	 * argument; every access synchronizes on the map.
	 */
	private final static Map _sqlMap;
	/**
	 * Statement to the connection that prepared it; preSQL reads it only to name the connection
	 * when no SQL was saved.
	 */
	private final static Map _stmtToConnMap;
	/**
	 * Connection or statement to its JDBC URL, filled by cacheConnectionString and read by
	 * getConnectString.
	 */
	private static Map connectStrings;
	/**
	 * Call counters are plain static fields, incremented without locking and printed by
	 * logCallStats.
	 */
	private static long _getContextCalls;
	private static long _setContextCalls;
	private static long _setCalleeContextCalls;
	private static long _clearContextCalls;
	private static long _getUpdatedContextCalls;
	private static long _getTopologicalContextCalls;
	private static long _getTraceParentContextCalls;
	private static long _setTraceParentContextCalls;
	private static long _clearTraceParentContextCalls;
	private static long _getOpaqueCalls;
	private static long _resetCallPathCalls;
	private static long _callCount;
	private static long _ppCount;
	private static long _logExCalls;
	private static long _updateCounterMetricCalls;
	private static long _prePrepareCalls;
	private static long _preServiceCalls;
	private static long _notReportingCount;
	/**
	 * _skippedSQLs counts context-free statements since the last one that had context and is reset
	 * then; _skippedSqlTotal only grows.
	 */
	private static int _skippedSQLs = 0;
	private static int _skippedSqlTotal = 0;
	/**
	 * _sqlStatements counts executes with an SQL argument and _preparedStatements those resolved
	 * through _sqlMap; logCallStats prints their ratio.
	 */
	private static int _sqlStatements;
	private static int _preparedStatements;
	/**
	 * Distinct SQL strings admitted so far, compared with UNIQUE_SQL_LIMIT in preSQL and
	 * getCanonicalSql.
	 */
	private static int _uniqueSqlStrings;
	private static int _sqlOverflows;
	private static int _sqlExecutes;
	/**
	 * Exactly one of these is non-null, chosen by USE_AXION_PARSER.
	 */
	private static SqlParser _sqlParser;
	private static AxionSqlParser _axionParser;
	/**
	 * Raw SQL to canonical SQL when CANONICAL_CACHE is on; synchronized, with weak keys.
	 */
	private static Map _canonicalMap;
	private static int _canonicalCalls;
	/**
	 * Elapsed milliseconds of parses that finished and of parses that threw, as totals and maxima,
	 * for the averages in logCallStats.
	 */
	private static long _canonicalMissTotal;
	private static long _canonicalMissMax;
	private static long _canonicalErrTotal;
	private static long _canonicalErrMax;
	private static int _canonicalCacheHits;
	private static int _canonicalCacheMisses;
	private static int _canonicalExceptions;

	/**
	 * Factory for the PropertyMaps used as app and call contexts; its contains check also decides
	 * whether an SQL string counts as new.
	 */
	private static PropertyMapFactory _mapFactory;
	/**
	 * Returned by prePrepare so the call site gets a non-null value; it has no thread and slot -1
	 * and is never put on _pathContextList.
	 */
	private final static PathContext DUMMY_PATHCONTEXT;

	/**
	 * Immutable host-identity map installed by setTopologicalContext; until then
	 * getTopologicalContext hands out EMPTY_MAP.
	 */
	private static Map topologicalContext;

	private static ThreadContentionMonitor _contentionMonitor;
	/**
	 * Set from the monitor's own check at class load; threads are registered and stats reported
	 * only when true.
	 */
	private static boolean THREAD_MONITORING_SUPPORTED;

	private final static ProbePoint dummyBipp;
	private final static StackEntry dummyStackEntry;
	/**
	 * Key lists for the positional value lists built in preService, preSQL and logException; each
	 * value list must add its values in exactly this key order.
	 */
	private static final ImmutableList CONTEXT_ROOT_KEY;
	private static final ImmutableList SERVICE_ENTRY_KEYS;
	private static final ImmutableList SQL_CONTEXT_KEYS;
	private static final ImmutableList ERROR_CONTEXT_KEYS;

	static {
		// Runs before the second static block, which depends on USE_AXION_PARSER already being
		// set; Java runs static initializers in source order.
		_trace = PropertyFile.getBoolean("Indirect.Trace");
		_sqlTrace = PropertyFile.getBoolean("Indirect.SQL.Trace");
		_ctxTrace = PropertyFile.getBoolean("Indirect.Context.Trace");
		_profile = PropertyFile.getBoolean("Indirect.Profile.Trace");
		LOG_EXCEPTION_STACKTRACE = PropertyFile.getBoolean("Indirect.LogExceptionStack.Trace");
		LOG_UNKNOWN_CALLERS = PropertyFile.getBoolean("Indirect.LogUnknownCallers.Trace");
		LOG_EMPTY_CONTEXT = PropertyFile.getBoolean("Indirect.LogEmptyContext.Trace");
		LOG_PREPARE = PropertyFile.getBoolean("Indirect.LogPrepareStatement.Trace");
		LOG_SKIPPEDSQL = PropertyFile.getBoolean("Indirect.LogSkippedSQL.Trace");
		LOG_PROBEPOINT_STACK = PropertyFile.getBoolean("Indirect.LogProbePointStack.Trace");
		LOG_SQL_PARSE_ERRORS = PropertyFile.getBoolean("Indirect.LogSQLParseErrors.Trace");
		REPORT_THROWN_EXCEPTIONS = PropertyFile.getBoolean("Indirect.ReportThrownExceptions.Trace");
		FORCE_WLI_TRACE = PropertyFile.getBoolean("Indirect.ForceWLITrace");
		TX_TRACING_ENABLED = PropertyFile.getBoolean("Indirect.EnableTransactionTracing", false);
		SUPPRESS_METRIC_UPDATES = PropertyFile.getBoolean("Indirect.SuppressMetricUpdates.Trace", false);
		SUPPRESS_PROBEPOINT_LOOKUPS = PropertyFile.getBoolean("Indirect.SuppressProbePointLookups.Trace", false);
		SUPPRESS_STACK_OPS = PropertyFile.getBoolean("Indirect.SuppressStackOps.Trace", false);
		SERVICE_CONTEXT_ONLY = PropertyFile.getBoolean("Indirect.ServiceContextOnly.Trace", false);
		TRACE_CLASS = PropertyFile.getString("Indirect.TraceClass");
		STACK_SNAPSHOT_RETRY_LIMIT = PropertyFile.getInt("Indirect.StackSnapshotRetryLimit", 3);
		ARRIVAL_ONLY_SANITY = PropertyFile.getBoolean("Indirect.ArrivalOnlySanity");
		SKIP_NOCONTEXT_SQL = PropertyFile.getBoolean("Indirect.SkipNoContextSQL");
		UNIQUE_SQL_LIMIT = PropertyFile.getInt("Indirect.SqlLimit", 1000);
		CANONICAL_SQL = PropertyFile.getBoolean("Indirect.CanonicalSql");
		CANONICAL_CACHE = PropertyFile.getBoolean("Indirect.CanonicalCache");
		USE_AXION_PARSER = PropertyFile.getBoolean("Indirect.UseAxionParser");
		JSP_FULL_PATH = PropertyFile.getBoolean("Indirect.JspFullPath", false);
		TRACE_RAW_SQL = PropertyFile.getBoolean("Indirect.TraceRawSQL", false);
		HTTP_REQUEST_ALL = PropertyFile.getBoolean("Indirect.HttpRequestAll", false);
		ALLOW_SQL_STMT_REUSE = PropertyFile.getBoolean("Indirect.AllowSqlStatementReuse", false);
		sqlAvoids = PropertyFile.getStrings("Indirect.FilterSQL");
	}

	static {
		KEY_HACK = true;
		_probePointMap = MapHelper.newConcurrentHashMap();
		_fullPathMap = new TwoWayMap();
		_connMap = new WeakHashMap();
		_sqlMap = new WeakHashMap();
		_stmtToConnMap = Collections.synchronizedMap(new WeakHashMap());
		connectStrings = Collections.synchronizedMap(new WeakHashMap());
		// Only the chosen parser is created, and its class name is logged so the choice shows in
		// the agent log.
		_sqlParser = USE_AXION_PARSER ? null : new SqlParser();
		_axionParser = USE_AXION_PARSER ? new AxionSqlParser() : null;
		Object parser = USE_AXION_PARSER ? _axionParser : _sqlParser;
		Log.info.msg(LOG_TAG, "SQL parser: ", parser.getClass().getName());

		_canonicalMap = Collections.synchronizedMap(new WeakHashMap());

		_mapFactory = PropertyMapFactory.getInstance("IndirectContext");
		DUMMY_PATHCONTEXT = new PathContext(null, -1);

		_contentionMonitor = new ThreadContentionMonitor();
		THREAD_MONITORING_SUPPORTED = _contentionMonitor.isSupported();

		// The key lists are shared by every call, so they are marked immutable: a generator that
		// adds keys copies them first. preService also marks whatever list getGeneratedAttributes
		// returns before handing it to pre.
		CONTEXT_ROOT_KEY = new ImmutableList(new String[] { "contextRootID" }).markImmutable();
		SERVICE_ENTRY_KEYS = new ImmutableList(new String[] { "contextRootID", "entryPointTypeID", "entryPointID" })
				.markImmutable();
		SQL_CONTEXT_KEYS = new ImmutableList(new String[] { "sqlStatementID", "jdbcConnectStringID" })
				.markImmutable();
		ERROR_CONTEXT_KEYS = new ImmutableList(new String[] { "errorClassID" }).markImmutable();

		// The fake probe point has a fixed class, method and entryPointID and a call context whose
		// caller fields are "n/a", so every suppressed lookup resolves to this one probe point.
		ProbePoint bipp = null;
		StackEntry entry = null;
		try {
			if (SUPPRESS_PROBEPOINT_LOOKUPS || SUPPRESS_STACK_OPS) {
				ProbePoint origPP = null;
				String fakeClassName = "com.renvolin.test.FakeClass";
				String fakeMethodName = "fakeMethod";
				origPP = _instHelper.getOrCreateProbePoint(fakeClassName, fakeMethodName);
				PropertyMap appContext = _mapFactory.newMap();
				appContext.put("entryPointID", "fakeEntryPoint");
				PropertyMap callContext = createCallContext(null, null, fakeClassName, fakeMethodName, fakeClassName,
						"java.lang.Object");
				bipp = createProbePoint(origPP, callContext, appContext, null);
				if (SUPPRESS_STACK_OPS) {
					entry = new StackEntry();
					entry.callerMetaData = appContext;
					entry.baseIndirectProbePoint = bipp;
					entry.metricControl = new MetricControl();
				}
			}
		} catch (Throwable th) {
			Log.recordException(th, LOG_TAG);
		}
		dummyBipp = bipp;
		dummyStackEntry = entry;
	}

	private Indirect() {
	}

	public static PropertyMapFactory getMapFactory() {
		return _mapFactory;
	}

	/**
	 * Returns null and logs an error when the helper knows no probe point with this ID.
	 */
	public static ProbePoint getProbePoint(int ppID) {
		if (_trace) {
			Debug.info.msg(LOG_TAG, "getProbePoint: ", ppID);
		}
		ProbePoint pp = _instHelper.getProbePoint(ppID);
		if (pp == null) {
			Log.err.msg(LOG_TAG, "getProbePoint: no ProbePoint for ID ", ppID);
		}
		return pp;
	}

	/**
	 * Hook for instrumented static initializers that threw; it only logs the class name and
	 * records the exception.
	 */
	public static void initializerException(String className, Throwable th) {
		Log.err.msg(LOG_TAG, "initializerException: ", className);
		Log.recordException(th, LOG_TAG);
	}

	public static PathContext getPathContext() {
		return getPathContext(false);
	}

	public static PathContext getOrCreatePathContext() {
		return getPathContext(true);
	}

	/**
	 * Never creates a PathContext, so a thread that has none reports false.
	 */
	public static boolean isExecutionContext() {
		PathContext pathCtx = getPathContext(false);
		if (pathCtx == null)
			return false;
		return pathCtx.isAppContext();
	}

	public static Map getContext() {
		return getContext(null);
	}

	/**
	 * With a null argument it creates the thread's PathContext if needed, so the result always
	 * comes from a real context; _profile adds a nanosecond timing line.
	 */
	public static Map getContext(PathContext pathCtx) {
		long before = _profile ? SysTime.nanoTime() : 0;
		_getContextCalls++;
		if (pathCtx == null)
			pathCtx = getPathContext(true);
		PropertyMap metaData = pathCtx.getAppContext();
		if (_ctxTrace) {
			Debug.info.msg(LOG_TAG, "getContext: ", Util.mapToString(metaData));
		}
		if (_profile) {
			long after = SysTime.nanoTime();
			Debug.info.msg(LOG_TAG, "getContext: profile: ", " total ", (after - before));
		}
		return metaData;
	}

	/**
	 * Unlike the one-argument form it never creates a context; null also comes back when the app
	 * context is null or empty, and the value is cast to String.
	 */
	public static String getContext(PathContext pathCtx, String key) {
		if (pathCtx == null) {
			pathCtx = getPathContext(false);
			if (pathCtx == null)
				return null;
		}
		Map metaData = pathCtx.getAppContext();
		if (metaData == null || metaData.isEmpty())
			return null;
		if (_ctxTrace) {
			Debug.info.msg(LOG_TAG, "getContext: ", key, " ", Util.mapToString(metaData));
		}
		return (String) metaData.get(key);
	}

	/**
	 * The addContext overloads create the thread context when pathCtx is null and return the
	 * context they used, so callers can keep passing it on.
	 */
	public static PathContext addContext(PathContext pathCtx, Map newContext) {
		if (_ctxTrace) {
			Debug.info.msg(LOG_TAG, "addContext: ", Util.mapToString(newContext));
		}
		if (pathCtx == null)
			pathCtx = Indirect.getPathContext(true);
		pathCtx.addCallerMetaData(newContext);
		return pathCtx;
	}

	/**
	 * Keys and values are paired by position. A key list not marked immutable is rejected with
	 * IllegalStateException before anything is added.
	 */
	public static PathContext addContext(PathContext pathCtx, ImmutableList contextKeyList, List contextValueList) {
		if (_ctxTrace) {
			Debug.info.msg(LOG_TAG, "addContext: ", listsToMapString(contextKeyList, contextValueList));
		}
		if (!contextKeyList.isImmutable())
			throw new IllegalStateException("contextKeyList must be marked immutable");
		if (pathCtx == null)
			pathCtx = Indirect.getPathContext(true);
		pathCtx.addCallerMetaData(contextKeyList, contextValueList);
		return pathCtx;
	}

	public static PathContext addContext(PathContext pathCtx, String propKey, String propValue) {
		if (_ctxTrace) {
			Debug.info.msg(LOG_TAG, "addContext: ", propKey, " = ", propValue);
		}
		if (pathCtx == null)
			pathCtx = Indirect.getPathContext(true);
		pathCtx.addCallerMetaData(propKey, propValue);
		return pathCtx;
	}

	/**
	 * Acts only when a context already exists; returns false without creating one, otherwise
	 * whatever addIfCallerMetaData returns.
	 */
	public static boolean addIfContext(PathContext pathCtx, String propKey, String propValue) {
		if (_ctxTrace) {
			Debug.info.msg(LOG_TAG, "addIfContext: ", propKey, " = ", propValue);
		}
		if (pathCtx == null) {
			pathCtx = Indirect.getPathContext(false);
			if (pathCtx == null)
				return false;
		}
		return pathCtx.addIfCallerMetaData(propKey, propValue);
	}

	/**
	 * Callee metadata is what pre later reads back through getCalleeContextKeyList and
	 * getCalleeContextValueList when no explicit callee lists are passed to it.
	 */
	public static PathContext addCalleeContext(PathContext pathCtx, Map newContext) {
		if (_ctxTrace) {
			Debug.info.msg(LOG_TAG, "addCalleeContext: ", Util.mapToString(newContext));
		}
		if (pathCtx == null)
			pathCtx = Indirect.getPathContext(true);
		pathCtx.addCalleeMetaData(newContext);
		return pathCtx;
	}

	public static PathContext addCalleeContext(PathContext pathCtx, ImmutableList contextKeyList,
			List contextValueList) {
		if (_ctxTrace) {
			Debug.info.msg(LOG_TAG, "addCalleeContext: ", listsToMapString(contextKeyList, contextValueList));
		}
		if (!contextKeyList.isImmutable())
			throw new IllegalStateException("contextKeyList must be marked immutable");
		if (pathCtx == null)
			pathCtx = Indirect.getPathContext(true);
		pathCtx.addCalleeMetaData(contextKeyList, contextValueList);
		return pathCtx;
	}

	/**
	 * checkMetaData removes classID and methodID from the caller's own map, so the argument is
	 * changed; the rest is merged into caller metadata.
	 */
	public static void setContext(Map metaData) {
		long before = _profile ? SysTime.nanoTime() : 0;
		_setContextCalls++;
		if (_ctxTrace) {
			Debug.info.msg(LOG_TAG, "setContext: ", Util.mapToString(metaData));
		}
		metaData = checkMetaData(metaData);
		PathContext pathCtx = Indirect.getPathContext(true);
		pathCtx.addCallerMetaData(metaData);
		if (_profile) {
			long after = SysTime.nanoTime();
			Debug.info.msg(LOG_TAG, "setContext: profile: ", " total ", (after - before));
		}
	}

	/**
	 * Entries are added one at a time, so every key and value must be a String or the cast throws.
	 */
	public static void setCalleeContext(Map metaData) {
		_setCalleeContextCalls++;
		if (_ctxTrace) {
			Debug.info.msg(LOG_TAG, "setCalleeContext: ", Util.mapToString(metaData));
		}
		metaData = checkMetaData(metaData);
		PathContext pathCtx = Indirect.getPathContext(true);
		Iterator it = metaData.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			pathCtx.addCalleeMetaData((String) entry.getKey(), (String) entry.getValue());
		}
	}

	/**
	 * Returns a fresh HashMap: merged caller metadata, then the top frame's app context laid over
	 * it, then caller identity from that frame's probe point. With an empty stack the three caller
	 * fields are "n/a"; with Foo#bar on top, callerClassID is Foo and callerMethodID is bar.
	 */
	public static Map getUpdatedContext(Map metaData) {
		_getUpdatedContextCalls++;
		if (_ctxTrace) {
			Debug.info.msg(LOG_TAG, "getUpdatedContext: ", Util.mapToString(metaData));
		}
		metaData = checkMetaData(metaData);
		PathContext pathCtx = Indirect.getPathContext(true);
		Map newContext = new HashMap(pathCtx.addCallerMetaData(metaData));

		StackEntry stackEntry = pathCtx.peek();
		if (stackEntry == null) {
			newContext.put("callerClassID", "n/a");
			newContext.put("callerMethodID", "n/a");
			newContext.put("callerInstanceClassID", "n/a");
		} else {
			ProbePoint bipp = stackEntry.baseIndirectProbePoint;
			Map appContext = bipp.getAppContext();
			if (appContext != null)
				newContext.putAll(appContext);
			newContext.put("callerClassID", bipp.getClassName());
			newContext.put("callerMethodID", bipp.getMethodName());
			Map callContext = bipp.getCallContext();
			String instanceClassID = (String) callContext.get("instanceClassID");
			newContext.put("callerInstanceClassID", instanceClassID);
		}
		// classID, methodID or instanceClassID here means call identity leaked into app context;
		// it is only logged, and the map is still returned.
		if (newContext.containsKey("classID") || newContext.containsKey("methodID")
				|| newContext.containsKey("instanceClassID")) {
			Debug.err.msg(LOG_TAG, "getUpdatedContext: illegal context: ", Util.mapToString(newContext));
		}
		return newContext;
	}

	/**
	 * Installs context that came from a remote caller. Call-context keys in the topological or app
	 * context throw IllegalStateException before anything changes; the trace parent is set first,
	 * then existing metadata is cleared so nothing from an earlier request on this thread
	 * survives, then topological and app context are added and the caller's call context is kept
	 * for the next probe point.
	 */
	public static void propagateContext(PathContext pathCtx, Map traceParentContext, Map topologicalContext,
			ImmutableList appContextKeyList, ImmutableList appContextValueList, Map callContext) {
		if (pathCtx == null)
			pathCtx = Indirect.getPathContext(true);
		if (topologicalContext != null && hasCallContext(topologicalContext)) {
			throw new IllegalStateException("illegal context");
		}
		if (appContextKeyList != null && hasCallContext(appContextKeyList)) {
			throw new IllegalStateException("illegal context");
		}
		if (traceParentContext != null) {
			setTraceParentContext(traceParentContext);
		} else {
			if (_ctxTrace)
				Debug.info.msg(LOG_TAG, "propagateContext: null traceParentContext");
		}
		pathCtx.clearMetaData();
		if (topologicalContext != null) {
			pathCtx.addCallerMetaData(topologicalContext);
		} else {
			if (_ctxTrace)
				Debug.info.msg(LOG_TAG, "propagateContext: null topologicalContext");
		}
		if (appContextKeyList != null) {
			pathCtx.addCallerMetaData(appContextKeyList, appContextValueList);
		} else {
			if (_ctxTrace)
				Debug.info.msg(LOG_TAG, "propagateContext: null topologicalContext");
		}
		// A propagated call context must name classID, methodID and instanceClassID of the remote
		// caller; missing ones are logged with a stack trace, but the context is still kept.
		if (callContext != null) {
			pathCtx.setPropagatedCallContext(callContext);
			String callerClassName = (String) callContext.get("classID");
			String callerMethodName = (String) callContext.get("methodID");
			String callerInstanceClassName = (String) callContext.get("instanceClassID");
			if (callerClassName == null || callerMethodName == null || callerInstanceClassName == null) {
				Debug.err.msg(LOG_TAG, "createCallContext: incomplete propagated context: ",
						Util.mapToString(callContext));
				Debug.recordException(new StackTrace("incomplete context"), LOG_TAG + ":propagateContext");
			}
		} else {
			if (_ctxTrace)
				Debug.info.msg(LOG_TAG, "propagateContext: null callContext");
		}
	}

	/**
	 * Turns the app map into parallel key and value lists; getValueList throws
	 * IllegalStateException if any key maps to null.
	 */
	public static void propagateContext(PathContext pathCtx, Map traceParentContext, Map topologicalContext,
			Map appContext, Map callContext) {
		if (pathCtx == null)
			pathCtx = Indirect.getPathContext(true);
		ImmutableList contextKeyList = null;
		ImmutableList contextValueList = null;
		if (appContext != null) {
			contextKeyList = new ImmutableList(appContext.keySet());
			contextKeyList.markImmutable();
			contextValueList = getValueList(pathCtx, appContext, contextKeyList);
		}
		propagateContext(pathCtx, traceParentContext, topologicalContext, contextKeyList, contextValueList, callContext);
	}

	/**
	 * Modifies the given map: classID and methodID are removed and reported, while other
	 * call-context keys are only reported and stay in the map.
	 */
	private static Map checkMetaData(Map metaData) {
		String classID = (String) metaData.remove("classID");
		String methodID = (String) metaData.remove("methodID");
		if (classID != null || methodID != null) {
			Debug.err.msg(LOG_TAG, "checkMeta: illegal context, classID ", classID, " methodID ", methodID);
			Debug.recordException(new StackTrace("illegal context"), LOG_TAG);
		}
		if (hasCallContext(metaData)) {
			Debug.err.msg(LOG_TAG, "appContext has callContext: ", Util.mapToString(metaData));
			Log.recordException(new StackTrace("illegal context"), LOG_TAG);
		}
		return metaData;
	}

	/**
	 * Example: keys [a, b] with values [1, 2] give {a="1",b="2"}; lists of unequal size give a
	 * message with both sizes instead.
	 */
	private static String listsToMapString(List keyList, List valueList) {
		int size = keyList.size();
		if (size != valueList.size()) {
			return new StringBuffer().append("{ bad List mapping, key size = ").append(size).append(" value size ")
					.append(valueList.size()).append(" }").toString();
		}
		StringBuffer sb = new StringBuffer("{");
		for (int k = 0; k < size; k++) {
			if (k > 0)
				sb.append(',');
			sb.append(keyList.get(k)).append('=').append('"').append(valueList.get(k)).append('"');
		}
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Builds a new map, marks it immutable and only then assigns the static reference; keys
	 * missing from the property map are warned about and skipped.
	 */
	static void setTopologicalContext(Map propMap) {
		PropertyMap topMap = _mapFactory.newMap();
		for (int k = 0; k < TOPOLOGICAL_PROPERTY_KEYS.length; k++) {
			String key = TOPOLOGICAL_PROPERTY_KEYS[k];
			String value = (String) propMap.get(key);
			if (value == null) {
				Log.warn.msg(LOG_TAG, "setTopologicalContext: property not found: ", key);
				continue;
			}
			if (_ctxTrace)
				Debug.info.msg(LOG_TAG, "setTopologicalContext: ", key, " = ", value);
			topMap.put(key, value);
		}
		topMap.markImmutable();
		topologicalContext = topMap;
	}

	public static Map getTopologicalContext() {
		_getTopologicalContextCalls++;
		if (topologicalContext == null)
			return PropertyMapFactory.EMPTY_MAP;
		else
			return topologicalContext;
	}

	/**
	 * Does nothing when the thread has no context; never creates one.
	 */
	public static void clearContext(PathContext pathCtx) {
		_clearContextCalls++;
		if (pathCtx == null) {
			pathCtx = Indirect.getPathContext(false);
			if (pathCtx == null)
				return;
		}
		pathCtx.clearMetaData();
	}

	/**
	 * Gives an outbound call the context for its remote side. Returns null when the thread has no
	 * context or an empty stack, or when tracing is on but no trace buffer is open. Otherwise the
	 * top frame is marked as an exit point, which checkTraceEvent later uses to assign a trace ID;
	 * any Throwable is logged and whatever was built so far is returned.
	 */
	public static Map getTraceParentContext() {
		_getTraceParentContextCalls++;
		Map parentContext = null;
		try {
			PathContext pathCtx = Indirect.getPathContext(false);
			if (pathCtx == null || pathCtx.depth() == 0)
				return null;
			TraceContext traceCtx = pathCtx.traceContext;
			TraceBuffer tb = traceCtx.traceBuffer;
			if (TX_TRACING_ENABLED && tb == null) {
				if (_trace)
					Debug.info.msg(LOG_TAG, "getTraceParentContext: null TraceBuffer");
				return parentContext;
			}
			StackEntry entry = pathCtx.peek();
			parentContext = getTraceParentContext(traceCtx, tb, entry);
			if (_trace && parentContext != null && !parentContext.isEmpty())
				Debug.info.msg(LOG_TAG, "getTraceParentContext: ", Util.mapToString(parentContext));
			entry.isExitPoint = true;
		} catch (Throwable th) {
			Log.recordException(th, LOG_TAG + ":getTraceParentContext");
		}
		return parentContext;
	}

	/**
	 * Forwarding state 2 stops propagation with null. A depth limit of 0 or a reached breadth
	 * limit changes the state to 3 and stores it on the forwarding object before its map is taken.
	 * With no forwarding object an empty HashMap is used, and with no trace buffer no event IDs
	 * are added.
	 */
	private static Map getTraceParentContext(TraceContext traceCtx, TraceBuffer tb, StackEntry entry) {
		Map parentContext = null;
		int forwardingState = 0;
		TraceForwarding tf = traceCtx.traceForwarding;
		if (tf != null) {
			forwardingState = tf.getTraceForwardingState();
			if (forwardingState == 2) {
				if (_trace)
					Debug.info.msg(LOG_TAG, "getParentTraceContext: ", forwardingState);
				return null;
			}
			if (tf.getTransactionDepthLimit() == 0) {
				forwardingState = 3;
			} else {
				int breadthLimit = tf.getTransactionBreadthLimit();
				if (traceCtx.isBreadthLimit(breadthLimit))
					forwardingState = 3;
			}
			tf.setTraceForwardingState(forwardingState);
			parentContext = tf.toContextMap();
		} else {
			parentContext = new HashMap();
		}

		if (tb != null) {
			int traceSlot = 0;
			int nextChild = 0;
			if (entry != null) {
				traceSlot = entry.traceSlot;
				// assign a child id, in case there is a downstream request
				nextChild = entry.traceNextChild++;
			}

			Events.addTraceParentContext(parentContext, tb, traceSlot);
			// parentNextChildID is the frame's child counter before the increment: the first
			// outbound call from a frame gets 0, the next 1.
			parentContext.put("parentNextChildID", Integer.toString(nextChild));

			// set root event id if not set
			if (!parentContext.containsKey("rootEventID")) {
				// A missing rootEventID is taken from parentEventID, so on the first hop the
				// current event is named as the root.
				String rootEventID = (String) parentContext.get("parentEventID");
				parentContext.put("rootEventID", rootEventID);
			}
		}
		if (_trace) {
			Debug.info.msg(LOG_TAG, "getTraceParentContext: ", Util.mapToString(parentContext));
		}
		return parentContext;
	}

	/**
	 * No-op unless transaction tracing is enabled. An existing forwarding object is replaced with
	 * a warning, and if a trace buffer is already open its parent context is updated as well.
	 * Errors are logged, never thrown.
	 */
	public static void setTraceParentContext(Map traceParentContext) {
		if (!TX_TRACING_ENABLED)
			return;
		_setTraceParentContextCalls++;
		try {
			if (_trace) {
				Debug.info.msg(LOG_TAG, "setTraceParentContext: ", Util.mapToString(traceParentContext));
			}
			PathContext pathCtx = Indirect.getPathContext(true);
			TraceContext traceCtx = pathCtx.traceContext;
			if (traceCtx.traceForwarding != null) {
				Debug.warn.msg(LOG_TAG, "setTraceParentContext: existing context: ",
						traceCtx.traceForwarding.toString(), " new ", Util.mapToString(traceParentContext));
			}
			traceCtx.traceForwarding = new TraceForwarding(traceParentContext);
			TraceBuffer tb = traceCtx.traceBuffer;
			if (tb != null) {
				Debug.warn.msg(LOG_TAG, "setTraceParentContext", " trace in progress");
				Map parentContext = traceCtx.traceForwarding.getAttributeMap();
				Events.setTraceParentContext(tb, parentContext);
			}

		} catch (Throwable th) {
			Log.recordException(th, LOG_TAG + ":setTraceParentContext");
		}
	}

	/**
	 * Drops only the forwarding object; an open trace buffer is left alone.
	 */
	public static void clearTraceParentContext() {
		if (!TX_TRACING_ENABLED)
			return;
		_clearTraceParentContextCalls++;
		PathContext pathCtx = Indirect.getPathContext(false);
		if (pathCtx == null)
			return;
		if (_trace && pathCtx.traceContext.traceForwarding != null) {
			Debug.info.msg(LOG_TAG, "clearTraceParentContext");
		}
		pathCtx.traceContext.traceForwarding = null;
	}

	/**
	 * Reads a named object from the top frame's MetricControl; null when the thread has no
	 * context, an empty stack, or on any error.
	 */
	public static Object getOpaque(String name) {
		_getOpaqueCalls++;
		Object opaqueObj = null;
		try {
			PathContext pathCtx = Indirect.getPathContext(false);
			if (pathCtx == null)
				return null;
			if (pathCtx.depth() == 0)
				return null;
			StackEntry entry = pathCtx.peek();
			MetricControl mc = entry.metricControl;
			opaqueObj = mc.getOpaque(name);
			if (_trace && (opaqueObj != null))
				Debug.info.msg(LOG_TAG, "getOpaque: ", name, " ", opaqueObj.toString());
		} catch (Throwable th) {
			Log.recordException(th, LOG_TAG + ":getOpaque");
		}
		return opaqueObj;
	}

	/**
	 * pre and getMetricControl treat a top frame flagged isVirtualStackBase as having no caller,
	 * so the next call after the base counts as an entry point; non-empty metadata is then added
	 * as caller context.
	 */
	public static void resetCallPath(Map newMetaData) {
		_resetCallPathCalls++;
		PathContext pathCtx = Indirect.getPathContext(true);
		pathCtx.setVirtualStackBase();
		if (newMetaData != null && newMetaData.size() > 0) {
			pathCtx.addCallerMetaData(newMetaData);
		}
	}

	public static void resetCallPath(ImmutableList keyList, ImmutableList valueList) {
		_resetCallPathCalls++;
		PathContext pathCtx = Indirect.getPathContext(true);
		pathCtx.setVirtualStackBase();
		if (keyList != null && keyList.size() > 0) {
			pathCtx.addCallerMetaData(keyList, valueList);
		}
	}

	private static PathContext getPathContext(boolean create) {
		PathContext pathCtx = (PathContext) _localPathContext.get();
		if (pathCtx == null && create) {
			if (_profile) {
				for (int k = 0; k < 10; k++)
					checkNanoTimer();
			}
			synchronized (_pathContextList) {
				// Contexts of threads that have ended are dropped, so that a pool replacing its
				// workers does not keep every old thread; slots are counted apart, so none is
				// given twice.
				for (Iterator it = _pathContextList.iterator(); it.hasNext();) {
					if (!((PathContext) it.next()).thread.isAlive())
						it.remove();
				}
				int slot = _pathContextSlots++;
				pathCtx = new PathContext(Thread.currentThread(), slot);
				_pathContextList.add(pathCtx);
			}
			pathCtx.scratchPath = new CallPath();
			if (SUPPRESS_STACK_OPS)
				pathCtx.fakeStackEntry = dummyStackEntry;
			_localPathContext.set(pathCtx);
			if (THREAD_MONITORING_SUPPORTED) {
				_contentionMonitor.addThread(Thread.currentThread());
			}
		}
		return pathCtx;
	}

	/**
	 * Samples the nanosecond clock 100000 times in a row and logs the smallest and largest gaps
	 * and the average; e.g. 5000000 ns elapsed gives an average of 50 ns per sample.
	 */
	private static void checkNanoTimer() {
		long before = SysTime.nanoTime();
		long last = before;
		long min = Long.MAX_VALUE;
		long max = 0;
		for (int k = 0; k < 100000; k++) {
			long now = SysTime.nanoTime();
			long delta = now - last;
			if (delta > max) {
				max = delta;
			}
			if (delta < min) {
				min = delta;
			}
			last = now;
		}
		long avg = (last - before) / 100000;
		Debug.info.msg(LOG_TAG, new StringBuffer().append("checkNanoTimer: profile: min ").append(min)
				.append(" avg ").append(avg).append(" max ").append(max).toString());
	}

	/**
	 * IDs of 0 or less never report; otherwise reporting means the low byte of the first entry of
	 * the probe point's metric row is non-zero.
	 */
	public boolean isReporting(int ppID) {
		if (ppID <= 0)
			return false;
		int[] metricRow = Metrics.getMetricRow(ppID);
		return ((metricRow[0] & Metrics.FLAG_MASK) != 0);
	}

	/**
	 * Does the same lookup as pre, including creating probe points, but pushes no frame and counts
	 * no arrival; preService uses it to get the MetricControl that decides which request
	 * attributes to generate. Returns null on an error reading callee context or when nothing
	 * reports.
	 */
	public static MetricControl getMetricControl(PathContext pathCtx, ProbePoint origPP, String className,
			String methodName, Object calleeObj) {

		ImmutableList calleeContextKeyList = null;
		ImmutableList calleeContextValueList = null;
		try {
			if (pathCtx == null)
				pathCtx = Indirect.getPathContext(true);
			calleeContextKeyList = pathCtx.getCalleeContextKeyList();
			calleeContextValueList = pathCtx.getCalleeContextValueList();
		} catch (Throwable th) {
			Log.recordException(th, "Indirect:getMetricControl: " + className + METHOD_SEPARATOR + methodName + " "
					+ origPP.getProbePointID());
			return null;
		}

		PropertyMap callerContext = pathCtx.getCallerContext();

		StackEntry prevEntry = pathCtx.peek();
		if (prevEntry != null && prevEntry.isVirtualStackBase)
			prevEntry = null;
		boolean isEntryPoint = (prevEntry == null);

		// contextSize is cumulative: the caller frame already holds the sum for the chain above
		// it, then caller metadata and callee keys are added. E.g. 2 from the frame, 1 caller
		// entry and 1 callee key give 4; only 0 means no context.
		int contextSize = (prevEntry != null) ? prevEntry.contextSize : 0;
		if (callerContext != null)
			contextSize += callerContext.size();
		if (calleeContextKeyList != null)
			contextSize += calleeContextKeyList.size();
		boolean hasContext = (contextSize > 0);

		CallPath scratchPath = pathCtx.scratchPath;
		int methodIndex = (origPP != null) ? origPP.getMethodIndex() : -1;
		scratchPath.init(pathCtx, prevEntry, className, methodName, methodIndex, calleeObj, callerContext,
				calleeContextKeyList, calleeContextValueList);

		// lookup existing, or create new, base IndirectProbePoint
		// derived ProbePoints are created as needed
		ProbePoint bipp = getOrCreateProbePoints(pathCtx, origPP, scratchPath, isEntryPoint, hasContext, false);

		MetricControlList mcList = null;
		MetricControl mc = null;
		if (bipp != null) {
			mcList = bipp.getMetricControlList();
			if (mcList != null)
				mc = mcList.getMetricControl(isEntryPoint, hasContext);
		}
		return mc;
	}

	/**
	 * Hook for servlet service calls: builds context-root metadata, plus entry type and servlet
	 * class when the stack is empty, then runs pre with generated HTTP attributes. Any Throwable
	 * is logged and null returned, which post treats as no frame.
	 */
	public static PathContext preService(ProbePoint origPP, String className, String methodName, Object calleeObj,
			Object pathObj, Object httpRequestObj) {
		_preServiceCalls++;
		String ctxPath = null;
		try {
			PathContext pathCtx = Indirect.getPathContext(true);
			ctxPath = (String) pathObj;
			if (_trace) {
				Debug.info.msg(LOG_TAG, "preService: ", className, METHOD_SEPARATOR, methodName, " ",
						origPP.getProbePointID());
				Debug.info.msg(LOG_TAG, "preService: ", className, METHOD_SEPARATOR, methodName, " ctxPath ", ctxPath);
			}
			// Context root normalization: null or empty gives "/", "shop" gives "/shop" and
			// "/shop" stays; only a non-empty path can start a full-path base.
			String contextRoot = "/";
			if (ctxPath == null) {
				Log.err.msg(LOG_TAG, "preService: null ContextPath");
			} else if (ctxPath.length() == 0) {
				if (_trace)
					Debug.info.msg(LOG_TAG, "preService: empty ContextPath");
			} else {
				contextRoot = ctxPath;
				if (JSP_FULL_PATH) {
					pathCtx.setFullPathBase();
				}
			}
			if (contextRoot.charAt(0) != '/')
				contextRoot = "/" + contextRoot;
			if (_trace)
				Debug.info.msg(LOG_TAG, "preService: contextRoot ", contextRoot);

			// Values go into the context's scratch list in key order: the context root for
			// CONTEXT_ROOT_KEY, then "servlet" and the class name when depth 0 switches to
			// SERVICE_ENTRY_KEYS.
			ImmutableList keyList = CONTEXT_ROOT_KEY;
			ImmutableList valueList = pathCtx.getScratchList();
			valueList.add(contextRoot);

			if (pathCtx.depth() == 0) {
				keyList = SERVICE_ENTRY_KEYS;
				valueList.add("servlet");
				valueList.add(className);
			}

			// In context-only mode the values are built but no frame is pushed and null is
			// returned, so the matching post returns at once.
			if (SERVICE_CONTEXT_ONLY) {
				if (_trace) {
					if (pathCtx.depth() == 0)
						Debug.info.msg(LOG_TAG, "preService: contextOnly, entry point: ", className, METHOD_SEPARATOR,
								methodName, " ", ctxPath);
					else
						Debug.info.msg(LOG_TAG, "preService: contextOnly: not entry point: ", className,
								METHOD_SEPARATOR, methodName, " ", ctxPath);
				}
				return null;
			}

			// The generator is set before getMetricControl and cleared after pre, so the HTTP
			// request is read while this call's frame is being set up; getGeneratedAttributes may
			// return a different key list carrying the extra attributes.
			pathCtx.setAttributeGenerator(HTTP_REQUEST_GENERATOR, httpRequestObj);
			MetricControl mc = getMetricControl(pathCtx, origPP, className, methodName, calleeObj);
			keyList = pathCtx.getGeneratedAttributes(mc, keyList, valueList);
			keyList.markImmutable();
			PathContext returnPathCtx = pre(pathCtx, origPP, className, methodName, calleeObj, keyList, valueList);
			pathCtx.clearAttributeGenerator();
			return returnPathCtx;
		} catch (Throwable th) {
			Log.err.msg(LOG_TAG, "preService: ", className, METHOD_SEPARATOR, methodName, " ", ctxPath);
			Log.recordException(th, LOG_TAG + ":preService");
			return null;
		}
	}

	/**
	 * Saves the SQL being prepared on this connection for postPrepare. A second prepare on a
	 * connection whose SQL hasn't been collected yet returns null, so only the outer call is
	 * tracked. Normally returns DUMMY_PATHCONTEXT, also after a caught error, and null for null or
	 * non-String SQL.
	 */
	public static PathContext prePrepare(String className, String methodName, Object connection, Object sql) {
		try {
			if (sql == null) {
				Log.err.msg(LOG_TAG, "prePrepare: ", className, METHOD_SEPARATOR, methodName, " ",
						connection.toString(), " null sql");
				return null;
			}
			if (_sqlTrace) {
				Debug.info.msg(LOG_TAG, "prePrepare: ", className, METHOD_SEPARATOR, methodName, " ",
						connection.toString(), " ", sql.toString());
			}
			if (LOG_PREPARE) {
				Debug.warn.recordException(new StackTrace("prepareStatement() call"), LOG_TAG);
			}
			try {
				String sqlString = (String) sql;
				// The containment check and the put share one lock, so two threads can't both
				// register the same connection; SQL is canonicalized before storing so preSQL sees
				// the canonical text.
				synchronized (_connMap) {
					_prePrepareCalls++;
					if (_connMap.containsKey(connection)) {
						if (_sqlTrace) {
							Debug.warn.msg(LOG_TAG, "prePrepare: nested call: ", connection.toString());
						}
						return null;
					}
					if (CANONICAL_SQL)
						sqlString = getCanonicalSql(sqlString);
					_connMap.put(connection, sqlString);
				}
			} catch (ClassCastException cce) {
				Log.err.msg(LOG_TAG, "prePrepare: ", connection.toString(), " expecting String, got ",
						sql.getClass().getName());
				return null;
			}
		} catch (Throwable th) {
			logErr("prePrepare", className, methodName, connection, sql);
			Log.recordException(th, LOG_TAG + ":prePrepare()");
		}
		return DUMMY_PATHCONTEXT;
	}

	/**
	 * Moves the saved SQL from the connection to the returned statement. The
	 * statement-to-connection link is stored first, even when no SQL was saved; the connect string
	 * is cached under the statement only after the SQL has moved.
	 */
	public static void postPrepare(String className, String methodName, Object connection, Object statement) {
		try {
			if (statement == null) {
				Log.err.msg(LOG_TAG, "postPrepare: ", className, METHOD_SEPARATOR, methodName, " ",
						connection.toString(), " null statement");
				return;
			}
			if (_sqlTrace) {
				Debug.info.msg(LOG_TAG, "postPrepare: ", className, METHOD_SEPARATOR, methodName, " ",
						connection.toString(), " ", statement.toString());
			}
			_stmtToConnMap.put(statement, connection);
			String sql = null;
			synchronized (_connMap) {
				sql = (String) _connMap.remove(connection);
				if (sql == null) {
					Log.err.msg(LOG_TAG, "postPrepare: ", className, METHOD_SEPARATOR, methodName, " ",
							connection.toString(), " no saved sql");
					return;
				}
			}
			// If the statement already had different SQL and reuse isn't allowed, the old text is
			// put back; equal text or allowed reuse keeps the new text.
			synchronized (_sqlMap) {
				String oldSQL = (String) _sqlMap.put(statement, sql);
				if (oldSQL == null) {
					if (_sqlTrace) {
						Debug.info.msg(LOG_TAG, "postPrepare: adding ", statement.toString(), " ", sql.toString(),
								" mapSize ", _sqlMap.size());
					}
				} else if ((!ALLOW_SQL_STMT_REUSE) && (!sql.equals(oldSQL))) {
					Debug.err.msg(LOG_TAG, "postPrepare: existing ", statement.toString(), " old ", oldSQL.toString(),
							" new ", sql.toString());
					_sqlMap.put(statement, oldSQL);
				} else {
					if (_sqlTrace) {
						Debug.warn.msg(LOG_TAG, "postPrepare: reused \"", statement.toString(), "\" ",
								oldSQL.toString());
					}
				}
			}
			String connectString = getConnectString(connection);
			if (connectString != null) {
				cacheConnectionString(statement, connectString);
			}
		} catch (Throwable th) {
			logErr("postPrepare", className, methodName, connection, statement);
			Log.recordException(th, LOG_TAG + ":postPrepare()");
		}
		return;
	}

	/**
	 * Runs at statement execution. SQL comes from the String argument when there is one, otherwise
	 * from the text saved for the statement at prepare or batch time; with no text found it logs
	 * and returns null with no frame. The SQL and connect string become the callee context of an
	 * ordinary pre call.
	 */
	public static PathContext preSQL(ProbePoint origPP, String className, String methodName, Object calleeObj,
			Object calleeArg) {
		if (_sqlTrace) {
			Debug.info.msg(LOG_TAG, origPP.toString(), " ", className, METHOD_SEPARATOR, methodName,
					(calleeObj != null) ? calleeObj.toString() : "",
					(calleeArg != null) ? calleeArg.toString() : "");
		}
		_sqlExecutes++;
		boolean logSkippedSQL = false;
		try {
			PathContext pathCtx = Indirect.getPathContext(false);
			// When skipping is on, a context-free execute returns null without creating a
			// PathContext; the first execute with context logs how many were skipped since the
			// last one and resets that count.
			if (SKIP_NOCONTEXT_SQL) {
				if (pathCtx == null || !pathCtx.isAppContext()) {
					_skippedSQLs++;
					_skippedSqlTotal++;
					if (LOG_SKIPPEDSQL) {
						Debug.info.msg(LOG_TAG, "preSQL: ", className, METHOD_SEPARATOR, methodName,
								" no context, skipping ", calleeObj.toString(), " ",
								(calleeArg == null) ? "null" : calleeArg.toString());
						Debug.warn.recordException(new StackTrace("skipped sql"), LOG_TAG);
						logSkippedSQL = true;
					}
					return null;
				}
				int skippedSQLs = _skippedSQLs;
				_skippedSQLs = 0;
				if (_sqlTrace && skippedSQLs > 0) {
					Debug.info.msg(LOG_TAG, "preSQL: skipped ", skippedSQLs, " calls with no context");
				}
			}
			if (pathCtx == null)
				pathCtx = Indirect.getPathContext(true);
			if (_sqlTrace) {
				Map metaData = pathCtx.getCallerContext();
				Debug.info.msg(LOG_TAG, "preSQL: ", className, METHOD_SEPARATOR, methodName, " ", calleeObj.toString(),
						" ", (calleeArg == null) ? "null" : calleeArg.toString(), " ", Util.mapToString(metaData));
			}
			String sqlString = null;
			// if there was a String argument, assume we have raw SQL
			if (calleeArg != null) {
				try {
					sqlString = (String) calleeArg;
					if (TRACE_RAW_SQL) {
						pathCtx.setAttributeGenerator(RAW_SQL_GENERATOR, sqlString);
					}
				} catch (ClassCastException cce) {
					Log.err.msg(LOG_TAG, "preSQL: ", className, METHOD_SEPARATOR, methodName,
							" calleeArg not String: ", calleeArg.getClass().getName());
					Log.recordException(new Exception(), LOG_TAG + ":preSQL");
					return null;
				}
				if (CANONICAL_SQL)
					sqlString = getCanonicalSql(sqlString);
				_sqlStatements++;
			}
			// otherwise, look up the SQL saved for the prepared statement
			else {
				// Reads under the same lock that postPrepare and addBatch write under, since a
				// WeakHashMap must not be read while another thread changes it.
				synchronized (_sqlMap) {
					sqlString = (String) _sqlMap.get(calleeObj);
				}
				if (sqlString == null) {
					Object connection = _stmtToConnMap.get(calleeObj);
					Log.err.msg(LOG_TAG, "preSQL: ", className, METHOD_SEPARATOR, methodName, " no saved SQL for ",
							calleeObj.toString(), " ",
							(connection != null) ? connection.toString() : "connection unknown");

					return null;
				}
				if (TRACE_RAW_SQL) {
					pathCtx.setAttributeGenerator(RAW_SQL_GENERATOR, sqlString);
				}
				_preparedStatements++;
			}
			// Text longer than 2550 characters is cut to 2550 and trailing blanks then dropped: if
			// characters 2545 to 2549 are blanks the loop stops at 2544 and 2545 characters
			// remain. The original is kept for the truncation warning.
			String origSqlString = sqlString;
			// truncate long SQL, dropping trailing blanks
			if (origSqlString.length() > 2550) {
				int lastNonWhiteSpace = 2550;
				while (origSqlString.charAt(--lastNonWhiteSpace) == ' ') {
				}
				sqlString = origSqlString.substring(0, lastNonWhiteSpace + 1);
			}
			// Empty SQL gets the placeholder "**empty**" so it still has a key value.
			if (sqlString.length() == 0)
				sqlString = "**empty**";
			if (logSkippedSQL) {
				Debug.info.msg(LOG_TAG, "preSQL: skipped SQL: ", sqlString);
			}
			// Strings the map factory already holds are not new. A new one is admitted while under
			// UNIQUE_SQL_LIMIT; after that it is replaced by "**overflow**", the agent is told of
			// the overflow, and every such statement reports under that one value.
			if (!_mapFactory.contains(sqlString)) {
				if (_uniqueSqlStrings < UNIQUE_SQL_LIMIT) {
					_uniqueSqlStrings++;
					if (origSqlString.length() > sqlString.length()) {
						Log.warn.msg(LOG_TAG, "preSQL: truncated: ", origSqlString);
					}
				} else {
					Log.err.msg(LOG_TAG, "preSQL: SQL string overflow, ignoring: ", sqlString);
					sqlString = "**overflow**";
					JavaAgent agent = JavaAgent.getInstance();
					agent.setOverFlow("UniqueSqlStrings");
					_sqlOverflows++;
				}
			}
			// postPrepare caches the connection URL under the statement, so prepared statements
			// usually hit the cache; anything unresolved is reported as "n/a".
			String connectString = null;
			connectString = getConnectString(calleeObj);
			if (connectString == null)
				connectString = "n/a";
			if (_sqlTrace) {
				Log.info.msg(LOG_TAG, new StringBuffer().append("Got connect string ").append(connectString)
						.append(" for ").append(calleeObj).toString());
			}
			// Order matches SQL_CONTEXT_KEYS: SQL text first, connect string second.
			ImmutableList valueList = pathCtx.getScratchList();
			valueList.add(sqlString);
			valueList.add(connectString);
			PathContext returnPathCtx = pre(pathCtx, origPP, className, methodName, calleeObj, SQL_CONTEXT_KEYS,
					valueList);
			pathCtx.clearAttributeGenerator();
			return returnPathCtx;
		} catch (Throwable th) {
			logErr("preSQL", className, methodName, calleeObj, calleeArg);
			Log.recordException(th, LOG_TAG + ":preSQL");
		}
		return null;
	}

	/**
	 * Returns canonical SQL or, on any problem, the input. Order: cache hit, then the unique-SQL
	 * limit, then the avoid list, then parsing the upper-cased text. Only results that parsed or
	 * threw are cached; limit, avoid-list and null-parse returns are not. Elapsed times come from
	 * ClockThread in milliseconds.
	 */
	private static String getCanonicalSql(String sql) {
		long before = ClockThread.currentTimeMillis;
		_canonicalCalls++;
		String src = sql;
		String canonical = null;
		try {
			if (CANONICAL_CACHE) {
				canonical = (String) _canonicalMap.get(sql);
				if (canonical != null) {
					_canonicalCacheHits++;
					return canonical;
				}
			}
			if (_uniqueSqlStrings >= UNIQUE_SQL_LIMIT) {
				return sql;
			}

			src = src.toUpperCase();
			// The avoid check looks at the original casing, while the parser gets the upper-cased
			// copy.
			for (int k = 0; k < sqlAvoids.length; k++)
				if (sql.indexOf(sqlAvoids[k]) >= 0) {
					if (_sqlTrace) {
						Debug.warn.msg(LOG_TAG, "getCanonicalSql: contains ", sqlAvoids[k], ", no canonicalization");
					}
					return sql;
				}
			if (USE_AXION_PARSER) {
				try {
					AxionCommand command = _axionParser.parse(src);
					StringBuffer sb = new StringBuffer();
					command.visit(sb);
					canonical = sb.toString();
				} catch (AxionException aex) {
					// The Axion error's nested cause is rethrown so the outer catch counts it as a
					// parse error.
					throw (Exception) aex.getNestedThrowable();
				}
			} else
				canonical = _sqlParser.parse(src);
			if (canonical == null) {
				Log.warn.msg(LOG_TAG, "getCanonicalSql: null canonical: old: ", sql);
				return sql;
			}
			if (_sqlTrace && !canonical.equals(sql)) {
				Debug.info.splitMsg(LOG_TAG, "getCanonicalSql: old: ", sql);
				Debug.info.splitMsg(LOG_TAG, "getCanonicalSql: new: ", canonical);
			}
			_canonicalCacheMisses++;
			long elapsed = ClockThread.currentTimeMillis - before;
			_canonicalMissTotal += elapsed;
			if (elapsed > _canonicalMissMax)
				_canonicalMissMax = elapsed;
		} catch (Exception ex) {
			Log.warn.msg(LOG_TAG, "getCanonicalSql: parse exception");
			Debug.info.splitMsg(LOG_TAG, "getCanonicalSql: ", sql);
			if (LOG_SQL_PARSE_ERRORS) {
				Debug.err.splitMsg(LOG_TAG, "getCanonicalSql: new: ", src);
				Debug.recordException(ex, LOG_TAG);
			}
			_canonicalExceptions++;
			long elapsed = ClockThread.currentTimeMillis - before;
			_canonicalErrTotal += elapsed;
			if (elapsed > _canonicalErrMax)
				_canonicalErrMax = elapsed;
			canonical = sql;
		}
		if (CANONICAL_CACHE)
			_canonicalMap.put(sql, canonical);
		return canonical;
	}

	/**
	 * Logs all counters in one pass; canonical cache lines appear only when caching is on, and
	 * averages only when there was a miss or error to divide by.
	 */
	static void logCallStats() {
		Log.info.msg(LOG_TAG, "logCallStats: probePointMap ", _probePointMap.size(), " contextMap ",
				PathContext.contextMap.size(), " contextKeyMap ", PathContext.contextKeyMap.size(), " contextListMap ",
				PathContext.contextListMap.size());
		Log.info.msg(LOG_TAG, "logCallStats: contextMapUpdates ", PathContext.contextMapUpdates, " contextKeyMapUpdates ",
				PathContext.contextKeyMapUpdates, " contextListMapUpdates ", PathContext.contextListMapUpdates);
		Log.info.msg(LOG_TAG, "logCallStats: calls ", _callCount, " probe points ", _ppCount, " service calls ",
				_preServiceCalls, " exceptions ", _logExCalls, " counter metrics ", _updateCounterMetricCalls,
				" not reporting ", _notReportingCount);
		Log.info.msg(LOG_TAG, "logCallStats: prepares ", _prePrepareCalls, " executes ", _sqlExecutes,
				" unique SQL strings ", _uniqueSqlStrings, " overflows ", _sqlOverflows, " noContext ", _skippedSqlTotal);
		// Example: 30 prepared and 70 plain executes print 30/100 with its percentage.
		int sqlTotal = _sqlStatements + _preparedStatements;
		if (sqlTotal > 0) {
			Log.info.msg(LOG_TAG, "logCallStats: prepared/total = ", _preparedStatements, "/", sqlTotal, " [ ",
					Util.asPercentage(_preparedStatements, sqlTotal, 2), " ]");
		}
		if (CANONICAL_CACHE) {
			Log.info.msg(LOG_TAG, "logCallStats: canonicalCalls ", _canonicalCalls, " canonicalCacheHits ",
					_canonicalCacheHits, " [ ", Util.asPercentage(_canonicalCacheHits, _canonicalCalls, 2), " ]");
			if (_canonicalCacheMisses > 0) {
				int missAvg = (int) (_canonicalMissTotal / _canonicalCacheMisses);
				Log.info.msg(LOG_TAG, "logCallStats: canonicalCacheMisses avgElapsed ", missAvg, "ms max ",
						(int) _canonicalMissMax, "ms");
			}
			if (_canonicalExceptions > 0) {
				int errAvg = (int) (_canonicalErrTotal / _canonicalExceptions);
				Log.info.msg(LOG_TAG, "logCallStats: parseErrors ", _canonicalExceptions, " avgElapsed ", errAvg,
						"ms max ", (int) _canonicalErrMax, "ms");
			}
		}
		StringBuffer sb = new StringBuffer();
		appendIfNonZero(sb, "getContext", _getContextCalls);
		appendIfNonZero(sb, "setContext", _setContextCalls);
		appendIfNonZero(sb, "setCalleeContext", _setCalleeContextCalls);
		appendIfNonZero(sb, "clearContext", _clearContextCalls);
		appendIfNonZero(sb, "getUpdatedContext", _getUpdatedContextCalls);
		appendIfNonZero(sb, "getTopologicalContext", _getTopologicalContextCalls);
		if (TX_TRACING_ENABLED) {
			appendIfNonZero(sb, "getTraceParentContext", _getTraceParentContextCalls);
			appendIfNonZero(sb, "setTraceParentContext", _setTraceParentContextCalls);
			appendIfNonZero(sb, "clearTraceParentContext", _clearTraceParentContextCalls);
		}
		appendIfNonZero(sb, "getOpaque", _getOpaqueCalls);
		appendIfNonZero(sb, "resetCallPath", _resetCallPathCalls);
		if (sb.length() > 0)
			Log.info.msg(LOG_TAG, "logCallStats:", sb.toString());
		if (THREAD_MONITORING_SUPPORTED)
			_contentionMonitor.reportStats();
	}

	/**
	 * Skips zero counters, so the combined line lists only entry points that were actually called.
	 */
	private static void appendIfNonZero(StringBuffer sb, String name, long value) {
		if (value > 0)
			sb.append(' ').append(name).append(' ').append(value);
	}

	/**
	 * Records batch SQL for a statement that has none yet; an existing entry wins. Always returns
	 * null, so no frame is pushed for addBatch.
	 */
	public static PathContext addBatch(String className, String methodName, Object statement, Object sql) {
		try {
			if (statement == null) {
				Log.err.msg(LOG_TAG, "addBatch: ", className, METHOD_SEPARATOR, methodName, " null statement");
				return null;
			}
			if (sql == null) {
				if (_sqlTrace) {
					Debug.warn.msg(LOG_TAG, "addBatch: ", className, METHOD_SEPARATOR, methodName, " ",
							statement.toString(), " null sql");
				}
				return null;
			}
			if (_sqlTrace) {
				Debug.info.msg(LOG_TAG, "addBatch: ", className, METHOD_SEPARATOR, methodName, " ",
						statement.toString(), " ", sql.toString());
			}
			synchronized (_sqlMap) {
				String oldSQL = (String) _sqlMap.get(statement);
				if (oldSQL == null) {
					if (_sqlTrace) {
						Debug.info.msg(LOG_TAG, "addBatch: adding ", statement.toString(), " ", sql.toString(),
								" mapSize ", _sqlMap.size());
					}
					_sqlMap.put(statement, sql);
				}
			}
		} catch (Throwable th) {
			logErr("addBatch", className, methodName, statement, sql);
			Log.recordException(th, LOG_TAG + ":addBatch()");
		}
		return null;
	}

	/**
	 * Returns the thread's context only when its caller metadata is non-empty; never creates one.
	 */
	private static PathContext getActiveContext() {
		Map metaData = null;
		PathContext pathCtx = getPathContext(false);
		if (pathCtx != null) {
			metaData = pathCtx.getCallerContext();
			if (metaData.isEmpty())
				pathCtx = null;
		}
		return pathCtx;
	}

	/**
	 * The scratch CallPath becomes the map key, so it is frozen and the context gets a fresh
	 * scratch path; reusing it would let the next init rewrite a key already stored in the map.
	 */
	private static void updateProbePointMap(PathContext pathCtx, CallPath callPath, ProbePoint pp) {
		callPath.markImmutable(_mapFactory);
		pathCtx.scratchPath = new CallPath();
		_probePointMap.put(callPath, pp);
	}

	/**
	 * Logs class name and toString of both objects, with "null" for missing ones, so null
	 * arguments are logged rather than dereferenced.
	 */
	private static void logErr(String logTag, String className, String methodName, Object calleeObj, Object calleeArg) {
		String calleeClassName = (calleeObj != null) ? calleeObj.getClass().getName() : "null";
		String calleeText = (calleeObj != null) ? calleeObj.toString() : "null";
		String argClassName = (calleeArg != null) ? calleeArg.getClass().getName() : "null";
		String argText = (calleeArg != null) ? calleeArg.toString() : "null";
		Log.err.msg(LOG_TAG, logTag, ": ", className, METHOD_SEPARATOR, methodName);
		Log.err.msg(LOG_TAG, logTag, ": calleeObj ", calleeClassName, " ", calleeText, " calleeArg ", argClassName, " ", argText);
	}

	/**
	 * Counts one occurrence on a probe point named by the instrumented method, its instance
	 * classes, the given metadata and an abstract type of "Indirect" plus the suffix. Errors are
	 * logged, never thrown to the instrumented code.
	 */
	public static void updateCounterMetric(ProbePoint origPP, String instanceClassName, String instanceSuperclassName,
			Map metaData, String metricSuffix) {

		try {
			long before = _profile ? SysTime.nanoTime() : 0;
			PathContext pathCtx = Indirect.getPathContext(true);
			updateCounterMetric(pathCtx, origPP, instanceClassName, instanceSuperclassName, metaData, metricSuffix);
			if (_profile) {
				long after = SysTime.nanoTime();
				Debug.info.msg(LOG_TAG, "updateCounterMetric: profile:", " total ", (after - before));
			}
		} catch (Throwable th) {
			Log.recordException(th, LOG_TAG + ":updateCounterMetric");
		}
	}

	/**
	 * Uses the original probe point's class and method names and turns the metadata map into
	 * parallel lists; a null value throws, which the wrapper above catches.
	 */
	public static PathContext updateCounterMetric(PathContext pathCtx, ProbePoint origPP, String instanceClassName,
			String instanceSuperclassName, Map metaData, String metricSuffix) {

		if (pathCtx == null)
			pathCtx = Indirect.getPathContext(true);
		String className = origPP.getClassName();
		String methodName = origPP.getMethodName();
		ImmutableList appContextKeyList = new ImmutableList(metaData.keySet());
		ImmutableList appContextValueList = getValueList(pathCtx, metaData, appContextKeyList);
		return updateCounterMetric(pathCtx, origPP, className, methodName, instanceClassName, instanceSuperclassName,
				appContextKeyList, appContextValueList, metricSuffix);
	}

	/**
	 * The suffix must start with a dot, e.g. ".open" becomes abstractTypeID "Indirect.open";
	 * anything else is logged and returns null. The scratch path is looked up first, and only a
	 * miss builds the call and app contexts and a new probe point, which is then stored under the
	 * frozen path. No frame is pushed.
	 */
	public static PathContext updateCounterMetric(PathContext pathCtx, ProbePoint origPP, String className,
			String methodName, String instanceClassName, String instanceSuperclassName,
			ImmutableList appContextKeyList, ImmutableList appContextValueList, String metricSuffix) {
		if (!metricSuffix.startsWith(".")) {
			Debug.err.msg(LOG_TAG, "updateCounterMetric: illegal metric suffix: \"", metricSuffix, "\"");
			return null;
		}
		try {
			if (_trace) {
				Debug.info.msg(LOG_TAG, "updateCounterMetric: ", className, METHOD_SEPARATOR, methodName, " metric ",
						metricSuffix, " ", origPP.toString(), " ",
						ImmutableList.listsToString(appContextKeyList, appContextValueList));
			}
			if (pathCtx == null)
				pathCtx = Indirect.getPathContext(true);
			_updateCounterMetricCalls++;
			Map callContext = new HashMap();
			callContext.put("classID", className);
			callContext.put("methodID", methodName);
			callContext.put("abstractTypeID", "Indirect" + metricSuffix);
			CallPath scratchPath = pathCtx.scratchPath;
			scratchPath.init(pathCtx, className, methodName, instanceClassName, instanceSuperclassName, callContext,
					appContextKeyList, appContextValueList);
			ProbePoint pp = lookupBaseIndirectProbePoint(scratchPath);
			if (pp == null) {
				if (LOG_PROBEPOINT_STACK) {
					Debug.warn.recordException(new StackTrace("updateCounterMetrics:createProbePoint"), LOG_TAG);
				}
				if (origPP == null)
					origPP = _instHelper.getOrCreateProbePoint(className, methodName);
				callContext = createCallContext(null, null, className, methodName, instanceClassName,
						instanceSuperclassName);
				PropertyMap appContext = createAppContext(null, null, appContextKeyList, appContextValueList);
				pp = createProbePoint(origPP, callContext, appContext, metricSuffix);
				if (pp == null) {
					Debug.warn.msg(LOG_TAG, "updateCounterMetric: unable to create probe points for ",
							scratchPath.getCallerClassName(), METHOD_SEPARATOR, scratchPath.getCallerMethodName(),
							" --> ", className, METHOD_SEPARATOR, methodName);
					return null;
				}
				if (_trace) {
					Debug.info.msg(LOG_TAG, "updateCounterMetric: created probe point: ", pp.toString());
				}
				updateProbePointMap(pathCtx, scratchPath, pp);
			} else if (_trace) {
				Debug.info.msg(LOG_TAG, "updateCounterMetric: using existing ", pp.toString());
			}
			int ppID = pp.getProbePointID();
			// Each call adds 1 to the probe point's metric unless metric updates are suppressed.
			if (!SUPPRESS_METRIC_UPDATES)
				Metrics.updateMetrics(ppID, 1);
		} catch (Throwable ex) {
			Log.recordException(ex, LOG_TAG + ":updateCounterMetric");
			return null;
		}
		return pathCtx;
	}

	/**
	 * Passes the thread's saved callee context on to the full pre; errors are logged and return
	 * null.
	 */
	public static PathContext pre(PathContext pathCtx, ProbePoint origPP, String className, String methodName,
			Object calleeObj) {
		try {
			if (pathCtx == null)
				pathCtx = Indirect.getPathContext(true);

			ImmutableList calleeContextKeyList = pathCtx.getCalleeContextKeyList();
			ImmutableList calleeContextValueList = pathCtx.getCalleeContextValueList();
			return pre(pathCtx, origPP, className, methodName, calleeObj, calleeContextKeyList, calleeContextValueList);
		} catch (Throwable th) {
			Log.recordException(th, "Indirect:pre: " + className + METHOD_SEPARATOR + methodName + " "
					+ origPP.getProbePointID());
			return null;
		}
	}

	/**
	 * Main entry hook. It merges caller and callee context, decides whether this call is an entry
	 * point and has context, finds or creates the probe point for that call path and picks the
	 * MetricControl for that combination. A reporting call gets a frame, an arrival count,
	 * optional pre events and trace checks; a non-reporting call returns null, or a placeholder
	 * frame for naive clients. Any Throwable is logged and returns null.
	 */
	public static PathContext pre(PathContext pathCtx, ProbePoint origPP, String className, String methodName,
			Object calleeObj, ImmutableList calleeContextKeyList, ImmutableList calleeContextValueList) {

		try {
			if (_trace) {
				int ppID = (origPP != null) ? origPP.getProbePointID() : -1;
				Debug.info.msg(LOG_TAG, "pre: ", className, METHOD_SEPARATOR, methodName, " ", ppID);
			}
			if (TRACE_CLASS != null && className.equals(TRACE_CLASS)) {
				Debug.info.msg(LOG_TAG, "pre: TraceClass: ", className, METHOD_SEPARATOR, methodName);
			}
			if (pathCtx == null)
				pathCtx = Indirect.getPathContext(true);
			PropertyMap callerContext = pathCtx.getCallerContext();
			ImmutableList savedCalleeContextKeyList = pathCtx.getCalleeContextKeyList();
			ImmutableList savedCalleeContextValueList = pathCtx.getCalleeContextValueList();
			// An explicit callee context and one saved on the thread at once is logged as a
			// collision; the argument wins, and the saved one is used only when no lists are
			// passed.
			if (calleeContextKeyList != null && savedCalleeContextKeyList != null) {
				Debug.err.msg(LOG_TAG, "pre: callee metadata collision, saved ",
						ImmutableList.listsToString(savedCalleeContextKeyList, savedCalleeContextValueList), " arg ",
						ImmutableList.listsToString(calleeContextKeyList, calleeContextValueList));
			}
			if (calleeContextKeyList == null) {
				calleeContextKeyList = savedCalleeContextKeyList;
				calleeContextValueList = savedCalleeContextValueList;
			}
			StackEntry prevEntry = pathCtx.peek();

			// A virtual stack base frame stands for no caller, so this call is treated as a new
			// entry point and its context isn't chained to that frame.
			if (prevEntry != null && prevEntry.isVirtualStackBase) {
				ProbePoint prevPP = prevEntry.baseIndirectProbePoint;
				prevEntry = null;
				if (_trace) {
					Map appContext = prevPP.getAppContext();
					Debug.info.msg(LOG_TAG, new StringBuffer().append("pre: stackSize ").append(pathCtx.depth())
							.append(" isVirtualStackBase ").append(className).append(METHOD_SEPARATOR)
							.append(methodName).append(" old appContext ").append(Util.mapToString(appContext))
							.append(" new caller context ")
							.append(ImmutableList.listsToString(calleeContextKeyList, calleeContextValueList))
							.append(" new callee context ")
							.append(ImmutableList.listsToString(calleeContextKeyList, calleeContextValueList))
							.toString());
				}
			}
			boolean isEntryPoint = (prevEntry == null);

			// prevEntry has the sum
			int contextSize = (prevEntry != null) ? prevEntry.contextSize : 0;
			if (callerContext != null)
				contextSize += callerContext.size();
			if (calleeContextKeyList != null)
				contextSize += calleeContextKeyList.size();
			boolean hasContext = (contextSize > 0);

			// Optional diagnostics: a stack trace is logged for calls without context, or for
			// entry points when unknown callers are logged.
			if (LOG_EMPTY_CONTEXT || LOG_UNKNOWN_CALLERS) {
				String dumpMsg = null;
				if (LOG_EMPTY_CONTEXT && !hasContext)
					dumpMsg = "pre: empty context";
				else if (LOG_UNKNOWN_CALLERS && isEntryPoint)
					dumpMsg = "pre: unknown caller";
				if (dumpMsg != null)
					Debug.warn.recordException(new StackTrace(dumpMsg), LOG_TAG);
			}

			// The scratch path is filled in place; getOrCreateProbePoints freezes it and replaces
			// it only when a new probe point is stored.
			CallPath scratchPath = pathCtx.scratchPath;
			int methodIndex = (origPP != null) ? origPP.getMethodIndex() : -1;
			scratchPath.init(pathCtx, prevEntry, className, methodName, methodIndex, calleeObj, callerContext,
					calleeContextKeyList, calleeContextValueList);

			// lookup existing, or create new, base IndirectProbePoint
			// derived ProbePoints are created as needed
			ProbePoint bipp = getOrCreateProbePoints(pathCtx, origPP, scratchPath, isEntryPoint, hasContext, false);

			MetricControlList mcList = null;
			MetricControl mc = null;
			if (bipp != null) {
				mcList = bipp.getMetricControlList();
				if (mcList != null)
					mc = mcList.getMetricControl(isEntryPoint, hasContext);
			}

			if (mc == null) {
				if (_trace) {
					String s = (mcList == null) ? "null" : mcList.toString();
					Debug.info.msg(LOG_TAG, new StringBuffer().append("pre: not reporting: ").append(className)
							.append(METHOD_SEPARATOR).append(methodName).append(" isEntryPoint ").append(isEntryPoint)
							.append(" hasContext ").append(hasContext).append(" mcList ").append(s).toString());
				}
				_notReportingCount++;
				// naive clients get a placeholder frame so that post() can pop it
				if (pathCtx.isNaiveClient) {
					createDummyStackFrame(pathCtx, origPP, className, methodName);
					return pathCtx;
				} else {
					return null;
				}
			}

			if (_trace && isEntryPoint)
				Debug.info.msg(LOG_TAG, "pre: isEntryPoint", bipp.toString());
			// The frame is pushed before the arrival update so a peek below sees this call; its
			// start time is ClockThread's millisecond value.
			createStackFrame(pathCtx, prevEntry, bipp, contextSize, mc, ClockThread.currentTimeMillis);

			// Slot 0 of the derived IDs is the arrival probe point; 0 or less means arrivals
			// aren't counted for it.
			int[] ppIDs = bipp.getDerivedIDs();
			int arrivalID = ppIDs[MetricControl.ARRIVALS];
			if (arrivalID > 0) {
				if (!SUPPRESS_METRIC_UPDATES)
					Metrics.updateMetrics(arrivalID, 1);
				if (_trace) {
					StackEntry entry = pathCtx.peek();
					ProbePoint activePP = entry.baseIndirectProbePoint;
					Debug.info.msg(LOG_TAG, "pre: arrival for ", activePP.getClassName(), METHOD_SEPARATOR,
							activePP.getMethodName(), " --> ", className, METHOD_SEPARATOR, methodName, " arrivalID ",
							Integer.toString(arrivalID));
				}
				// Pre events are created only when the lowest bit of this metric set is on, and
				// only when an arrival ID exists.
				int metricSet = mc.getMetricSet(MetricControl.EVENTS);
				if ((metricSet & 1) != 0)
					Events.createPreEvents(bipp, mc, metricSet, null);
			}
			// Trace start runs before the trace event check so an event can go into a buffer
			// opened for this very call.
			if (TX_TRACING_ENABLED) {
				checkTraceStart(pathCtx, isEntryPoint, hasContext, bipp, mc);
				checkTraceEvent(pathCtx, bipp, mc);
			}
			return pathCtx;
		} catch (Throwable th) {
			int ppID = (origPP != null) ? origPP.getProbePointID() : -1;
			Log.recordException(th, "Indirect:pre: " + className + METHOD_SEPARATOR + methodName + " " + ppID);
			return null;
		}
	}

	/**
	 * Decides whether this call opens a new transaction trace and opens it. Forwarding from the
	 * MetricControl is merged into the thread's forwarding first. State 3 or a depth limit of 0
	 * blocks tracing; state 1 starts it; an external start context does too when FORCE_WLI_TRACE
	 * is on; otherwise op-control bits decide. A traceStartContext predicate rejecting the app
	 * context overrides every earlier yes. Returns whether a trace was started.
	 */
	private static boolean checkTraceStart(PathContext pathCtx, boolean isEntryPoint, boolean hasContext,
			ProbePoint bipp, MetricControl mc) {

		TraceContext traceCtx = pathCtx.traceContext;
		TraceForwarding tf = traceCtx.traceForwarding;

		// incorporate any forwarding object provided in MetricControl
		TraceForwarding mctf = mc.getTraceForwarding();
		if (mctf != null) {
			if (_trace) {
				Debug.info.msg(LOG_TAG, "checkTraceStart: MetricControl.TraceForwarding ", mctf.toString());
			}
			if (tf == null) {
				tf = traceCtx.traceForwarding = new TraceForwarding();
			}
			tf.update(mctf);
		}

		// check transaction forwarding for state
		int forwardingState = 0;
		if (tf != null) {
			forwardingState = tf.getTraceForwardingState();
			if (forwardingState == 3) {
				if (_trace)
					Debug.info.msg(LOG_TAG, "checkTraceStart: ", forwardingState);
				return false;
			}
			int depthLimit = tf.getTransactionDepthLimit();
			if (depthLimit == 0) {
				if (_trace)
					Debug.info.msg(LOG_TAG, "checkTraceStart: transactionDepthLimit");
				return false;
			}
		}
		boolean startTrace = (forwardingState == 1);
		if (!startTrace && pathCtx.externalTraceStartContext != null && FORCE_WLI_TRACE)
			startTrace = true;

		// otherwise, check the trace-start op control in MetricControl
		if (!startTrace) {
			// runOpControl has one bit for entry (1) or not (2) and one for context (4) or not
			// (8); all its bits must be in opControl. Example: opControl 5 starts traces for entry
			// points with context (run 5) but not for nested calls with context (run 6, 5 & 6 =
			// 4).
			int opControl = mc.getOpControl(MetricControl.TRACE_START);
			if (opControl != 0) {
				int runOpControl = 0;
				// check entry or nonEntry
				runOpControl |= (isEntryPoint) ? MetricControl.ENTRY : MetricControl.NON_ENTRY;
				// check context
				runOpControl |= (hasContext) ? MetricControl.CONTEXT : MetricControl.NO_CONTEXT;
				if ((opControl & runOpControl) == runOpControl) {
					startTrace = true;
				}
			}
		}

		PropertyMapPredicate ctxPredicate = mc.getPredicate("traceStartContext");
		if (ctxPredicate != null) {
			Map appContext = bipp.getAppContext();
			if (!ctxPredicate.matches(appContext)) {
				if (_trace)
					Debug.info.msg(LOG_TAG, "checkTraceStart: no predicate match: ", ctxPredicate.toString(), " ",
							Util.mapToString(appContext));
				startTrace = false;
			}
		}
		// A new trace becomes a child of any open one: parent context comes from the current
		// buffer and the top frame's trace parent, the new TraceContext links to the previous so
		// updateTrace can restore it, and setTraceParentContext installs the parent's forwarding
		// on the new context before the buffer opens.
		if (startTrace) {
			StackEntry traceParentFrame = null;
			if (traceCtx.traceBuffer != null) {
				StackEntry entry = pathCtx.peek();
				traceParentFrame = entry.traceParentFrame;
				if (traceParentFrame == null) {
					Debug.err.msg(LOG_TAG, "checkTraceStart: trace buffer but no parent frame at depth ",
							pathCtx.depth());
				}
				if (_trace) {
					logTraceID(traceCtx.traceBuffer, traceParentFrame, "checkTraceStart", "starting new trace from ");
				}
			}
			Map parentTraceContext = getTraceParentContext(traceCtx, traceCtx.traceBuffer, traceParentFrame);

			TraceContext newTraceContext = new TraceContext();
			newTraceContext.prevContext = traceCtx;
			pathCtx.traceContext = newTraceContext;
			if (parentTraceContext != null) {
				setTraceParentContext(parentTraceContext);
			}
			tf = newTraceContext.traceForwarding;
			int depth = pathCtx.depth();
			Map tfContext = (tf != null) ? tf.getAttributeMap() : null;
			Map startContext = mergeMaps(pathCtx.externalTraceStartContext, tfContext);
			TraceBuffer traceBuffer = Events.openTrace(bipp, mc, startContext, null, depth, pathCtx.newRequestID());

			newTraceContext.traceBuffer = traceBuffer;
			if (_trace) {
				int threshIndex = mc.getThresholdIndex(MetricControl.TRACE_COMMIT, 0);
				if (threshIndex < 0) {
					Debug.warn.msg(LOG_TAG, "checkTraceStart: unable to commit: ppID ", bipp.getProbePointID(), " ",
							bipp.toString(), " ", mc.toString());
				} else {
					Debug.info.msg(LOG_TAG, "checkTraceStart: commitable: ppID ", bipp.getProbePointID(), " ",
							bipp.toString(), " ", mc.toString());
				}
			}
		}
		return startTrace;
	}

	/**
	 * Logs the trace ID recorded in the buffer for the parent frame's slot, or a line saying there
	 * is none.
	 */
	private static void logTraceID(TraceBuffer tb, StackEntry traceParentFrame, String tag, String msg) {
		if (traceParentFrame != null) {
			String traceID = Events.getTraceID(tb, traceParentFrame.traceSlot);
			if (traceID != null) {
				Debug.info.msg(LOG_TAG, "logTraceID:", tag, ": ", msg, traceID);
				return;
			}
		}
		Debug.info.msg(LOG_TAG, "logTraceID:", tag, ": no previous traceID");
	}

	/**
	 * Adds a trace event for the top frame when a trace is open and the stack is within the
	 * buffer's depth limit. Without a buffer it only assigns a logging trace ID at depth 1, at a
	 * virtual base or at an exit point. A frame already holding a trace slot is reported and gets
	 * no second event.
	 */
	private static void checkTraceEvent(PathContext pathCtx, ProbePoint bipp, MetricControl mc) {

		TraceBuffer tb = pathCtx.traceContext.traceBuffer;
		if (tb == null) {
			// try traceID for logging
			StackEntry entry = pathCtx.peek();
			if (pathCtx.depth() == 1 || entry.isVirtualStackBase || entry.isExitPoint) {
				pathCtx.setTraceID(entry);
			}
			return;
		}
		if (pathCtx.depth() > tb.getDepthLimit()) {
			if (_trace)
				Debug.info.msg(LOG_TAG, "checkTraceEvent: stackDepth ", pathCtx.depth(), " traceLimit ",
						tb.getDepthLimit());
			return;
		}

		StackEntry entry = pathCtx.peek();
		boolean traceEvent = false;
		if (pathCtx.externalTraceEventContext != null && FORCE_WLI_TRACE)
			traceEvent = true;
		else {
			int traceOpControl = mc.getOpControl(MetricControl.TRACE_NODE);
			if (traceOpControl != 0 && pathCtx.depth() <= tb.getDepthLimit()) {
				if (entry.traceSlot > 0) {
					ProbePoint activePP = entry.baseIndirectProbePoint;
					Map callContext = activePP.getCallContext();
					Debug.err.msg(LOG_TAG,
							new StringBuffer().append("checkTraceEvent: traceSlot in use: ").append(entry.traceSlot)
									.append(" ").toString(),
							callContext.get("callerClassID"), METHOD_SEPARATOR,
							callContext.get("callerMethodID"), " --> ", activePP.getClassName(),
							METHOD_SEPARATOR, activePP.getMethodName());
				} else
					traceEvent = true;
			}
		}

		// The event's slot number is saved on the frame; updateTrace uses it at post to complete
		// the event and then resets it to 0.
		if (traceEvent) {
			String traceID = pathCtx.setTraceID(entry);
			Map attributes = pathCtx.getGeneratedAttributes(mc, null);
			entry.traceSlot = Events.addTraceEvent(tb, bipp, mc, traceID, pathCtx.externalTraceEventContext, attributes);
			if (_trace) {
				Debug.info.msg(LOG_TAG, "checkTraceEvent: traceID ", entry.traceID, " slot ", entry.traceSlot);
			}
		}
	}

	/**
	 * Overloads for instrumentation that knows the runtime instance class: the names sit on the
	 * context only for the inner pre call and are reset to "n/a" afterwards, so later calls on the
	 * thread don't pick them up.
	 */
	public static PathContext pre(PathContext pathCtx, ProbePoint origPP, String className, String methodName,
			String instanceClassName, String instanceSuperclassName) {
		return pre(pathCtx, origPP, className, methodName, instanceClassName, instanceSuperclassName, null);
	}

	public static PathContext pre(PathContext pathCtx, ProbePoint origPP, String className, String methodName,
			String instanceClassName, String instanceSuperclassName, Map calleeContext) {
		if (pathCtx == null)
			pathCtx = Indirect.getPathContext(true);
		// Map metadata becomes parallel lists; the value list is the context's scratch list.
		ImmutableList calleeContextKeyList = (calleeContext != null) ? new ImmutableList(calleeContext.keySet()) : null;
		ImmutableList calleeContextValueList = (calleeContext != null) ? getValueList(pathCtx, calleeContext,
				calleeContextKeyList) : null;
		return pre(pathCtx, origPP, className, methodName, instanceClassName, instanceSuperclassName,
				calleeContextKeyList, calleeContextValueList);
	}

	public static PathContext pre(PathContext pathCtx, ProbePoint origPP, String className, String methodName,
			String instanceClassName, String instanceSuperclassName, ImmutableList calleeContextKeyList,
			ImmutableList calleeContextValueList) {

		if (_trace) {
			int ppID = (origPP != null) ? origPP.getProbePointID() : -1;
			Debug.info.msg(LOG_TAG, "pre(instanceName): ", className, METHOD_SEPARATOR, methodName, " ", ppID);
			Debug.info.msg(LOG_TAG, "pre(instanceName): instanceClass ", instanceClassName, " superClass ",
					instanceSuperclassName);
		}
		if (pathCtx == null)
			pathCtx = Indirect.getPathContext(true);
		pathCtx.instanceClassName = (instanceClassName != null) ? instanceClassName : "n/a";
		pathCtx.instanceSuperclassName = (instanceSuperclassName != null) ? instanceSuperclassName : "n/a";
		PathContext returnPathCtx = pre(pathCtx, origPP, className, methodName, null, calleeContextKeyList,
				calleeContextValueList);
		pathCtx.instanceSuperclassName = "n/a";
		pathCtx.instanceClassName = "n/a";
		return returnPathCtx;
	}

	/**
	 * External trace start and event contexts are visible to checkTraceStart and checkTraceEvent
	 * only during this one pre call, then cleared.
	 */
	public static PathContext pre(PathContext pathCtx, ProbePoint origPP, String className, String methodName,
			String instanceClassName, String instanceSuperclassName, Map traceStartContext, Map traceEventContext) {

		if (_trace) {
			int ppID = (origPP != null) ? origPP.getProbePointID() : -1;
			Debug.info.msg(LOG_TAG, "pre(instanceName,context): ", className, METHOD_SEPARATOR, methodName, " ", ppID);
			Debug.info.msg(LOG_TAG, "pre(instanceName,context): instanceClass ", instanceClassName, " superClass ",
					instanceSuperclassName);
			Debug.info.msg(LOG_TAG, "pre(instanceName,context): ", " traceStartContext ",
					Util.mapToString(traceStartContext), " traceEventContext ", Util.mapToString(traceEventContext));
		}
		if (pathCtx == null)
			pathCtx = Indirect.getPathContext(true);
		pathCtx.instanceClassName = (instanceClassName != null) ? instanceClassName : "n/a";
		pathCtx.instanceSuperclassName = (instanceSuperclassName != null) ? instanceSuperclassName : "n/a";

		pathCtx.externalTraceStartContext = traceStartContext;
		pathCtx.externalTraceEventContext = traceEventContext;
		PathContext returnPathCtx = pre(pathCtx, origPP, className, methodName, (Object) null, (ImmutableList) null,
				(ImmutableList) null);
		pathCtx.externalTraceStartContext = null;
		pathCtx.externalTraceEventContext = null;

		pathCtx.instanceSuperclassName = "n/a";
		pathCtx.instanceClassName = "n/a";
		return returnPathCtx;
	}

	/**
	 * Marks the context arrival-only around pre; such a call must be closed with postArrivalOnly,
	 * which checks that the popped frame is arrival-only. This overload passes the thread's saved
	 * callee context as app context.
	 */
	public static PathContext preArrivalOnly(ProbePoint origPP, String className, String methodName,
			String instanceClassName, String instanceSuperclassName, Map traceStartContext, Map traceEventContext) {

		PathContext pathCtx = Indirect.getPathContext(true);

		ImmutableList calleeContextKeyList = pathCtx.getCalleeContextKeyList();
		ImmutableList calleeContextValueList = pathCtx.getCalleeContextValueList();

		return preArrivalOnly(pathCtx, origPP, className, methodName, instanceClassName, instanceSuperclassName,
				calleeContextKeyList, calleeContextValueList, traceStartContext, traceEventContext);
	}

	public static PathContext preArrivalOnly(PathContext pathCtx, ProbePoint origPP, String className,
			String methodName, String instanceClassName, String instanceSuperclassName,
			ImmutableList appContextKeyList, ImmutableList appContextValueList, Map traceStartContext,
			Map traceEventContext) {

		if (_trace) {
			int ppID = (origPP != null) ? origPP.getProbePointID() : -1;
			Debug.info.msg(LOG_TAG, "preArrivalOnly: ", className, METHOD_SEPARATOR, methodName, " ", ppID);
			Debug.info.msg(LOG_TAG, "preArrivalOnly: instanceClass ", instanceClassName, " superClass ",
					instanceSuperclassName);
			Debug.info.msg(LOG_TAG, "preArrivalOnly: traceStart ", Util.mapToString(traceStartContext),
					" traceEvent ", Util.mapToString(traceEventContext));
		}
		if (pathCtx == null)
			pathCtx = Indirect.getPathContext(true);
		pathCtx.instanceClassName = (instanceClassName != null) ? instanceClassName : "n/a";
		pathCtx.instanceSuperclassName = (instanceSuperclassName != null) ? instanceSuperclassName : "n/a";
		pathCtx.externalTraceStartContext = traceStartContext;
		pathCtx.externalTraceEventContext = traceEventContext;

		pathCtx.setArrivalOnly(true);
		PathContext returnPathCtx = pre(pathCtx, origPP, className, methodName, null, appContextKeyList,
				appContextValueList);
		pathCtx.setArrivalOnly(false);

		pathCtx.instanceSuperclassName = "n/a";
		pathCtx.instanceClassName = "n/a";
		pathCtx.externalTraceEventContext = null;
		pathCtx.externalTraceStartContext = null;

		return returnPathCtx;
	}

	/**
	 * For naive clients that always call post: the flag makes a non-reporting pre push a
	 * placeholder frame, so a null result here means pre failed, which is logged. The flag is
	 * reset after the call.
	 */
	public static void preNC(ProbePoint origPP, String className, String methodName, Object calleeObj) {
		if (_trace) {
			int ppID = (origPP != null) ? origPP.getProbePointID() : -1;
			Debug.info.msg(LOG_TAG, "preNC: ", className, METHOD_SEPARATOR, methodName, " ", ppID);
		}
		PathContext pathCtx = Indirect.getPathContext(true);
		pathCtx.isNaiveClient = true;
		PathContext returnPathCtx = pre(pathCtx, origPP, className, methodName, calleeObj, null, null);
		if (returnPathCtx == null) {
			int ppID = (origPP != null) ? origPP.getProbePointID() : -1;
			Debug.err.msg(LOG_TAG, "preNC: illegal state: ", className, METHOD_SEPARATOR, methodName, " ", ppID);
		}
		pathCtx.isNaiveClient = false;
	}

	public static void preNC(ProbePoint origPP, String className, String methodName, String instanceClassName,
			String instanceSuperclassName) {
		preNC(null, origPP, className, methodName, instanceClassName, instanceSuperclassName);
	}

	public static void preNC(PathContext pathCtx, ProbePoint origPP, String className, String methodName,
			String instanceClassName, String instanceSuperclassName) {
		if (_trace) {
			int ppID = (origPP != null) ? origPP.getProbePointID() : -1;
			Debug.info.msg(LOG_TAG, "preNC(instanceName): ", className, METHOD_SEPARATOR, methodName, " ", ppID);
		}
		if (pathCtx == null)
			pathCtx = Indirect.getPathContext(true);
		pathCtx.isNaiveClient = true;
		PathContext returnPathCtx = pre(pathCtx, origPP, className, methodName, instanceClassName,
				instanceSuperclassName, (ImmutableList) null, (ImmutableList) null);
		if (returnPathCtx == null) {
			int ppID = (origPP != null) ? origPP.getProbePointID() : -1;
			Debug.err.msg(LOG_TAG, "preNC: illegal state: ", className, METHOD_SEPARATOR, methodName, " ", ppID);
		}
		pathCtx.isNaiveClient = false;
	}

	/**
	 * _callCount counts only frames with no caller frame, _ppCount every frame.
	 */
	private static StackEntry createStackFrame(PathContext pathCtx, StackEntry prevEntry, ProbePoint bipp,
			int contextSize, MetricControl mc, long startTimeMillis) {
		long before = _profile ? SysTime.nanoTime() : 0;
		_ppCount++;
		if (prevEntry == null) {
			_callCount++;
		}
		StackEntry entry = pathCtx.pushNodeEntry(bipp, contextSize, mc, startTimeMillis);
		if (_profile) {
			long after = SysTime.nanoTime();
			Debug.info.msg(LOG_TAG,
					new StringBuffer().append("createStackFrame: profile: total ").append(after - before).toString());
		}
		return entry;
	}

	/**
	 * A frame with no probe point and no MetricControl only balances the stack; post sees the null
	 * probe point and returns for naive clients.
	 */
	private static void createDummyStackFrame(PathContext pathCtx, ProbePoint origPP, String className,
			String methodName) {
		pathCtx.pushNodeEntry(null, 0, null, 0);
	}

	public static Map postArrivalOnly(PathContext pathCtx, ProbePoint origPP, String className, String methodName,
			Object calleeObj) {
		return postArrivalOnly(pathCtx, className, methodName);
	}

	/**
	 * Returns the caller context read before popping. An empty stack or a frame not pushed by
	 * preArrivalOnly is logged and gives null; with stack ops suppressed these checks are skipped.
	 * No response time is recorded, only trace updates.
	 */
	public static Map postArrivalOnly(PathContext pathCtx, String className, String methodName) {
		try {
			if (pathCtx == null) {
				if (_trace) {
					Debug.info.msg(LOG_TAG, "postArrivalOnly: null ctx for ", className, METHOD_SEPARATOR, methodName);
				}
				return null;
			}
			if (_trace) {
				Debug.info.msg(LOG_TAG, "postArrivalOnly: ", className, METHOD_SEPARATOR, methodName);
			}
			PropertyMap returnMap = pathCtx.getCallerContext();
			StackEntry stackEntry = pathCtx.popNodeEntry(className, methodName);
			if (!SUPPRESS_STACK_OPS) {
				if (stackEntry == null) {
					Debug.err.msg(LOG_TAG, "postArrivalOnly: pop error: ", className, METHOD_SEPARATOR, methodName);
					return null;
				}
				if (!stackEntry.isArrivalOnly) {
					Debug.err.msg(LOG_TAG, "postArrivalOnly: not ArrivalOnly stack frame");
					return null;
				}
			}
			if (TX_TRACING_ENABLED) {
				MetricControl mc = stackEntry.metricControl;
				updateTrace(pathCtx, stackEntry, mc);
			}
			return returnMap;
		} catch (Throwable th) {
			Log.recordException(th,
					"Indirect:postArrivalOnly: " + className + METHOD_SEPARATOR + methodName);
			return null;
		}
	}

	/**
	 * Pops this method's frame and records its completion. A null context means pre didn't track
	 * the call, and a failed pop is only warned about. Response metrics, base or derived, are
	 * updated unless either suppress flag is set, then post events and trace state follow. Errors
	 * are logged.
	 */
	public static void post(PathContext pathCtx, ProbePoint origPP, String className, String methodName) {
		int ppID = (origPP != null) ? origPP.getProbePointID() : -1;
		try {
			long before = _profile ? SysTime.nanoTime() : 0;
			if (pathCtx == null) {
				if (_trace) {
					Debug.info.msg(LOG_TAG, "post: null ctx for ", className, METHOD_SEPARATOR, methodName, " ", ppID);
				}
				return;
			}
			if (_trace) {
				Debug.info.msg(LOG_TAG, "post: ", className, METHOD_SEPARATOR, methodName, " ", ppID);
			}
			StackEntry stackEntry = pathCtx.popNodeEntry(className, methodName);
			if (stackEntry == null) {
				Debug.warn.msg(LOG_TAG, "post: pop error: ", className, METHOD_SEPARATOR, methodName, " ", ppID);
				return;
			}
			long afterPop = _profile ? SysTime.nanoTime() : 0;
			ProbePoint bipp = stackEntry.baseIndirectProbePoint;
			if (bipp == null) {
				if (pathCtx.isNaiveClient) {
					if (_trace) {
						Debug.info.msg(LOG_TAG, "post: skipping stack frame: ", className, METHOD_SEPARATOR,
								methodName, " ppID ", ppID);
					}
					return;
				}
				Log.err.msg(LOG_TAG, "post: null baseIndirectProbePoint: ", className, METHOD_SEPARATOR, methodName,
						" ppID ", ppID);
				return;
			}
			// The context's override wins when non-negative; otherwise a frame started at 10000
			// and ended at 10250 reports 250 ms. postResponseTimeOnly and postResponseTimeNC set
			// the override to use a supplied time.
			int responseTimeMillis = (pathCtx.responseTimeMillis >= 0) ? pathCtx.responseTimeMillis
					: (int) (ClockThread.currentTimeMillis - stackEntry.clockTimeMillis);
			int[] ppIDs = bipp.getDerivedIDs();
			if (_trace) {
				Map callContext = bipp.getCallContext();
				String callerClassName = (String) callContext.get("callerClassID");
				String callerMethodName = (String) callContext.get("callerMethodID");
				int arrivalID = ppIDs[MetricControl.ARRIVALS];
				Debug.info.msg(LOG_TAG, "post: completion for ", callerClassName, METHOD_SEPARATOR, callerMethodName,
						" --> ", className, METHOD_SEPARATOR, methodName, " arrivalID ", Integer.toString(arrivalID));
			}
			long beforeMetrics = _profile ? SysTime.nanoTime() : 0;
			MetricControl mc = stackEntry.metricControl;
			if (!SUPPRESS_METRIC_UPDATES && !SUPPRESS_STACK_OPS) {
				if (mc.isReportBase()) {
					Metrics.updateMetrics(ppID, responseTimeMillis);
				} else {
					Metrics.updatePostMetrics(mc, ppIDs, responseTimeMillis);
				}
			}
			long afterMetrics = _profile ? SysTime.nanoTime() : 0;
			int eventMetricSet = mc.getMetricSet(MetricControl.EVENTS);
			// Mask 0xbe clears bits 0 and 6, so bit 0, which pre used for its pre events, doesn't
			// also fire post events.
			eventMetricSet &= 0xbe;
			if (eventMetricSet != 0)
				Events.createPostEvents(bipp, mc, eventMetricSet, null, stackEntry.clockTimeMillis, pathCtx);

			if (TX_TRACING_ENABLED) {
				updateTrace(pathCtx, stackEntry, mc);
			}
			if (_profile) {
				long after = SysTime.nanoTime();
				Debug.info.msg(LOG_TAG, new StringBuffer().append("post: profile: total ").append(after - before)
						.append(" popNode ").append(afterPop - before).append(" in-line ")
						.append(beforeMetrics - afterPop).append(" Metrics ").append(afterMetrics - beforeMetrics)
						.append(" eventCheck ").append(after - afterMetrics).toString());
			}
		} catch (Throwable th) {
			Log.recordException(th,
					"Indirect:post: " + className + METHOD_SEPARATOR + methodName + " " + ppID);
		}
	}

	public static void post(PathContext pathCtx, ProbePoint origPP, String className, String methodName,
			String instanceClassName, String instanceSuperclassName) {
		post(pathCtx, origPP, className, methodName);
	}

	/**
	 * Completes the frame's trace event if it had a slot, and closes the trace once the stack is
	 * below the depth at which the buffer opened: the buffer is closed with its forwarding object,
	 * the trace ID cleared and the previous TraceContext restored, so an outer trace resumes.
	 */
	private static void updateTrace(PathContext pathCtx, StackEntry stackEntry, MetricControl mc) {
		TraceBuffer tb = pathCtx.traceContext.traceBuffer;
		if (tb != null) {
			if (stackEntry.traceSlot > 0) {
				Events.updateTraceEvent(tb, stackEntry.traceSlot, mc);
				stackEntry.traceSlot = 0;
			}
			if (pathCtx.depth() < tb.getInitialDepth()) {
				TraceContext traceCtx = pathCtx.traceContext;
				Events.closeTrace(tb, traceCtx.traceForwarding);
				traceCtx.traceBuffer = null;
				pathCtx.clearTraceID();
				TraceContext prevContext = traceCtx.prevContext;
				pathCtx.traceContext = prevContext;

				if (_trace && prevContext != null && prevContext.traceBuffer != null) {
					logTraceID(prevContext.traceBuffer, stackEntry.traceParentFrame, "updateTrace",
							"resuming previous trace at ");
				}
			}
		}
	}

	/**
	 * Post for a call whose response time is supplied: the time is checked against 0 to 24 hours
	 * (86,400,000 ms), with values out of range only logged, then stored negated as the top
	 * frame's start time before post runs.
	 */
	public static void postResponseTime(PathContext pathCtx, ProbePoint origPP, String className, String methodName,
			Object calleeObj, int responseTimeMillis) {

		try {
			int ppID = (origPP != null) ? origPP.getProbePointID() : -1;
			if (_trace) {
				Debug.info.msg(LOG_TAG, "postResponseTime: ", className, METHOD_SEPARATOR, methodName, " ", ppID);
			}
			if ((responseTimeMillis < 0) || (responseTimeMillis > 24 * 3600 * 1000)) {
				Debug.err.msg(LOG_TAG, "postResponseTime: ", className, METHOD_SEPARATOR, methodName, " ", ppID,
						" responseTime ", responseTimeMillis);
			}
			StackEntry stackEntry = pathCtx.peek();
			if (stackEntry == null) {
				Debug.err.msg(LOG_TAG, "postResponseTime: empty stack");
				return;
			}
			stackEntry.clockTimeMillis = -responseTimeMillis;
			post(pathCtx, origPP, className, methodName);
		} catch (Throwable th) {
			Log.recordException(th, LOG_TAG + ":postResponseTime");
		}
	}

	/**
	 * Records a whole call at once, with no earlier pre: the metadata map becomes callee context
	 * and the full overload runs on the thread's context.
	 */
	public static PathContext postResponseTimeOnly(ProbePoint origPP, String className, String methodName,
			String instanceClassName, String instanceSuperclassName, Map metaData, Map traceStartContext,
			Map traceEventContext, int responseTimeMillis) {

		PathContext pathCtx = Indirect.getPathContext(true);
		ImmutableList calleeContextKeyList = new ImmutableList(metaData.keySet());
		ImmutableList calleeContextValueList = getValueList(pathCtx, metaData, calleeContextKeyList);
		pathCtx = postResponseTimeOnly(null, origPP, className, methodName, instanceClassName, instanceSuperclassName,
				calleeContextKeyList, calleeContextValueList, traceStartContext, traceEventContext, responseTimeMillis);
		return pathCtx;
	}

	/**
	 * Builds an entry-point frame for a call that already finished, with the supplied time negated
	 * as start, runs trace checks, then posts with the supplied response time as override. Probe
	 * points are created even without a matching MetricControl, but then nothing is recorded and
	 * null is returned.
	 */
	public static PathContext postResponseTimeOnly(PathContext pathCtx, ProbePoint origPP, String className,
			String methodName, String instanceClassName, String instanceSuperclassName,
			ImmutableList calleeContextKeyList, ImmutableList calleeContextValueList, Map traceStartContext,
			Map traceEventContext, int responseTimeMillis) {

		int ppID = (origPP != null) ? origPP.getProbePointID() : -1;
		if (_trace) {
			Debug.info.msg(LOG_TAG, "postResponseTimeOnly: ", className, METHOD_SEPARATOR, methodName, " ", ppID);
			Debug.info.msg(LOG_TAG, "postResponseTimeOnly: instanceClass ", instanceClassName, " super ",
					instanceSuperclassName);
			Debug.info.msg(LOG_TAG, "postResponseTimeOnly: responseTime ", responseTimeMillis, " meta ",
					ImmutableList.listsToString(calleeContextKeyList, calleeContextValueList), " traceEventContext ",
					Util.mapToString(traceEventContext));
		}
		if ((responseTimeMillis < 0) || (responseTimeMillis > 24 * 3600 * 1000)) {
			Debug.err.msg(LOG_TAG, "postResponseTimeOnly: ", className, METHOD_SEPARATOR, methodName, " ", ppID,
					" responseTime ", responseTimeMillis);
		}
		if (pathCtx == null)
			pathCtx = Indirect.getPathContext(true);
		pathCtx.instanceClassName = (instanceClassName != null) ? instanceClassName : "n/a";
		pathCtx.instanceSuperclassName = (instanceSuperclassName != null) ? instanceSuperclassName : "n/a";

		boolean isEntryPoint = true;
		boolean hasContext = (calleeContextKeyList != null && calleeContextKeyList.size() > 0);
		CallPath scratchPath = pathCtx.scratchPath;
		scratchPath.init(pathCtx, null, className, methodName, -1, null, null, calleeContextKeyList,
				calleeContextValueList);
		// force makes getOrCreateProbePoints return the base probe point even when no
		// MetricControl matches, so the checks below decide whether to report.
		ProbePoint bipp = getOrCreateProbePoints(pathCtx, origPP, scratchPath, isEntryPoint, hasContext, true);
		if (bipp == null) {
			if (_trace)
				Debug.info.msg(LOG_TAG, "postResponseTimeOnly: not reporting: ", className, METHOD_SEPARATOR,
						methodName, " ", ImmutableList.listsToString(calleeContextKeyList, calleeContextValueList));
			_notReportingCount++;
			return null;
		}

		MetricControlList mcList = bipp.getMetricControlList();
		if (mcList == null) {
			if (_trace)
				Debug.info.msg(LOG_TAG, "postResponseTimeOnly: null MetricControlList: ", bipp.toString());
			_notReportingCount++;
			return null;
		}
		MetricControl mc = mcList.getMetricControl(isEntryPoint, hasContext);
		if (mc == null) {
			if (_trace)
				Debug.info.msg(LOG_TAG, "postResponseTimeOnly: not reporting: ", bipp.toString());
			_notReportingCount++;
			return null;
		}
		createStackFrame(pathCtx, null, bipp, 0, mc, -responseTimeMillis);
		if (TX_TRACING_ENABLED) {
			pathCtx.externalTraceStartContext = traceStartContext;
			pathCtx.externalTraceEventContext = traceEventContext;
			checkTraceStart(pathCtx, isEntryPoint, hasContext, bipp, mc);
			checkTraceEvent(pathCtx, bipp, mc);
		}

		// The override makes post use the supplied time rather than the clock difference; it is
		// reset to -1 right after so later posts use the clock again.
		pathCtx.responseTimeMillis = responseTimeMillis;
		post(pathCtx, origPP, className, methodName);
		pathCtx.responseTimeMillis = -1;

		pathCtx.instanceSuperclassName = "n/a";
		pathCtx.instanceClassName = "n/a";
		pathCtx.externalTraceEventContext = null;
		pathCtx.externalTraceStartContext = null;
		return pathCtx;
	}

	/**
	 * Fills the list from getScratchList with values in key order; a key with no value throws
	 * IllegalStateException, and values are cast to String.
	 */
	private static ImmutableList getValueList(PathContext pathCtx, Map map, List keyList) {
		ImmutableList valueList = pathCtx.getScratchList();
		int size = keyList.size();
		for (int k = 0; k < size; k++) {
			String key = (String) keyList.get(k);
			String value = (String) map.get(key);
			if (value == null) {
				throw new IllegalStateException("no map value for key " + key);
			}
			valueList.add(value);
		}
		return valueList;
	}

	/**
	 * Post for naive clients: the flag lets post recognize and drop the placeholder frames pre
	 * pushed.
	 */
	public static void postNC(ProbePoint origPP, String className, String methodName, Object calleeObj) {
		if (_trace) {
			int ppID = (origPP != null) ? origPP.getProbePointID() : -1;
			Debug.info.msg(LOG_TAG, "postNC: ", className, METHOD_SEPARATOR, methodName, " ", ppID);
		}
		PathContext pathCtx = Indirect.getPathContext(true);
		pathCtx.isNaiveClient = true;
		post(pathCtx, origPP, className, methodName);
		pathCtx.isNaiveClient = false;
	}

	/**
	 * Like postResponseTime for naive clients, but passes the time as the context override rather
	 * than through the frame start; an empty stack is logged and nothing is popped.
	 */
	public static void postResponseTimeNC(ProbePoint origPP, String className, String methodName, Object calleeObj,
			int responseTimeMillis) {
		int ppID = (origPP != null) ? origPP.getProbePointID() : -1;
		if (_trace) {
			Debug.info.msg(LOG_TAG, "postResponseTimeNC: ", className, METHOD_SEPARATOR, methodName, " ", ppID);
		}
		if ((responseTimeMillis < 0) || (responseTimeMillis > 24 * 3600 * 1000)) {
			Debug.err.msg(LOG_TAG, "postResponseTimeNC: ", className, METHOD_SEPARATOR, methodName, " ", ppID,
					" responseTime ", responseTimeMillis);
		}
		PathContext pathCtx = Indirect.getPathContext(true);
		StackEntry stackEntry = pathCtx.peek();
		if (stackEntry == null) {
			Debug.err.msg(LOG_TAG, "postResponseTimeNC: empty stack");
			return;
		}
		pathCtx.responseTimeMillis = responseTimeMillis;
		pathCtx.isNaiveClient = true;
		post(pathCtx, origPP, className, methodName);
		pathCtx.isNaiveClient = false;
		pathCtx.responseTimeMillis = -1;
	}

	/**
	 * With lookups suppressed every call path maps to the one dummy probe point.
	 */
	private static ProbePoint lookupBaseIndirectProbePoint(CallPath callPath) {
		if (SUPPRESS_PROBEPOINT_LOOKUPS)
			return dummyBipp;
		return (ProbePoint) _probePointMap.get(callPath);
	}

	/**
	 * On a miss, the original probe point's MetricControlList decides: no MetricControl for this
	 * entry/context combination returns null unless force is set; otherwise a base probe point is
	 * created and stored under the frozen path. Derived probe points are built the first time and
	 * again whenever the list was flagged as updated, with the flag cleared first. Forced with no
	 * MetricControl, the base is returned without derived IDs.
	 */
	private static ProbePoint getOrCreateProbePoints(PathContext pathCtx, ProbePoint origPP, CallPath callPath,
			boolean isEntryPoint, boolean hasContext, boolean force) {

		// lookup existing, or create new, base IndirectProbePoint
		// derived ProbePoints are created as needed
		MetricControl mc = null;
		ProbePoint bipp = lookupBaseIndirectProbePoint(callPath);
		if (bipp == null) {
			if (LOG_PROBEPOINT_STACK) {
				Debug.warn.recordException(new StackTrace("getOrCreateProbePoints"), LOG_TAG);
			}
			if (origPP == null)
				origPP = _instHelper.getOrCreateProbePoint(callPath.className, callPath.methodName);
			MetricControlList mcList = origPP.getMetricControlList();
			if (mcList != null) {
				mc = mcList.getMetricControl(isEntryPoint, hasContext);
			}
			if (mc == null && !force) {
				if (_trace) {
					String s = (mcList == null) ? "null" : mcList.toString();
					Debug.info.msg(LOG_TAG, new StringBuffer().append("pre: not reporting: ")
							.append(origPP.toString()).append(" ppID ").append(origPP.getProbePointID())
							.append(" isEntryPoint ").append(isEntryPoint).append(" hasContext ").append(hasContext)
							.append(" mcList ").append(s).toString());
				}
				return null;
			}
			bipp = createBaseIndirectProbePoint(pathCtx, callPath, origPP);
			if (bipp == null) {
				Debug.warn.msg(LOG_TAG, "getOrCreateProbePoints: unable to create probe points for ",
						callPath.getCallerClassName(), METHOD_SEPARATOR, callPath.getCallerMethodName(), " --> ",
						origPP.getClassName(), METHOD_SEPARATOR, origPP.getMethodName());
				return null;
			}
			updateProbePointMap(pathCtx, callPath, bipp);
		} else {
			MetricControlList mcList = bipp.getMetricControlList();
			if (mcList != null) {
				mc = mcList.getMetricControl(isEntryPoint, hasContext);
			}
		}
		if (mc == null && force)
			return bipp;
		int[] derivedIDs = bipp.getDerivedIDs();
		boolean isUpdate = bipp.getMetricControlListUpdate();
		bipp.setMetricControlListUpdate(false);
		if (derivedIDs == null || isUpdate) {
			if (derivedIDs != null && _trace) {
				Debug.info.msg(LOG_TAG, "getOrCreateProbePoints: updating derived IDs: ", bipp.getProbePointID(), " ",
						bipp.toString());
			}
			derivedIDs = createDerivedProbePoints(bipp, mc);
			if (_trace) {
				int arrivalID = derivedIDs[MetricControl.ARRIVALS];
				int responseTimeID = derivedIDs[MetricControl.RESPONSE_TIME];
				Debug.info.msg(LOG_TAG, "getOrCreateProbePoints: ", bipp.getClassName(), METHOD_SEPARATOR,
						bipp.getMethodName(), " ppID ", bipp.getProbePointID(), " arrivalID ", arrivalID,
						" responseTimeID ", responseTimeID, " mapSize ", _probePointMap.size());
			}
		}
		return bipp;
	}

	/**
	 * Builds the call and app contexts for a new call path, both marked immutable, and gets a
	 * probe point from them. App context chains from the caller probe point, so context set higher
	 * up the stack is inherited. Mismatches between call context and call path are only warned
	 * about. The new probe point takes the original's MetricControlList.
	 */
	private static ProbePoint createBaseIndirectProbePoint(PathContext pathCtx, CallPath callPath,
			ProbePoint origPP) {
		ProbePoint prevPP = callPath.prevPP;
		boolean isEntryPoint = (prevPP == null);
		PropertyMap prevContext = ((prevPP != null) && !callPath.suppressContextPropagation) ? prevPP.getAppContext()
				: PropertyMapFactory.EMPTY_MAP;
		PropertyMap appContext = createAppContext(prevPP, callPath.callerContext, callPath.calleeContextKeyList,
				callPath.calleeContextValueList);
		if (hasCallContext(appContext)) {
			Debug.err.msg(LOG_TAG,
					"createBaseIndirectProbePoint: appContext has callContext: prevPP ",
					prevPP.toString(), " callerContext ", Util.mapToString(callPath.callerContext), " calleeContext ",
					ImmutableList.listsToString(callPath.calleeContextKeyList, callPath.calleeContextValueList));
		}
		appContext.markImmutable();
		PropertyMap callContext = createCallContext(prevPP, callPath.callContext, callPath.className,
				callPath.methodName, callPath.instanceClassName, callPath.instanceSuperclassName);
		// Full-path mode records which caller reached this point at each depth below the base:
		// depth 3 with base 1 adds callerClassID2 and callerMethodID2. The key pair for each
		// offset is built once and kept in _fullPathMap.
		if (JSP_FULL_PATH && appContext.containsKey("contextRootID")) {
			int fullPathBase = pathCtx.getFullPathBase();
			if (fullPathBase >= 0) {
				int suffix = pathCtx.depth() - fullPathBase;
				if (suffix >= 0) {
					String[] fullPathKeys = (String[]) _fullPathMap.getObject(suffix);
					if (fullPathKeys == null) {
						fullPathKeys = new String[2];
						fullPathKeys[0] = "callerClassID" + Integer.toString(suffix);
						fullPathKeys[1] = "callerMethodID" + Integer.toString(suffix);
						_fullPathMap.put(fullPathKeys, suffix);
					}
					callContext.put(fullPathKeys[0], callPath.getCallerClassName());
					callContext.put(fullPathKeys[1], callPath.getCallerMethodName());
				}
			}
		}
		callContext.markImmutable();

		ProbePoint bipp = createProbePoint(origPP, callContext, appContext, null);

		// confirm consistency of original and call path
		String callMethodName = (String) callContext.get("methodID");
		if (!callPath.methodName.equals(callMethodName)) {
			Debug.warn.msg(LOG_TAG, "createIndirectProbePoint: mismatch, callPath ", callPath.className,
					METHOD_SEPARATOR, callPath.methodName, " callContext ", Util.mapToString(callContext));
		}

		Map combinedMap = new HashMap(callContext);
		if (appContext.containsKey("classID") || appContext.containsKey("methodID"))
			Debug.warn.msg(LOG_TAG, "illegal appContext: ", Util.mapToString(appContext));
		combinedMap.putAll(appContext);
		Log.info.msg(LOG_TAG, "createBaseIndirectProbePoint: created probe point data for ",
				callPath.getCallerClassName(), METHOD_SEPARATOR, callPath.getCallerMethodName(), " --> ",
				callPath.className, METHOD_SEPARATOR, callPath.methodName, " ", Util.mapToString(combinedMap));

		MetricControlList mcList = origPP.getMetricControlList();
		if (_trace && mcList == null) {
			Debug.warn.msg(LOG_TAG, "createBaseIndirectProbePoint: null MetricControlList: ",
					origPP.toString());
		}
		bipp.setMetricControlList(mcList);
		if (_trace) {
			int origID = origPP.getProbePointID();
			Debug.info.msg(LOG_TAG, "createBaseIndirectProbePoint: origID ", origID, " bipp ",
					bipp.getProbePointID());
			Debug.info.msg(LOG_TAG, "createBaseIndirectProbePoint: ", origPP.toString(), " ", callContext.toString(),
					" ", appContext.toString(), " ", ((mcList == null) ? "null mcList" : mcList.toString()));
		}
		return bipp;
	}

	/**
	 * Caller identity comes from a propagated remote context first, then from the caller probe
	 * point, and is "n/a" for an entry point with neither. A propagated context missing a field is
	 * logged and its nulls are stored as they are.
	 */
	private static PropertyMap createCallContext(ProbePoint prevPP, Map propagatedContext, String className,
			String methodName, String instanceClassName, String instanceSuperclassName) {

		String callerClassName = "n/a";
		String callerMethodName = "n/a";
		String callerInstanceClassName = "n/a";
		if (propagatedContext != null) {
			callerClassName = (String) propagatedContext.get("classID");
			callerMethodName = (String) propagatedContext.get("methodID");
			callerInstanceClassName = (String) propagatedContext.get("instanceClassID");
			if (callerClassName == null || callerMethodName == null || callerInstanceClassName == null) {
				Debug.err.msg(LOG_TAG, "createCallContext: incomplete propagated context: ",
						Util.mapToString(propagatedContext));
				Debug.recordException(new StackTrace("incomplete context"), LOG_TAG + ":createCallContext");
			}
		} else if (prevPP != null) {
			callerClassName = prevPP.getClassName();
			callerMethodName = prevPP.getMethodName();
			Map oldCallContext = prevPP.getCallContext();
			callerInstanceClassName = (String) oldCallContext.get("instanceClassID");
		}

		PropertyMap callContext = _mapFactory.newMap();
		callContext.put("callerClassID", callerClassName);
		callContext.put("callerMethodID", callerMethodName);
		callContext.put("callerInstanceClassID", callerInstanceClassName);
		callContext.put("classID", className);
		callContext.put("methodID", methodName);
		callContext.put("instanceClassID", instanceClassName);
		callContext.put("instanceSuperClassID", instanceSuperclassName);
		return callContext;
	}

	/**
	 * Returns the caller probe point's app context itself, not a copy, when there is nothing to
	 * add; otherwise copies it and overlays caller metadata and then callee pairs, so a callee
	 * value wins over a caller value for the same key.
	 */
	private static PropertyMap createAppContext(ProbePoint prevPP, Map callerContext, List calleeContextKeyList,
			List calleeContextValueList) {

		PropertyMap oldAppContext = (prevPP != null) ? prevPP.getAppContext() : PropertyMapFactory.EMPTY_MAP;
		if (hasCallContext(oldAppContext)) {
			Debug.err.msg(LOG_TAG, "createAppContext: appContext has callContext: ", prevPP.toString());
		}
		if (callerContext == null && calleeContextKeyList == null)
			return oldAppContext;

		PropertyMap appContext = _mapFactory.newMap(oldAppContext);

		if (callerContext != null) {
			if (hasCallContext(callerContext)) {
				if (prevPP != null) {
					Debug.err.msg(LOG_TAG, "createAppContext: callerContext has callContext: ", prevPP.toString());
				}
				Debug.err.msg(LOG_TAG, "createAppContext: callerContext has callContext: ",
						Util.mapToString(callerContext));
			}
			appContext.putAll(callerContext);
		}
		if (calleeContextKeyList != null) {
			if (hasCallContext(calleeContextKeyList)) {
				if (prevPP != null) {
					Debug.err.msg(LOG_TAG, "createAppContext: callerContext has callContext: ", prevPP.toString());
				}
				Debug.err.msg(LOG_TAG, "createAppContext: callerContext has callContext: ",
						Util.mapToString(callerContext));
			}
			int size = calleeContextKeyList.size();
			for (int k = 0; k < size; k++) {
				Object key = calleeContextKeyList.get(k);
				Object value = calleeContextValueList.get(k);
				appContext.put(key, value);
			}
		}
		return appContext;
	}

	/**
	 * Both forms return true if any reserved call-context key is present, among a map's keys or in
	 * a key list.
	 */
	private static boolean hasCallContext(Map map) {
		for (int k = 0; k < CALL_CONTEXT_KEYS.length; k++) {
			if (map.containsKey(CALL_CONTEXT_KEYS[k]))
				return true;
		}
		return false;
	}

	private static boolean hasCallContext(List list) {
		for (int k = 0; k < CALL_CONTEXT_KEYS.length; k++) {
			if (list.contains(CALL_CONTEXT_KEYS[k]))
				return true;
		}
		return false;
	}

	/**
	 * Walks bit k of the metric set for each type slot k, stopping once all set bits are handled.
	 * Slot 0 and the default case get new probe points from the slot's metric suffixes, slot 2
	 * uses the base probe point for slots 2 and 1, and slot 6 gets nothing. Example: set 5 creates
	 * slot 0, skips 1, fills 2 and 1 with the base ID, and stops at k=3.
	 */
	private static int[] createDerivedProbePoints(ProbePoint bipp, MetricControl mc) {

		MetricControlList mcList = bipp.getMetricControlList();
		int metricSet = mc.getMetricSet();
		int[] derivedIDs = new int[mc.getTypeCount()];
		for (int k = 0; k < derivedIDs.length; k++) {
			if (metricSet == 0)
				break;
			int bits = 1 << k;
			if ((metricSet & bits) != 0) {
				String[] metricSuffixes = mc.getMetricSuffixes(MetricControl.METRICS, k);
				ProbePoint derivedPP = null;
				switch (k) {

				case MetricControl.ARRIVALS:
					derivedPP = createProbePoints(bipp, metricSuffixes);
					derivedIDs[k] = derivedPP.getProbePointID();
					break;

				case MetricControl.COUNT:
					// set to self below if still unset; the bit stays in metricSet
					continue;

				case MetricControl.RESPONSE_TIME:
					derivedIDs[k] = bipp.getProbePointID();
					derivedIDs[MetricControl.COUNT] = bipp.getProbePointID();
					break;

				case MetricControl.ERRORS:
					break;

				default:
					derivedPP = createProbePoints(bipp, metricSuffixes);
					derivedIDs[k] = derivedPP.getProbePointID();
					break;
				}

				// Derived probe points report under the base's MetricControlList.
				if (derivedPP != null) {
					derivedPP.setMetricControlList(mcList);
					if (_trace) {
						Debug.info.msg(LOG_TAG, new StringBuffer().append("createDerivedProbePoints:  bipp ")
								.append(bipp.getProbePointID()).append(" [").append(k).append("] = ")
								.append(derivedIDs[k]).append(" ").append(metricSuffixes[0]).toString());
						Debug.info.msg(LOG_TAG, "createDerivedProbePoints: ", derivedIDs[k], " ",
								derivedPP.toString(), " ", mcList.toString());
					}
				}
				metricSet &= (~bits);
			}
		}

		// count self
		if (mc.needVisitCount() && derivedIDs[MetricControl.COUNT] <= 0) {
			int k = MetricControl.COUNT;
			derivedIDs[k] = bipp.getProbePointID();
			if (_trace) {
				Debug.info.msg(LOG_TAG, new StringBuffer().append("createDerivedProbePoints: ")
						.append(bipp.getProbePointID()).append(" [").append(k).append("] = ").append(derivedIDs[k])
						.append(" ").append(mc.getMetricSuffixes(k)[0]).toString());
				Debug.info.msg(LOG_TAG, "createDerivedProbePoints: ", derivedIDs[k], " ", bipp.toString(), " ",
						mcList.toString());
			}
		}

		bipp.setDerivedIDs(derivedIDs);
		return derivedIDs;
	}

	/**
	 * Copies the call context and replaces abstractTypeID with "Indirect" plus the given type, or
	 * removes it when the type is null, so probe points differing only by type stay separate; the
	 * helper is then asked for the probe point with these contexts.
	 */
	private static ProbePoint createProbePoint(ProbePoint origPP, Map callContext, Map appContext,
			String abstractType) {
		String origMethodName = origPP.getMethodName();
		String callMethodName = (String) callContext.get("methodID");
		if (!origMethodName.equals(callMethodName)) {
			Debug.warn.msg(LOG_TAG, "createProbePoint: method name mismatch for ", origPP.toString(),
					" callContext ", Util.mapToString(callContext), " appContext ", Util.mapToString(appContext));
		}
		PropertyMap newCallContext = _mapFactory.newMap(callContext);
		newCallContext.remove("abstractTypeID");
		if (abstractType != null)
			newCallContext.put("abstractTypeID", "Indirect" + abstractType);
		newCallContext.markImmutable();
		return _instHelper.getOrCreateProbePoint(origPP, newCallContext, appContext);
	}

	/**
	 * Builds one call context per abstract type, all sharing the base's app context, and returns
	 * the first probe point the helper gives back.
	 */
	private static ProbePoint createProbePoints(ProbePoint bipp, String[] abstractTypes) {
		PropertyMap callContext = bipp.getCallContext();
		PropertyMap appContext = bipp.getAppContext();

		PropertyMap[] newCallContexts = new PropertyMap[abstractTypes.length];
		for (int k = 0; k < newCallContexts.length; k++) {
			PropertyMap newCallContext = _mapFactory.newMap(callContext);
			newCallContext.remove("abstractTypeID");
			if (abstractTypes[k] != null)
				newCallContext.put("abstractTypeID", "Indirect" + abstractTypes[k]);
			newCallContext.markImmutable();
			newCallContexts[k] = newCallContext;
		}
		ProbePoint[] pps = _instHelper.getOrCreateProbePoints(bipp, newCallContexts, appContext);
		return pps[0];
	}

	/**
	 * A null delta returns the source itself, which may be null; otherwise a new map where delta
	 * entries replace source entries with the same key.
	 */
	private static Map mergeMaps(Map source, Map delta) {
		if (delta == null)
			return source;
		Map merged = new HashMap();
		if (source != null)
			merged.putAll(source);
		merged.putAll(delta);
		return merged;
	}

	/**
	 * Maps an exception seen in an instrumented method onto an error probe point for the current
	 * frame. Caught-and-thrown exceptions count only when REPORT_THROWN_EXCEPTIONS is on. The top
	 * frame's MetricControl must pass isAnyMetric(64) and match the class for metrics, events or
	 * an open trace. The error probe point copies the frame's call context and extends its app
	 * context with errorClassID.
	 */
	public static void logException(String className, String methodName, Throwable th, boolean reportable) {
		try {
			if (_trace) {
				String runType = (reportable) ? "uncaught " : "thrown ";
				Debug.info.msg(LOG_TAG, "logException: ", runType, th.getClass().getName(), " in ", className,
						METHOD_SEPARATOR, methodName);
			}
			if (LOG_EXCEPTION_STACKTRACE)
				Debug.warn.recordException(th, LOG_TAG);
			if (!reportable && !REPORT_THROWN_EXCEPTIONS)
				return;
			PathContext pathCtx = Indirect.getPathContext(false);
			if (pathCtx == null || pathCtx.depth() == 0) {
				if (_trace) {
					Debug.info.msg(LOG_TAG, "logException: null or empty path context");
				}
				return;
			}
			String errorClassName = th.getClass().getName();
			StackEntry stackEntry = pathCtx.peek();
			MetricControl mc = stackEntry.metricControl;

			if (!mc.isAnyMetric(64)) {
				if (_trace)
					Debug.info.msg(LOG_TAG, "logException: not reporting ", errorClassName, " for ",
							stackEntry.baseIndirectProbePoint.toString());
				return;
			}
			// Each of the three groups is matched on its own; trace matching is tried only while a
			// trace buffer is open, and the method returns when none match.
			String metricMatchingClass = matchErrorType(errorClassName, mc, MetricControl.METRICS);
			String eventMatchingClass = matchErrorType(errorClassName, mc, MetricControl.EVENTS);
			TraceContext traceCtx = pathCtx.traceContext;
			String traceMatchingClass = (traceCtx.traceBuffer == null) ? null : matchErrorType(errorClassName, mc,
					MetricControl.TRACE_COMMIT);
			if (metricMatchingClass == null && eventMatchingClass == null && traceMatchingClass == null) {
				if (_trace) {
					Debug.info.msg(LOG_TAG, "logException: no error match for ", errorClassName, " ", mc.toString());
				}
				return;
			}

			String[] abstractTypes = mc.getMetricSuffixes(MetricControl.ERRORS);
			_logExCalls++;

			// The scratch path is refilled by hand with the frame's method and instance class, no
			// caller and the error context, so equal errors in the same frame reuse one probe
			// point.
			CallPath scratchPath = pathCtx.scratchPath;
			ProbePoint activePP = stackEntry.baseIndirectProbePoint;
			scratchPath.className = activePP.getClassName();
			scratchPath.methodName = activePP.getMethodName();
			PropertyMap callContext = activePP.getCallContext();
			scratchPath.instanceClassName = (String) callContext.get("instanceClassID");
			scratchPath.prevPP = null;
			scratchPath.callerContext = null;
			PropertyMap appContext = activePP.getAppContext();
			ImmutableList calleeContextKeyList = null;
			ImmutableList calleeContextValueList = null;
			if (appContext == null) {
				Debug.warn.msg(LOG_TAG, "logException: no app context: ", Util.mapToString(callContext));
				calleeContextKeyList = ERROR_CONTEXT_KEYS;
				calleeContextValueList = pathCtx.getScratchList();
			} else {
				// The error class is appended last to both lists so keys and values stay aligned:
				// app context {contextRootID=/shop} and IOException give keys contextRootID,
				// errorClassID and values /shop, java.io.IOException.
				calleeContextKeyList = new ImmutableList(appContext.keySet());
				calleeContextValueList = getValueList(pathCtx, appContext, calleeContextKeyList);
				calleeContextKeyList.addAll(ERROR_CONTEXT_KEYS);
				calleeContextKeyList.markImmutable();
			}
			calleeContextValueList.add(errorClassName);
			scratchPath.calleeContextKeyList = calleeContextKeyList;
			scratchPath.calleeContextValueList = calleeContextValueList;

			ProbePoint errPP = lookupBaseIndirectProbePoint(scratchPath);
			if (errPP == null) {
				if (LOG_PROBEPOINT_STACK) {
					Debug.warn.recordException(new StackTrace("logException:createProbePoint"), LOG_TAG);
				}
				ProbePoint origPP = _instHelper.getOrCreateProbePoint(scratchPath.className, scratchPath.methodName);
				PropertyMap newAppContext = createAppContext(null, null, calleeContextKeyList, calleeContextValueList);
				errPP = createProbePoint(origPP, callContext, newAppContext, abstractTypes[0]);
				if (errPP == null) {
					Debug.warn.msg(LOG_TAG, "logException: unable to create probe points for ",
							scratchPath.getCallerClassName(), METHOD_SEPARATOR, scratchPath.getCallerMethodName(),
							" --> ", className, METHOD_SEPARATOR, methodName);
					return;
				}
				updateProbePointMap(pathCtx, scratchPath, errPP);
			}
			int errID = errPP.getProbePointID();
			if (metricMatchingClass != null && !SUPPRESS_METRIC_UPDATES)
				Metrics.updateMetrics(errID, 1);
			if (eventMatchingClass != null) {
				Map eventAttributes = mc.getErrorAttributeMap(MetricControl.EVENTS, eventMatchingClass);
				Events.createErrorEvent(errPP, abstractTypes[0], null, eventAttributes, th);
			}
			if (traceMatchingClass != null) {
				// The error takes the frame's next child number: traceID T with traceNextChild 1
				// becomes T.2.
				stackEntry.traceNextChild++;
				String traceID = stackEntry.traceID + "." + stackEntry.traceNextChild;
				String entityInstanceID = scratchPath.instanceClassName;
				Map metaData = new HashMap();
				metaData.put("entityInstanceID", entityInstanceID);
				Events.addTraceError(traceCtx.traceBuffer, mc, errPP, abstractTypes[0], traceID, metaData, th,
						traceMatchingClass);
			}
		} catch (Throwable ex) {
			Log.recordException(ex, LOG_TAG + ":logException");
		}
	}

	/**
	 * An exact match in the explicit list wins; otherwise the ancestors of the error class are
	 * scanned from the end of the list toward its start and the first one in the derived list is
	 * returned. null means no match.
	 */
	private static String matchErrorType(String errorClassName, MetricControl mc, int group) {
		List expList = mc.getExplicitErrorList(group);
		if (expList != null && expList.contains(errorClassName))
			return errorClassName;
		List derList = mc.getDerivedErrorList(group);
		if (derList == null)
			return null;
		JavaAgent agent = JavaAgent.getInstance();
		ClassDirectory classDir = agent.getClassDirectory();
		List superList = classDir.getAllAncestors(errorClassName, true);
		for (int k = superList.size() - 1; k >= 0; k--) {
			Object superClassName = superList.get(k);
			if (derList.contains(superClassName)) {
				return (String) superClassName;
			}
		}
		return null;
	}

	/**
	 * Reports an application event only when the probe point's MetricControlList accepts the event
	 * type; null arguments throw inside the try and come back as false, like every other failure.
	 */
	public static boolean reportEvent(ProbePoint pp, String eventType, String eventID, Map eventContext,
			Map eventAttributes) {
		try {
			if (pp == null)
				throw new NullPointerException("null ProbePoint");
			if (eventType == null)
				throw new NullPointerException("null eventType");

			MetricControlList mcList = pp.getMetricControlList();
			if (mcList == null) {
				if (Events._trace)
					Debug.warn.msg(LOG_TAG, "reportEvent: missing MetricControl: ", eventType, " ", pp.toString(), " ",
							Util.mapToString(eventContext), " ", Util.mapToString(eventAttributes));
				return false;
			} else if (!mcList.isMatchingEventType(eventType)) {
				if (Events._trace)
					Debug.warn.msg(LOG_TAG, "reportEvent: no matching event type: ", eventType, " ", pp.toString(), " ",
							mcList.toString());
				return false;
			}
			// An instrumented probe point has no call context of its own; the event's probe point
			// gets one naming the probe point's method.
			PropertyMap callContext = pp.getCallContext();
			if (callContext == null) {
				callContext = _mapFactory.newMap();
				callContext.put("classID", pp.getClassName());
				callContext.put("methodID", pp.getMethodName());
			}
			// The event context becomes the probe point's app context, which must be a PropertyMap.
			PropertyMap appContext = (eventContext == null) ? null : _mapFactory.newMap(eventContext);
			ProbePoint bipp = createProbePoint(pp, callContext, appContext, null);
			return Events.reportEvent(bipp, eventType, eventID, eventContext, eventAttributes);
		} catch (Throwable th) {
			Debug.recordException(th, LOG_TAG);
			return false;
		}
	}

	/**
	 * A null result, including every failure of invokeMethod, becomes "n/a".
	 */
	private static String invokeMethodToString(Object obj, String methodName, Object[] methodArgs, Class[] argTypes,
			String tag) {
		Object resultObj = invokeMethod(obj, methodName, methodArgs, argTypes, tag);
		if (resultObj == null) {
			return "n/a";
		} else {
			if (resultObj instanceof String)
				return (String) resultObj;
			else
				return resultObj.toString();
		}
	}

	/**
	 * Calls a public method by name through reflection. Without explicit types the argument
	 * classes come from the runtime objects, so methods with primitive parameters need argTypes,
	 * as getSession does with boolean.class. setAccessible lets public methods be called through
	 * non-public implementation classes. Failures are logged and return null; each missing method
	 * is warned about once.
	 */
	private static Object invokeMethod(Object obj, String methodName, Object[] methodArgs, Class[] argTypes,
			String tag) {
		if (obj == null) {
			if (_trace)
				Debug.warn.msg(LOG_TAG, tag, ": ", methodName, ": null target object");
			return null;
		}
		if (argTypes == null && methodArgs != null && methodArgs.length > 0) {
			argTypes = new Class[methodArgs.length];
			for (int k = 0; k < methodArgs.length; k++)
				argTypes[k] = methodArgs[k].getClass();
		}
		Class objClass = obj.getClass();
		Method objMethod = null;
		try {
			objMethod = objClass.getMethod(methodName, argTypes);
		} catch (NoSuchMethodException nsme) {
			String s = objClass.getName() + METHOD_SEPARATOR + methodName;
			synchronized (missingMethodList) {
				if (!missingMethodList.contains(s)) {
					Debug.warn.msg(LOG_TAG, tag, ": no such method: ", s);
					missingMethodList.add(s);
				}
			}
			return null;
		}
		try {
			objMethod.setAccessible(true);
		} catch (SecurityException se) {
			Debug.warn.msg(LOG_TAG, tag, "unable to set access: ", objClass.getName(), METHOD_SEPARATOR, methodName);
		}
		Object result = null;
		try {
			result = objMethod.invoke(obj, methodArgs);
			return result;
		} catch (IllegalAccessException iae) {
			Debug.warn.msg(LOG_TAG, tag, ": invoke failed: ", objClass.getName(), METHOD_SEPARATOR, methodName);
			Log.recordException(iae, LOG_TAG);
		} catch (InvocationTargetException ite) {
			Debug.warn.msg(LOG_TAG, tag, ": invoke failed: ", objClass.getName(), METHOD_SEPARATOR, methodName);
			Log.recordException(ite, LOG_TAG);
		} catch (ClassCastException cce) {
			Debug.warn.msg(LOG_TAG, tag, ": ", objClass.getName(), METHOD_SEPARATOR, methodName,
					" expecting String, got ", result.getClass().getName());
		}
		return null;
	}

	/**
	 * Pairs each requested thread with its PathContext, or with null for threads that never
	 * created one.
	 */
	static StackSnapshot getStackSnapshot(List threadList, boolean includeExitPoints) {
		return new StackSnapshot(getThreadToPathContextMap(threadList), includeExitPoints);
	}

	/**
	 * Only requested threads appear as keys; contexts of other threads are skipped.
	 */
	private static Map getThreadToPathContextMap(List threadList) {

		int dupCount = 0;
		int size = threadList.size();
		HashMap result = new HashMap(size);
		for (int i = 0; i < size; i++)
			result.put(threadList.get(i), null);
		synchronized (_pathContextList) {
			for (Iterator it = _pathContextList.iterator(); it.hasNext();) {
				PathContext pathContext = (PathContext) it.next();
				Thread thread = pathContext.thread;
				if (result.containsKey(thread) && (result.put(thread, pathContext) != null)) {
					dupCount++;
				}
			}
		}
		return result;
	}

	static Iterator getPathContexts() {
		return _pathContextList.iterator();
	}

	/**
	 * Logs only the first time a key is cached, when put returns no earlier value.
	 */
	public static void cacheConnectionString(Object conn, String connectString) {
		if (conn != null) {
			Object o = connectStrings.put(conn, connectString);
			if (_sqlTrace && o == null)
				Log.info.msg(LOG_TAG, new StringBuffer().append("Cache connection ").append(conn).append(" = ")
						.append(connectString).toString());
		}
	}

	/**
	 * Cache first; on a miss the object is treated as a JDBC Connection and its metadata URL
	 * cached. Errors, including objects that are not connections, are logged and give null.
	 */
	public static String getConnectString(Object conn) {
		String connStr = (String) connectStrings.get(conn);
		if (connStr == null) {
			if (conn != null) {
				try {
					if (_sqlTrace)
						Log.info.msg(LOG_TAG,
								new StringBuffer().append("getConnectString:").append(conn.getClass()).toString());
					connStr = ((Connection) conn).getMetaData().getURL();
					if (connStr != null)
						cacheConnectionString(conn, connStr);
				} catch (Exception e) {
					Log.recordException(e, LOG_TAG);
				}
			}
		}
		return connStr;
	}

	/**
	 * Adds HTTP request parameters, fields, attributes and session data as event attributes.
	 * Everything is reached through reflection by method name, so no servlet type is needed at
	 * compile time.
	 */
	private static class HttpRequestGenerator extends AttributeGenerator {
		private static final String MSGTAG = "HttpRequestGenerator";
		/**
		 * getSession(false) reads an existing session without creating one.
		 */
		private static final Object getSessionArgs[] = { new Boolean(false) };
		private static final Class getSessionTypes[] = { boolean.class };
		private static final Class getAttributeTypes[] = { String.class };

		/**
		 * Pairs of attribute name and the no-argument request getter that supplies its value.
		 */
		private static final String requestCalls[][] = { { "httpLocalAddr", "getLocalAddr" },
				{ "httpLocalPort", "getLocalPort" }, { "httpMethod", "getMethod" }, { "httpProtocol", "getProtocol" },
				{ "httpQueryString", "getQueryString" }, { "httpRemoteAddr", "getRemoteAddr" },
				{ "httpRemoteHost", "getRemoteHost" }, { "httpRemotePort", "getRemotePort" },
				{ "httpRemoteUser", "getRemoteUser" }, { "httpRequestedSessionID", "getRequestedSessionId" },
				{ "httpServerName", "getServerName" }, { "httpRequestURI", "getRequestURI" },
				{ "httpRequestURL", "getRequestURL" } };

		private static final String[][] sessionCalls = { { "httpSessionCreationTime", "getCreationTime" },
				{ "httpLastAccessedTime", "getLastAccessedTime" },
				{ "httpMaxInactiveInterval", "getMaxInactiveInterval" } };

		/**
		 * Appends configured values to attributeValueList and matching names to a key list,
		 * copying the key list first when it is immutable, so the caller must use the returned key
		 * list. Key and value lists must arrive the same size, or IllegalStateException is thrown.
		 */
		ImmutableList addAttributes(Object httpRequestObj, MetricControl mc, ImmutableList attributeKeyList,
				List attributeValueList) {

			ImmutableList result = null;
			if (attributeKeyList == null)
				throw new IllegalStateException("Null attribute key list");
			if (attributeValueList == null)
				throw new IllegalStateException("Null attribute value list");
			if (attributeKeyList.size() != attributeValueList.size())
				throw new IllegalStateException("Attribute key and value lists have different size");

			// Process request parameters
			Map attributeConfigMap = mc.getAttributeConfigurationMap("httpRequestParameters");
			// Configured parameters are joined into one value: parameters a and b present, with
			// a's value x allowed, give "a=x&b"; values are compared lower-cased and "*" allows
			// any. One HttpServletRequestParam pair is added whenever a parameter map came back,
			// with a null value if no configured parameter was present.
			if (attributeConfigMap != null && !attributeConfigMap.isEmpty()) {
				Map requestParameterMap = (Map) Indirect.invokeMethod(httpRequestObj, "getParameterMap", null, null,
						MSGTAG);
				if (requestParameterMap == null) {
					if (Indirect._trace)
						Debug.info.msg(LOG_TAG, MSGTAG, ": null request parameter map");
				} else {
					Set parameterNames = requestParameterMap.keySet();
					Iterator it = parameterNames.iterator();
					String contextKeyValue = null; // <name>[=<value>]&... format
					while (it.hasNext()) {
						String parameterName = (String) it.next();
						if (!attributeConfigMap.containsKey(parameterName)) {
							if (Indirect._trace)
								Debug.info.msg(LOG_TAG, MSGTAG,
										".addAttributes: HttpServletRequest parameter not configured: ",
										parameterName);
							continue;
						}

						if (contextKeyValue == null) {
							contextKeyValue = parameterName;
						} else {
							contextKeyValue = new StringBuffer().append(contextKeyValue).append("&")
									.append(parameterName).toString();
						}
						Set valueSet = (Set) attributeConfigMap.get(parameterName);
						if (valueSet != null && !valueSet.isEmpty()) {
							String[] parameterValues = (String[]) requestParameterMap.get(parameterName);
							for (int i = 0; i < parameterValues.length; i++) {
								String parameterValue = parameterValues[i];
								if (valueSet.contains(parameterValue.toLowerCase()) || valueSet.contains("*"))
									contextKeyValue = new StringBuffer().append(contextKeyValue).append("=")
											.append(parameterValue).toString();
							}
						}
					}

					result = attributeKeyList.isImmutable() ? new ImmutableList(attributeKeyList) : attributeKeyList;
					result.add("HttpServletRequestParam");
					attributeValueList.add(contextKeyValue);
				}
			}

			String s = null;
			Set requestSet = mc.getAttributeConfiguration("httpRequest");
			// HTTP_REQUEST_ALL adds the wildcard, creating the set when the configuration had
			// none.
			if (HTTP_REQUEST_ALL) {
				if (requestSet == null)
					requestSet = new HashSet();
				requestSet.add("*");
			}

			// Process HttpServletRequest fields
			if (requestSet != null && !requestSet.isEmpty()) {
				// Either "*" or "$" selects every request field; otherwise only named ones are
				// read.
				boolean isWildCard = requestSet.contains("*") || requestSet.contains("$");
				for (int k = 0; k < requestCalls.length; k++) {
					String[] callSpec = requestCalls[k];
					String eventAttrName = callSpec[0];
					if (!isWildCard && !requestSet.contains(eventAttrName)) {
						if (Indirect._trace) {
							Debug.info.msg(LOG_TAG, MSGTAG, ".addAttributes: Request field not configured: ",
									eventAttrName);
						}
						continue;
					}
					String methodName = callSpec[1];
					s = Indirect.invokeMethodToString(httpRequestObj, methodName, null, null, MSGTAG);
					if (result == null) {
						result = attributeKeyList.isImmutable() ? new ImmutableList(attributeKeyList)
								: attributeKeyList;
					}
					result.add(eventAttrName);
					attributeValueList.add(s);
					if (Indirect._trace) {
						Debug.info.msg(LOG_TAG, MSGTAG, ":addAttributes: Request: ", eventAttrName, " = \"", s, "\"");
					}
				}

				// Process HttpServletRequest attributes
				Object requestAttributes = Indirect.invokeMethod(httpRequestObj, "getAttributeNames", null, null,
						MSGTAG);
				if (requestAttributes == null) {
					if (Indirect._trace)
						Debug.info.msg(LOG_TAG, MSGTAG, ": null Request Attributes enum");
				} else {
					Enumeration en = (Enumeration) requestAttributes;
					if (Indirect._trace && !en.hasMoreElements()) {
						Debug.info.msg(LOG_TAG, MSGTAG, ": empty Request Attributes enum");
					}
					// With no httpRequestAttributes set configured every request attribute is
					// included, keyed as "Request." plus its name.
					Set attributeSet = mc.getAttributeConfiguration("httpRequestAttributes");
					Object[] getAttributeArgs = new Object[1];
					while (en.hasMoreElements()) {
						String name = (String) en.nextElement();
						if (attributeSet != null && !attributeSet.contains(name)) {
							if (Indirect._trace) {
								Debug.info.msg(LOG_TAG, MSGTAG,
										".addAttributes: Request attribute not configured: ", name);
							}
							continue;
						}
						getAttributeArgs[0] = name;
						s = Indirect.invokeMethodToString(httpRequestObj, "getAttribute", getAttributeArgs,
								getAttributeTypes, MSGTAG);
						if (result == null) {
							result = attributeKeyList.isImmutable() ? new ImmutableList(attributeKeyList)
									: attributeKeyList;
						}
						result.add(new StringBuffer().append("Request.").append(name).toString());
						attributeValueList.add(s);
						if (Indirect._trace) {
							Debug.info.msg(LOG_TAG, MSGTAG, ":addAttributes: Request.", name, " = \"", s, "\"");
						}
					}
				}

				// Check if fields from HttpSession requested
				Object sessionObj = Indirect.invokeMethod(httpRequestObj, "getSession", getSessionArgs, getSessionTypes,
						MSGTAG);
				// A null session is only logged; the session lookups below go through
				// invokeMethod, which returns null for a null target, so each session field gets
				// "n/a".
				if (sessionObj == null) {
					if (Indirect._trace)
						Debug.warn.msg(LOG_TAG, MSGTAG, ": null Session object");
				}
				{
					// Process HttpSession fields
					for (int k = 0; k < sessionCalls.length; k++) {
						String[] callSpec = sessionCalls[k];
						String eventAttrName = callSpec[0];
						// Session fields are not covered by the wildcard: each must be named in
						// the httpRequest set.
						if (requestSet == null || requestSet.contains(eventAttrName)) {
							String methodName = callSpec[1];
							s = Indirect.invokeMethodToString(sessionObj, methodName, null, null, MSGTAG);
							if (result == null) {
								result = attributeKeyList.isImmutable() ? new ImmutableList(attributeKeyList)
										: attributeKeyList;
							}
							result.add(eventAttrName);
							attributeValueList.add(s);
							if (Indirect._trace) {
								Debug.info.msg(LOG_TAG, MSGTAG, ":addAttributes: Session: ", eventAttrName, " = \"", s,
										"\"");
							}
						} else {
							if (Indirect._trace) {
								Debug.info.msg(LOG_TAG, MSGTAG,
										".addAttributes: attribute not configured: ", eventAttrName);
							}
						}
					}
					// Process HttpSession attributes
					Object sessionAttributes = Indirect.invokeMethod(sessionObj, "getAttributeNames", null, null,
							MSGTAG);
					if (sessionAttributes == null) {
						if (Indirect._trace) {
							Debug.info.msg(LOG_TAG, MSGTAG, ": null Session Attributes enum");
						}
					} else {
						Enumeration en = (Enumeration) sessionAttributes;
						if (Indirect._trace && !en.hasMoreElements()) {
							Debug.info.msg(LOG_TAG, MSGTAG, ": empty Request Attributes enum");
						}
						// Session attributes are filtered by the same httpRequestAttributes set as
						// request attributes and keyed as "Session." plus the name.
						Set attributeSet = mc.getAttributeConfiguration("httpRequestAttributes");
						Object[] getAttributeArgs = new Object[1];
						while (en.hasMoreElements()) {
							String name = (String) en.nextElement();
							if (attributeSet != null && !attributeSet.contains(name)) {
								if (Indirect._trace) {
									Debug.info.msg(LOG_TAG, MSGTAG,
											".addAttributes: Session attribute not configured: ", name);
								}
								continue;
							}
							getAttributeArgs[0] = name;
							s = Indirect.invokeMethodToString(sessionObj, "getAttribute", getAttributeArgs,
									getAttributeTypes, MSGTAG);
							if (result == null) {
								result = attributeKeyList.isImmutable() ? new ImmutableList(attributeKeyList)
										: attributeKeyList;
							}
							result.add(new StringBuffer().append("Session.").append(name).toString());
							attributeValueList.add(s);
							if (Indirect._trace) {
								Debug.info.msg(LOG_TAG, MSGTAG, ":addAttributes: Session.", name, " = \"", s, "\"");
							}
						}
					}
				}
			} else {
				if (Indirect._trace) {
					Debug.info.msg(LOG_TAG, MSGTAG, ".addAttributes: No fields configured");
				}
			}
			return (result != null) ? result : attributeKeyList;
		}
	}

	/**
	 * Adds the raw SQL text under rawSQL, copying the key list first when it is immutable.
	 */
	private static class RawSqlGenerator extends AttributeGenerator {

		ImmutableList addAttributes(Object rawSqlObj, MetricControl mc, ImmutableList attributeKeyList,
				List attributeValueList) {
			ImmutableList result = attributeKeyList.isImmutable() ? new ImmutableList(attributeKeyList)
					: attributeKeyList;
			result.add("rawSQL");
			attributeValueList.add(rawSqlObj);
			return result;
		}
	}
}
