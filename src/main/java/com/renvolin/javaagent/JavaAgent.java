/*
 * Runs a singleton monitoring agent inside the JVM. It reads settings, starts a daemon listener
 * thread, finds a remote provider through an RMI registry, registers with it, and then exchanges
 * data with it. Outbound AgentData waits in _outQueue until run() sends it with transferAgentData.
 * Replies go onto the _inQueue dispatcher, which turns them into deployment settings, probe-point
 * requests or reply handling. An ordered op state, changed under _providerLock, decides what run()
 * attempts and starts or cancels a timer task that reports metrics. Probe points registered
 * through getOrCreateProbePoint are matched against the spec's explicit, derived and wildcard
 * names and staged into ProbePointRequest objects, whose replies map local IDs to remote IDs.
 */
package com.renvolin.javaagent;

import com.renvolin.common.AgentData;
import com.renvolin.common.AgentEvent;
import com.renvolin.common.AgentID;
import com.renvolin.common.AgentInfo;
import com.renvolin.common.AgentSpec;
import com.renvolin.common.Constants;
import com.renvolin.common.DeployConfig;
import com.renvolin.common.EventData;
import com.renvolin.common.MetricControlList;
import com.renvolin.common.MetricData;
import com.renvolin.common.NullAgentData;
import com.renvolin.common.ProbePoint;
import com.renvolin.common.ProbePointDescriptor;
import com.renvolin.common.ProbePointReply;
import com.renvolin.common.ProbePointRequest;
import com.renvolin.common.ProviderData;
import com.renvolin.common.RemoteJavaProvider;
import com.renvolin.common.ServiceStatus;
import com.renvolin.common.SpecRule;
import com.renvolin.common.Version;
import com.renvolin.rmi.RmiRegistryHelper;
import com.renvolin.rmi.client.RemoteRegistry;
import com.renvolin.system.JVMManagement;
import com.renvolin.util.Debug;
import com.renvolin.util.DispatchQueue;
import com.renvolin.util.Log;
import com.renvolin.util.PropertyFile;
import com.renvolin.util.Queue;
import com.renvolin.util.StringTwoWayMap;
import com.renvolin.util.ThreadInfo;
import com.renvolin.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.rmi.ConnectException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
Manage configuration and metric reporting.
**/

public class JavaAgent implements Runnable, Constants, AgentInfo,
	StackSnapshotProvider {
    private static final String		LOG_TAG = "JavaAgent";
    private static final String 	DEFAULT_NAME = "RenvolinJavaAgent";
    private static final String 	MSGPFX = DEFAULT_NAME + ": ";
    private static final String[]	DUMMY_STRING_ARRAY = new String[0];

    private static final String COMMENT_STR = "&";

    /**
     * Minimum age in milliseconds of the oldest staged probe point before
     * checkApplyProbePointDelta queues a delta. For example, a point first staged at clock 100000
     * allows the delta from 130000 on.
     */
    private static final long		PROBEPOINT_DELTA_DELAY = 30000L;

    /**
     * Published by getProperties under the keys majorVersion and minorVersion.
     */
    private static final String		MAJOR_VERSION = "1";
    private static final String		MINOR_VERSION = "0";

    /**
     * The op states are ordered, and the code compares them with < and >=, so their numeric order
     * matters. For example, reportMetrics needs at least OP_CONNECTED and then OP_REPORTING, so
     * OP_OVERFLOW passes both checks.
     */
    private static final int		OP_UNKNOWN = 0;
    private static final int		OP_LOADED = 1;
    private static final int		OP_INITIALIZED = 2;
    private static final int		OP_DEPLOYED = 3;
    private static final int		OP_REGISTRY = 4;
    private static final int		OP_PROVIDER = 5;
    private static final int		OP_CONNECTED = 6;
    private static final int		OP_REPORTING = 7;
    private static final int		OP_OVERFLOW = 8;
    private static final int		OP_SHUTDOWN = 9;

    /**
     * Indexed by _opState, so the entries must stay in the same order as the OP_ constants. Used
     * in log lines and in the service status text.
     */
    private static final String[] opStates =  {
	"UNKNOWN",
	"LOADED",
	"INITIALIZED",
	"DEPLOYED",
	"RMI_REGISTRY_FOUND",
	"PROVIDER_FOUND",
	"CONNECTED",
	"REPORTING",
	"OVERFLOW",
	"SHUTDOWN",
    };

    /**
     * Keys that processDeployConfig needs before it resets the provider connection and activates
     * the agent.
     */
    private static final String[] _idKeys = {
	"resourceID",
	"nodeID",
	"containerID",
    };

    /**
     * A single daemon Timer shared by every instance. It runs MetricReportingTask on its
     * background thread and does not keep the JVM alive.
     */
    private static final Timer _timer = new Timer(true);

    /**
     * Created lazily by getInstance and cleared by shutdown.
     */
    private static JavaAgent _agent;

    /**
     * Filled in by init from the property file. For the two delays a missing setting of -1 seconds
     * becomes -1000 ms, which the > 0 checks treat as switched off; the ping interval falls back to
     * 15 s.
     */
    private static long PROVIDER_DELAY_MILLIS;
    private static long AGENT_CONFIG_DELAY_MILLIS;
    private static long PING_INTERVAL_MILLIS;

    public static boolean _trace;
    public static boolean _ppTrace;
    public static String _traceClass;
    public static boolean RMI_DUMP_EXCEPTIONS;
    public static boolean INJECT_WHITESPACE;
    public static boolean SUPPRESS_METRIC_REPORTING;
    /**
     * Intervals in milliseconds for the periodic work in run(). A value of zero or below skips
     * that report.
     */
    public static long MEMSTATS_REPORT_INTERVAL_MILLIS;
    public static long CALLSTATS_REPORT_INTERVAL_MILLIS;
    public static long GC_INTERVAL_MILLIS;
    public static boolean REPORT_LOG_QUEUE_STATUS;
    public static boolean IgnoreDerivedRules;

    /**
     * Callback run after each accepted probe-point reply and registered through addStatsLogger. An
     * exception it throws is logged and does not stop the other loggers.
     */
    public interface StatsLogger {
	public void logStats();
    }

    /**
     * Runs init() and the constructor under the class lock. A failure is recorded and null is
     * returned; _agent stays null, so the next call tries again.
     */
    public synchronized static JavaAgent getInstance() {
	if (_agent == null) {
	    try {
		init();
		_agent = new JavaAgent();
	    }
	    catch(Throwable ex) {
		Util.recordException(ex, MSGPFX + "init failure");
	    }
	}
	return _agent;
    }

    /**
     * Returns the current instance without creating one. The result is null before getInstance
     * succeeds and after shutdown.
     */
    public synchronized static AgentInfo getAgentInfo() {
	return _agent;
    }

    public StackSnapshot getStackSnapshot(List threadList,
	boolean includeExitPoints) {
	return Indirect.getStackSnapshot(threadList, includeExitPoints);
    }

    /**
     * PropertyFile.init must run first, because the home directory, the log setup and every
     * setting read below depend on it.
     */
    private static void init() throws IOException {
	System.out.println(Version.AGENT_COPYRIGHT);
	PropertyFile.init();
	String homeDir = PropertyFile.getHome();
	// Without a configured home directory, logs go under a fixed subfolder of java.io.tmpdir.
	if (homeDir == null) {
	    homeDir = System.getProperty("java.io.tmpdir");
	    homeDir += File.separator + "Renvolin";
	}
	String logDir = homeDir + File.separator + "log";

	// containerID stays empty unless ContainerIDProperty names a system property. In that case it
	// takes that property's value, or "default" when the property is unset, and is passed to both
	// Log.init and Debug.init.
	String containerID = "";
	String containerIDProperty = PropertyFile.getString(
	    "ContainerIDProperty");
	if (containerIDProperty != null) {
	    containerID = System.getProperty(containerIDProperty, "default");
	}

	// Read before the log is set up, which asks for it.
	REPORT_LOG_QUEUE_STATUS = PropertyFile.getBoolean(
	    "JavaAgent.ReportLogQueueStatus", false);
	// Logging is set up only once; a second call only logs an error and keeps the existing log
	// settings.
	if (Log.isInitialized()) {
	    Log.err.msg(LOG_TAG, "Log already initialized!");
	}
	else {
	    Log.init(logDir, containerID, "agent-log.csv");
	    String logDirPath = Log.getLogDir().getPath();
	    System.out.println(
		MSGPFX + "logging to " + logDirPath);
	    Debug.init(logDir, containerID, "agent-debug.csv");
	    if (REPORT_LOG_QUEUE_STATUS) {
		Log.useStd(true);
	    }
	}
	_trace = PropertyFile.getBoolean("JavaAgent.Trace", false);
	_ppTrace = PropertyFile.getBoolean("JavaAgent.ProbePoints.Trace", false);
	// The default of -1 seconds gives -1000 ms, so a received AgentSpec is applied at once instead
	// of being deferred.
	AGENT_CONFIG_DELAY_MILLIS = PropertyFile.getInt(
	    "JavaAgent.AgentConfigDelaySeconds", -1) * 1000;
	PROVIDER_DELAY_MILLIS = PropertyFile.getInt(
	    "JavaAgent.ProviderDelaySeconds", -1) * 1000;
	// A missing or negative setting falls back to 15 seconds, so the ping interval is 15000 ms by
	// default. The 1000L keeps the multiplication in long arithmetic.
	int pingIntervalSeconds = PropertyFile.getInt(
	    "JavaAgent.PingIntervalSeconds.Debug", -1);
	if (pingIntervalSeconds < 0) {
	    pingIntervalSeconds = 15;
	}
	PING_INTERVAL_MILLIS = pingIntervalSeconds * 1000L;
	IgnoreDerivedRules = PropertyFile.getBoolean(
	    "JavaAgent.IgnoreDerivedRules", false);
	RMI_DUMP_EXCEPTIONS = PropertyFile.getBoolean(
	    "RMI.Exceptions.Trace", false);
	INJECT_WHITESPACE = PropertyFile.getBoolean(
	    "JavaAgent.InjectWhitespace.Debug", false);
	SUPPRESS_METRIC_REPORTING = PropertyFile.getBoolean(
	    "JavaAgent.SuppressMetricReporting.Debug", false);
	// Both report intervals default to 60 seconds, that is 60000 ms.
	MEMSTATS_REPORT_INTERVAL_MILLIS = PropertyFile.getInt(
	    "JavaAgent.MemStatsReportIntervalSeconds", 60) * 1000;
	CALLSTATS_REPORT_INTERVAL_MILLIS = PropertyFile.getInt(
	    "JavaAgent.CallStatsReportIntervalSeconds", 60) * 1000;
	GC_INTERVAL_MILLIS = PropertyFile.getInt(
	    "JavaAgent.GCIntervalSeconds", -1) * 1000;

	RmiRegistryHelper.getInstance().checkDebug();
	AcsSystem.init();
	boolean useThreadInfo = PropertyFile.getBoolean(
	    "JavaAgent.UseThreadInfo", false);
	if (useThreadInfo) {
	    ThreadInfo.init();
	}
	// Logs each JVM start-up argument with its index, for diagnosis.
	List jvmArgList = JVMManagement.getInputArguments();
	Log.info.msg(LOG_TAG, "JVM arguments: ", jvmArgList.size());
	for (int k = 0; k < jvmArgList.size(); k++) {
	    String arg = (String)jvmArgList.get(k);
	    Log.info.msg(LOG_TAG, "JVM arg[ ", k, " ] \"", arg, "\"");
	}
    }

    /**
     * Fixed at construction and returned by getStartTimeMillis.
     */
    private final long			_startTimeMillis =
					    System.currentTimeMillis();

    /**
     * _ppMap gives each probe point its local ID. _concreteMap holds probe-point names against the
     * concrete IDs returned in probe-point replies.
     */
    private final ProbePointMap 	_ppMap;
    private final StringTwoWayMap	_concreteMap;
    private final ClassDirectory 	_classDir = new ClassDirectory();
    /**
     * Maps a class name to the spec base name it reports under. addProbePoint also maps unmatched
     * classes to themselves so the lookup is not repeated.
     */
    private final Map 			_classToBaseNameMap = new HashMap();
    /**
     * Guards _provider, _agentID, _agentSpec and every _opState change across the listener, timer
     * and dispatcher threads. registerAgent takes this monitor while already holding
     * _providerLock.
     */
    private final Object		_providerLock = new Object();
    /**
     * Inbound queue of ProviderData, including locally created requests, handled one item at a
     * time by Dispatcher.dispatch.
     */
    private final Dispatcher		_inQueue = new Dispatcher("JavaAgentDispatch");
    /**
     * Outbound queue guarded by this. run() peeks at the head, sends it, and only then removes it,
     * so a failed send leaves the item to be sent again.
     */
    private final Queue			_outQueue = new Queue();
    /**
     * Scratch buffer used only by await, under its own lock.
     */
    private final StringBuffer  	_sb = new StringBuffer();
    private final Version		_version;
    private final ServiceStatus		_serviceStatus;
    private final List			_statsLoggerList = new ArrayList();
    /**
     * Marker handed to the inbound queue by checkApplyProbePointDelta to send the staged probe
     * points.
     */
    private final ProbePointConfigDelta	_ppDelta = new ProbePointConfigDelta();

    /**
     * Used when a matching rule has no metric controls, so a matched probe point never keeps a
     * null list.
     */
    private final MetricControlList	EMPTY_METRIC_CONTROL_LIST =
					    new MetricControlList();

    /**
     * _activeAgent stays false until a DeployConfig with all required IDs is processed; until then
     * run() only waits.
     */
    private Thread 			_myThread;
    private boolean			_activeAgent;
    private boolean			_shutdown;
    private RemoteRegistry 		_remoteRegistry;
    private String 			_rmiHost;
    private String 			_rmiPort;
    private String 			_providerName;
    private RemoteJavaProvider 		_provider;
    private AgentID 			_agentID;
    private String			_myName;
    /**
     * _agentSpec is the committed spec. _pendingAgentSpec is a spec whose request is waiting for a
     * reply, or a spec deferred by AGENT_CONFIG_DELAY_MILLIS.
     */
    private AgentSpec			_agentSpec;
    private int				_specCount;
    private AgentSpec			_pendingAgentSpec;
    /**
     * The staging request collects probe points found after a spec was applied, until they go out
     * as a delta or a full reconfiguration replaces them. The pending request is the one sent,
     * awaiting a reply with the same sequence number.
     */
    private ProbePointRequest		_stagingProbePointRequest;
    private ProbePointRequest		_pendingProbePointRequest;
    /**
     * Clock time when the first probe point was staged, while it was still zero.
     * checkApplyProbePointDelta compares it with PROBEPOINT_DELTA_DELAY.
     */
    private long			_oldestProbePointAt;
    /**
     * Classes already known to match no base name. applyAgentSpec clears it so they are checked
     * again against a new spec.
     */
    private Set				_notReportingSet = new HashSet();
    /**
     * Classes with at least one included probe point. The list is replaced as a whole, never
     * changed in place.
     */
    private List			_reportingList = Collections.EMPTY_LIST;
    private int				_probePointsReporting;
    private Collection			_wildcardBaseNames;
    private TimerTask 			_metricTask;
    private Map				_configIDs = new HashMap();
    private Map				_propMap;

    private int				_opState = OP_LOADED;
    /**
     * Readable text of the last transition, rebuilt by opStateChange.
     */
    private String			_lastStateChange = "LOADED at " + new Date().toString();
    /**
     * _lastDataQueuedAt holds back pings while data is flowing. _lastAwaitMsgAt throttles the
     * REPORTING wait message.
     */
    private long			_lastDataQueuedAt = 0;
    private long			_lastAwaitMsgAt = 0;
    /**
     * Resources now in overflow. The set is synchronized because setOverFlow adds to it without
     * holding any agent lock.
     */
    private Set				_overFlowSet=Collections.synchronizedSet(new HashSet());
    /**
     * Zero means no deferred AgentSpec; otherwise this is the clock time at which run() applies
     * _pendingAgentSpec.
     */
    private long			_processAgentSpecAt = 0;

    /**
     * Starts the listener thread before moving to INITIALIZED. run() first waits up to 30 s for
     * unBlock, so no work overlaps the rest of construction.
     */
    private JavaAgent() throws IOException {
	_ppMap = new ProbePointMap();
	_concreteMap = new StringTwoWayMap();

	try {
	    // Falls back to DEFAULT_NAME if the local host cannot be resolved. registerAgent later
	    // replaces the name with the one in the AgentID.
	    InetAddress ipAddr = InetAddress.getLocalHost();
	    _myName = ipAddr.getHostAddress();
	}
	catch(IOException ioe) {
	    Log.recordException(ioe, "JavaAgent()");
	    _myName = DEFAULT_NAME;
	}
	_version = Version.getInstance();
	_serviceStatus = new ServiceStatus(_myName, _version,
	    new Date(), opStates[_opState]);

	_myThread = new Thread(this);
	_myThread.setName(DEFAULT_NAME + "Listener");
	_myThread.setDaemon(true);
	_myThread.start();

	opStateChange(OP_INITIALIZED);
    }

    /**
     * Builds the map once and caches it. Later changes made through setProperties do not appear in
     * the returned map.
     */
    public synchronized Map getProperties() {
	if (_propMap == null) {
	    _propMap = new HashMap();
	    _propMap.putAll(PropertyFile.getPropertyMap());
	    _propMap.put("renvolin.home", PropertyFile.getHome());
	    _propMap.put("renvolin.config", PropertyFile.getConfig());
	    _propMap.put("majorVersion", MAJOR_VERSION);
	    _propMap.put("minorVersion", MINOR_VERSION);
	    String agentBuildID = _version.toString();
	    if (agentBuildID == null) {
		agentBuildID = "<Unknown Build ID>";
	    }
	    _propMap.put("AgentBuildID",  agentBuildID);
	}
	return _propMap;
    }

    /**
     * Writes each entry straight through to PropertyFile. An empty map is rejected, and keys and
     * values must be Strings or the cast fails partway.
     */
    public synchronized void setProperties(Map propMap) {
	if (propMap.size() == 0) {
	    throw new IllegalArgumentException("empty property map");
	}
	Iterator it = propMap.entrySet().iterator();
	while(it.hasNext()) {
	    Map.Entry entry = (Map.Entry)it.next();
	    String key = (String)entry.getKey();
	    String value = (String)entry.getValue();
	    PropertyFile.setString(key, value);
	    Log.info.msg(LOG_TAG, "setProperties: ", key, " = ", value);
	}
    }

    public synchronized List getRules() {
	RuleManager ruleManager = RuleManager.getInstance();
	return ruleManager.getRuleList();
    }

    /**
     * Delegates to RuleManager under this agent's lock and returns whatever long it reports.
     */
    public synchronized long setRules(List ruleList, String header)
					    throws IOException {
	RuleManager ruleManager = RuleManager.getInstance();
	return ruleManager.setRules(ruleList, header);
    }

    public long lastRuleUpdateMillis() {
	RuleManager ruleManager = RuleManager.getInstance();
	return ruleManager.lastRuleUpdateMillis();
    }

    /**
     * All values are checked before anything changes, and the first blank value throws. Missing
     * required keys are not checked here but in processDeployConfig. The map goes to _inQueue
     * through prequeue rather than the plain enqueue used for provider replies.
     */
    public synchronized void setConfigIDs(Map configIDs) {
	if (configIDs.size() == 0) {
	    throw new IllegalArgumentException("empty config ID map");
	}
	Iterator it = configIDs.entrySet().iterator();
	while (it.hasNext()) {
	    Map.Entry entry = (Map.Entry)it.next();
	    String key = (String)entry.getKey();
	    String value = (String)entry.getValue();
	    if ((value == null) || (value.length() == 0)) {
		throw new IllegalArgumentException("Illegal " + key
		    + "\"" + value + "\"");
	    }
	}
	Debug.info.msg(LOG_TAG, "setConfigIDs: ", Util.mapToString(configIDs));
	processProviderData(new DeployConfig(configIDs), true);
    }

    /**
     * Runs on the dispatcher. The IDs are always stored and passed to Indirect, but only a
     * complete set resets metric reporting, clears the outbound queue and drops the provider, spec
     * and AgentID. resetProvider drops the state to DEPLOYED, so run() then looks up the provider
     * under the new name. Returns null so nothing is sent back.
     */
    private AgentData processDeployConfig(DeployConfig deployConfig) {
	Map configIDs = deployConfig.getConfigIDs();
	Debug.info.msg(LOG_TAG, "processDeployConfig: ", Util.mapToString(configIDs));
	boolean complete = true;
	for (int k = 0; k < _idKeys.length; k++) {
	    if (!configIDs.containsKey(_idKeys[k])) {
		Log.err.msg(LOG_TAG, "setConfigIDs: missing key: ",_idKeys[k]);
		complete = false;
	    }
	}
	_configIDs.clear();
	_configIDs.putAll(configIDs);
	if (complete) {
	    Metrics.clearReporting();
	    _probePointsReporting = 0;
	    synchronized(this) {
		_outQueue.clear();
	    }
	    synchronized(_providerLock) {
		resetProvider();
		_agentSpec = null;
		_agentID = null;
		String resourceID = (String)configIDs.get("resourceID");
		// The provider name is a fixed prefix followed by the resourceID, and checkRegistry looks
		// it up in the registry.
		_providerName = "RenvolinJavaProvider:" + resourceID;
		_activeAgent = true;
	    }
	}
	Indirect.setTopologicalContext(_configIDs);
	return null;
    }

    /**
     * Returns the live map, not a copy, so callers see later deployments.
     */
    public synchronized Map getConfigIDs() {
	return _configIDs;
    }

    public synchronized ServiceStatus getStatus() {
	return _serviceStatus;
    }

    public synchronized int getLoadedClassCount() {
	return _classDir.getLoadedClassCount();
    }

    public synchronized List getLoadedClasses() {
	return _classDir.getLoadedClassList();
    }

    public synchronized int getInstrumentedClassCount() {
	return _classDir.getInstrumentedClassCount();
    }

    public synchronized List getInstrumentedClasses() {
	return _classDir.getInstrumentedClassList();
    }

    public synchronized int getReportingClassCount() {
	return _reportingList.size();
    }

    public synchronized List getReportingClasses() {
	return _reportingList;
    }

    public long getStartTimeMillis() {
	return _startTimeMillis;
    }

//Runnable
    public void run() {
	Util.protectedWait(this, 30000L);
	Log.info.msg(LOG_TAG, "running");
	Runtime.getRuntime().addShutdownHook(
	    new Thread(new Runnable() {
		public void run() {
		    shutdown();
		}
	    })
	);
	AgentData agentData;
	long lastMemStatsReport = 0;
	long lastCallStatsReport = 0;
	long lastGC = 0;
	while(true) {
	    try {
		ProviderData providerData;
		if (_activeAgent) {
		    String logMsg = checkOpState();
		    // A null message means there is no connection problem, or the state is below DEPLOYED,
		    // in which case the queue is normally empty.
		    if (logMsg == null) {
			agentData = null;
			synchronized(this) {
			    // Peeks instead of removing, so an item whose send throws NotConnectedException
			    // stays at the head for the next pass.
			    agentData = (AgentData)_outQueue.peek();
			}
			if (agentData != null) {
			    try {
				if (MEMSTATS_REPORT_INTERVAL_MILLIS > 0) {
				    Log.info.msg(LOG_TAG, "pre-dispatch: ", Util.getMemoryStats());
				}
				providerData = dispatchAgentData(agentData);
				if (MEMSTATS_REPORT_INTERVAL_MILLIS > 0) {
				    Log.info.msg(LOG_TAG, "post-dispatch: ", Util.getMemoryStats());
				}
				synchronized(this) {
				    // processDeployConfig or registerAgent may have cleared the queue during the
				    // send, so the remove is guarded.
				    if (!_outQueue.isEmpty()) {
					_outQueue.remove();
				    }
				    if (providerData != null) {
					// The provider has more data, so a NullAgentData is queued to poll again on
					// the next pass instead of after a wait.
					if (providerData.isMoreData()) {
					    Debug.info.msg(LOG_TAG, "polling for more data");
					    _outQueue.enqueue(new NullAgentData());
					}
				    }
				}
				if (providerData != null) {
				    // A type 2 reply is cast to AgentSpec. With a delay configured it is parked.
				    // For example, with a delay of 20000 and a reply received at 50000, it is
				    // processed on the first pass at or after 70000.
				    if (providerData.getType() == ProviderData.AGENT_SPEC) {
					_pendingAgentSpec = (AgentSpec)providerData;
					if (AGENT_CONFIG_DELAY_MILLIS > 0) {
					    long now = ClockThread.currentTimeMillis;
					    _processAgentSpecAt = now + AGENT_CONFIG_DELAY_MILLIS;
					    Debug.warn.msg(LOG_TAG, "deferred AgentSpec for ", AGENT_CONFIG_DELAY_MILLIS);
					}
					else {
					    processProviderData(providerData);
					}
				    }
				    else {
					processProviderData(providerData);
				    }
				}
				// Checked only after a send, but pings from checkOpState ensure a send at least
				// every PING_INTERVAL_MILLIS while connected.
				if ((_processAgentSpecAt > 0)
				    && (ClockThread.currentTimeMillis
					>= _processAgentSpecAt)) {
				    if (_pendingAgentSpec == null) {
					Debug.err.msg(LOG_TAG, "null deferred AgentSpec");
				    }
				    else {
					Debug.warn.msg(LOG_TAG, "processing deferred AgentSpec");
					processProviderData(_pendingAgentSpec);
					_processAgentSpecAt = 0;
				    }
				}
			    }
			    catch(NotConnectedException nce) {
				// The failure text becomes the wait message, so await logs it and pauses before
				// the next attempt.
				logMsg = agentData.getName() + ":" +
				    nce.getMessage();
			    }
			}
			else if (_shutdown) {
			    break;
			}
		    }
		    synchronized(this) {
			// Waits only when there is nothing to send or the last step failed. processAgentData
			// and unBlock call notifyAll to cut the wait short.
			if (_outQueue.isEmpty() || logMsg != null) {
			    await(logMsg);
			}
		    }
		}
		else {
		    await(null);
		    if (_shutdown) {
			break;
		    }
		}
		// Uses ClockThread's cached time. The last* counters start at 0, so the first pass always
		// reports.
		long now = ClockThread.currentTimeMillis;
		if (MEMSTATS_REPORT_INTERVAL_MILLIS > 0) {
		    if ((now - lastMemStatsReport) >= MEMSTATS_REPORT_INTERVAL_MILLIS) {
			Log.info.msg(LOG_TAG, Util.getMemoryStats());
			lastMemStatsReport = now;
		    }
		}
		if (GC_INTERVAL_MILLIS > 0) {
		    if ((now - lastGC) > GC_INTERVAL_MILLIS) {
			Log.info.msg(LOG_TAG, "Initiating GC");
			System.gc();
			lastGC = now;
		    }
		}
		if (CALLSTATS_REPORT_INTERVAL_MILLIS > 0) {
		    if ((now - lastCallStatsReport) >= CALLSTATS_REPORT_INTERVAL_MILLIS) {
			Log.info.msg(LOG_TAG, "Classes loaded ",
			    getLoadedClassCount(),
			    " instrumented ", getInstrumentedClassCount(),
			    " reporting ",getReportingClassCount(),
			    " probepoints instrumented ",
			    _ppMap.size(),
			    " reporting ", _probePointsReporting
			);
			Indirect.logCallStats();
			lastCallStatsReport = now;
		    }
		}
	    }
	    catch (Throwable ex) {
		// Any unexpected error is logged, and the loop sleeps 10 s instead of ending the thread.
		Log.recordException(ex, "run()");
		Util.protectedSleep(10000L);
	    }
	}
    }

    /**
     * Wakes run() from its first wait or from await.
     */
    void unBlock() {
	synchronized(this) {
	    notifyAll();
	}
    }

    ClassDirectory getClassDirectory() {
	return _classDir;
    }

    void addStatsLogger(StatsLogger statsLogger) {
	// The list is not synchronized; processProbePointReply walks it after each accepted reply.
	_statsLoggerList.add(statsLogger);
    }

    /**
     * Called under this for each newly created probe point. It does nothing until a spec is
     * committed. It finds a base name by exact lookup, then by ancestors, then by wildcard, and
     * caches failures in _notReportingSet. A match is added to the staging request for a later
     * delta and its metrics are enabled.
     */
    private synchronized void updateReportPending(ProbePoint pp) {
	if (pp == null) {
	    Debug.err.msg(LOG_TAG, "updateReportPending: null ProbePoint");
	    return;
	}
	if (_agentSpec == null) {
	   return;
	}
	String elementName = pp.getElementName();
	if (_notReportingSet.contains(elementName)) {
	   return;
	}
	String baseName = (String)_classToBaseNameMap.get(elementName);
	if (baseName == null) {
	    baseName = getDerivedBaseName(elementName);
	    if (baseName == null) {
		baseName = getWildcardBaseName(elementName);
		if (baseName == null) {
		    _notReportingSet.add(elementName);
		    if (_ppTrace) {
			Debug.info.msg(LOG_TAG,
			    "updateReportPending: not reporting ", elementName);
		    }
		    return;
		}
	    }
	    if (_ppTrace) {
		Debug.info.msg(LOG_TAG,
		    "updateReportPending: mapping ", elementName,
		    " to baseName ", baseName);
	    }
	    _classToBaseNameMap.put(elementName, baseName);
	}
	// Only the first staged point starts the delay clock for checkApplyProbePointDelta.
	if (_oldestProbePointAt <= 0) {
	    _oldestProbePointAt = ClockThread.currentTimeMillis;
	}
	ProbePointRequest ppReq = _stagingProbePointRequest;
	if (ppReq == null) {
	    ppReq = _stagingProbePointRequest = new ProbePointRequest();
	    Log.info.msg(LOG_TAG,
		"updateReportPending: ProbePointRequest seqNum ",
		ppReq.getSeqNum());
	}
	String callerBaseName = null;
	String calleeBaseName = null;
	// A caller probe point matches its rules on the caller side, any other on the callee side.
	if (pp.isCallerProbePoint()) {
	    callerBaseName = baseName;
	}
	else {
	    calleeBaseName = baseName;
	}
	if (addProbePoint(elementName, callerBaseName, calleeBaseName,
	    pp, _agentSpec, ppReq)) {
	    int oldSize = ppReq.size();
	    if (_ppTrace) {
		int ppID = pp.getProbePointID();
		Debug.info.msg(LOG_TAG, "updateReportPending: adding ",
		    ppID, " ", pp.toString());
		Debug.info.msg(LOG_TAG, "updateReportPending: pending was ",
		    oldSize, " now ", ppReq.size());
	    }
	    MetricControlList mcl = pp.getMetricControlList();
	    if (mcl == null) {
		Debug.err.msg(LOG_TAG,
		    "updateReportPending: missing MetricControl: ",
		    pp.toString());
	    }
	    else {
		Metrics.enableProbePoint(pp.getProbePointID());
	    }
	}
    }

    /**
     * Returns the base name of the first ancestor, in _classDir's order, that has a mapping. For
     * example, ancestors [B, A] with only A mapped give A's base name. When none match, every
     * ancestor that no wildcard reports goes into _notReportingSet, so later probe points of
     * those classes are skipped without another lookup.
     */
    private String getDerivedBaseName(String className) {
	String baseName = null;
	List superList = _classDir.getAllAncestors(className);
	int size = superList.size();
	for (int k = 0; k < size; k++) {
	    String superName = (String)superList.get(k);
	    baseName = (String)_classToBaseNameMap.get(superName);
	    if (baseName != null) {
		break;
	    }
	}
	if (baseName == null) {
	    if (_ppTrace) {
		for (int k = 0; k < size; k++) {
		    String superName = (String)superList.get(k);
		    if (!_notReportingSet.contains(superName)) {
			Debug.info.msg(LOG_TAG,
			    "updateReportPending: not reporting ", superName);
		    }
		}
	    }
	    // The ancestors include the class itself: one a wildcard reports must stay out of the set.
	    for (int k = 0; k < size; k++) {
		String superName = (String)superList.get(k);
		if (getWildcardBaseName(superName) == null) {
		    _notReportingSet.add(superName);
		}
	    }
	}
	return baseName;
    }

    /**
     * A wildcard base name is its prefix plus one final character. "com.foo.*" gives the prefix
     * "com.foo.", which matches "com.foo.Bar", and the whole wildcard is returned as the base
     * name. The first matching entry in collection order wins.
     */
    private String getWildcardBaseName(String className) {
	if ((_wildcardBaseNames == null) || _wildcardBaseNames.isEmpty()) {
	    return null;
	}
	Iterator it = _wildcardBaseNames.iterator();
	while (it.hasNext()) {
	    String baseName = (String)it.next();
	    String leftPart = baseName.substring(0, baseName.length() - 1);
	    if (className.startsWith(leftPart)) {
		return baseName;
	    }
	}
	return null;
    }

    /**
     * An overflowing map gives -1, which addProbePoint later turns into an OverflowException. Any
     * other negative result is taken to mean the probe point is already registered, and its
     * existing ID is used.
     */
    private synchronized int getLocalProbePointID(ProbePoint pp) {
	int ppID;
	try {
	    ppID = _ppMap.setProbePointID(pp);
	}
	catch(OverflowException oe) {
	    Log.err.msg(LOG_TAG, oe.getMessage());
	    return -1;
	}
	if (ppID < 0) {
	    if (_trace) {
		Debug.warn.msg(LOG_TAG, "Method name not unique: ",
		    pp.toString());
	    }
	    ppID = _ppMap.getProbePointID(pp);
	}
	if (_trace) {
	    int callIndex = pp.getCallIndex();
	    if (callIndex > 0) {
		Debug.info.msg(LOG_TAG, pp.toString(),
		    " callIndex ", callIndex);
	    }
	}
	return ppID;
    }

    /**
     * The batch must get consecutive IDs. 12, 13, 14 passes, while 12, 14 returns null for the
     * whole batch even though the earlier points stay created. The check starts only after a
     * positive ID.
     */
    synchronized ProbePoint[] getOrCreateProbePoints(ProbePoint[] argpps) {
	ProbePoint[] pps = new ProbePoint[argpps.length];
	int lastID = -1;
	for (int k = 0; k < argpps.length; k++) {
	    ProbePoint pp = getOrCreateProbePoint(argpps[k]);
	    int ppID = pp.getProbePointID();
	    if ((lastID > 0) && (ppID != (lastID + 1))) {
		Log.err.msg(LOG_TAG, "getOrCreateProbePoints: not consecutive last ", lastID, " ", pps[k - 1].toString());
		Log.err.msg(LOG_TAG, "getOrCreateProbePoints: not consecutive this ", ppID, " ", pp.toString());
		return null;
	    }
	    pps[k] = pp;
	    lastID = ppID;
	    
	}
	return pps;
    }

    /**
     * Looks the probe point up by equality. A new one is copied from the argument, given a local
     * ID, registered with the class directory and offered to updateReportPending. An existing one
     * is returned unchanged.
     */
    synchronized ProbePoint getOrCreateProbePoint(ProbePoint argpp) {
	ProbePoint pp = _ppMap.getProbePoint(argpp);
	if (pp == null) {
	    pp = new ProbePoint(argpp);
	    int ppID = getLocalProbePointID(pp);
	    pp.setProbePointID(ppID);
	    _classDir.registerProbePoint(pp);
	    if (_ppTrace) {
		Debug.info.msg(LOG_TAG, "getOrCreateProbePoint: created ", ppID, " ", pp.toString());
	    }
	    updateReportPending(pp);
	}
	else if (_ppTrace) {
	    int ppID = pp.getProbePointID();
	    Debug.info.msg(LOG_TAG, "getOrCreateProbePoint: existing ", ppID, " ", pp.toString());
	}
	return pp;
    }

    ProbePoint getProbePoint(int ppID) {
	return _ppMap.getProbePoint(ppID);
    }

    /**
     * Runs on the timer thread. The snapshot and event removal happen before the state check, so
     * when the agent is not connected or configured those values are dropped rather than kept.
     */
    void reportMetrics() {
	int[][] metrics = Metrics.snapshot();
	AgentEvent[] events = Events.removeEvents();
	for (int k = 0; k < metrics.length; k++) {
	    // Negative counters only cause a log line; the row is still reported.
	    checkRow(metrics[k]);
	}

	synchronized(_providerLock) {
	    if (_opState < OP_CONNECTED) {
		Log.warn.msg(LOG_TAG, "reportMetrics: not registered");
		return;
	    }
	    if (_opState < OP_REPORTING) {
		Log.warn.msg(LOG_TAG, "reportMetrics: not configured");
		return;
	    }
	}
	processAgentData(new MetricData(metrics));

	// report any events
	processAgentData(new EventData(events));

	// After each metric report it checks whether a staged delta is due, so a delta goes out at
	// most once per sampling tick.
	checkApplyProbePointDelta();
    }

    private void checkRow(int[] metricRow) {
	boolean isSane = true;
	for (int k = 0; k < metricRow.length; k++) {
	    if (metricRow[k] < 0) {
		isSane = false;
		break;
	    }
	}
	if (!isSane) {
	    for (int k = 0; k < metricRow.length; k++) {
		Log.warn.msg(LOG_TAG, "reportMetrics: [", k, "] = ", metricRow[k]);
	    }
	}
    }

    /**
     * Returns a message explaining why the agent is not connected, or null. Below DEPLOYED it does
     * nothing. A lookup that reaches PROVIDER falls into registration in the same pass. Once
     * connected it queues a ping when the interval has passed; with the last item at 100000 and a
     * 15000 interval, the ping is queued at 115000 or later.
     */
    private String checkOpState() {
	if (_opState < OP_DEPLOYED) {
	    return null;
	}
	String logMsg = null;

	// check RMI Registry
	if (_opState < OP_CONNECTED) {
	    logMsg = checkRegistry();
	}

	// here if Provider is bound, try to register
	if (_opState == OP_PROVIDER) {
	    logMsg = registerAgent();
	}
	if (_opState >= OP_CONNECTED) {
	    // Enters OVERFLOW from REPORTING as soon as any resource has overflowed.
	    if ((_opState == OP_REPORTING) && _overFlowSet.size() > 0) {
		opStateChange(OP_OVERFLOW);
	    }
	    // if sufficient time has elapsed, queue null agent data
	    long now = ClockThread.currentTimeMillis;
	    if (now >= _lastDataQueuedAt + PING_INTERVAL_MILLIS) {
		processAgentData(new NullAgentData());
	    }
	}
	return logMsg;
    }

    /**
     * Holds _providerLock for the whole lookup, including the optional delays. _provider is
     * cleared first, so a failed lookup leaves none. The registry is created once, and host and
     * port are kept for the DEPLOYED wait message. A NotBoundException moves to REGISTRY, any
     * other failure to DEPLOYED, and success to PROVIDER. With no provider name set, nothing
     * changes.
     */
    private String checkRegistry() {
        String logMsg = null;
	synchronized(_providerLock) {
	    _provider = null;
	    try {
		if (_providerName != null) {
		    if (_remoteRegistry == null) {
			Log.info.msg(LOG_TAG, "pre-registry: ", Util.getMemoryStats());
			_remoteRegistry = RemoteRegistry.getInstance();
			Log.info.msg(LOG_TAG, "post-registry: ", Util.getMemoryStats());
			_rmiHost = PropertyFile.getString("RMI.Registry.Host");
			_rmiPort = PropertyFile.getString("RMI.Registry.Port");
		    }
		    if (PROVIDER_DELAY_MILLIS > 0) {
			try {
			    Thread.currentThread().sleep(PROVIDER_DELAY_MILLIS);
			}
			catch(InterruptedException ie) {
			}
		    }
		    Log.info.msg(LOG_TAG, "pre-provider: ", Util.getMemoryStats());
		    _provider =
			(RemoteJavaProvider)_remoteRegistry.rawLookup(_providerName);
		    Log.info.msg(LOG_TAG, "post-provider: ", Util.getMemoryStats());
		    if (PROVIDER_DELAY_MILLIS > 0) {
			try {
			    Thread.currentThread().sleep(PROVIDER_DELAY_MILLIS);
			}
			catch(InterruptedException ie) {
			}
		    }
		}
	    }
	    catch (NotBoundException nbe) {
		opStateChange(OP_REGISTRY);
		logMsg = _providerName + " not in RMI Registry";
	    }
	    catch (RemoteException re) {
		opStateChange(OP_DEPLOYED);
		logMsg = _remoteRegistry.getRMILogMsg(re);
	    }
	    catch(Throwable th) {
		Log.recordException(th, "checkRegistry");
		opStateChange(OP_DEPLOYED);
		logMsg = th.getMessage();
	    }
	    if (_provider != null) {
		opStateChange(OP_PROVIDER);
	    }
	}
	return logMsg;
    }

    /**
     * A null AgentID changes nothing. A first ID is adopted and moves the state to CONNECTED to
     * wait for a spec. The same ID again returns to REPORTING if a spec is held. A different ID
     * drops the ID, spec, metric reporting and outbound queue and goes back to DEPLOYED, so the
     * next pass looks the provider up again and registers afresh with the kept config IDs.
     */
    private String registerAgent() {
	String logMsg = null;
	synchronized(_providerLock) {
	    if (_provider == null) {
		Log.warn.msg(LOG_TAG, "registerAgent: null provider!");
		return null;
	    }
	    try {
		AgentID agentID = _provider.registerAgent(_configIDs);
		if (agentID == null) {
		    return null;
		}
		if (_agentID == null) {
		    Log.info.msg(LOG_TAG, "registerAgent: new AgentID received");
		    _agentID = agentID;
		    _myName = _agentID.getName();
		    _concreteMap.clear();
		    _agentSpec = null;
		    opStateChange(OP_CONNECTED);
		}
		else if (agentID.equals(_agentID)) {
		    Log.info.msg(LOG_TAG, "registerAgent: AgentID renewed");
		    if (_agentSpec == null) {
			opStateChange(OP_CONNECTED);
		    }
		    else {
			if (AGENT_CONFIG_DELAY_MILLIS > 0) {
			    System.gc();
			}
			opStateChange(OP_REPORTING);
		    }
		}
		else {
		    Log.info.msg(LOG_TAG, "registerAgent: Manager re-started");
		    _concreteMap.clear();
		    _agentSpec = null;
		    _agentID = null;
		    opStateChange(OP_DEPLOYED);
		    Metrics.clearReporting();
		    _probePointsReporting = 0;
		    synchronized(this) {
			_outQueue.clear();
		    }
		}
	    }
	    catch(ConnectException ce) {
		opStateChange(OP_PROVIDER);
		logMsg = ce.getMessage();
	    }
	    catch(RemoteException re) {
		opStateChange(OP_DEPLOYED);
		logMsg = processRMIException(re, "registerAgent");
	    }
	    catch(Exception ex) {
		Log.recordException(ex, "registerAgent");
		opStateChange(OP_DEPLOYED);
	    }
	    return logMsg;
	}
    }

    /**
     * Builds a status line for the current state and logs it unless it is empty, then waits on
     * this for 10 s, or 30 s when CONNECTED or REPORTING. OP_UNKNOWN falls through into the
     * OP_LOADED text. States without their own case print just the state name.
     */
    private void await(String msg) {
	long now = ClockThread.currentTimeMillis;
	long delayMillis = 10000L;
	synchronized(_sb) {
	    _sb.setLength(0);
	    switch(_opState) {
		case OP_UNKNOWN:	_sb.append("OpState ");
		case OP_LOADED:		_sb.append(opStates[_opState]);
					_sb.append(", awaiting state change");
					break;

		case OP_INITIALIZED:	_sb.append("awaiting deployment");
					break;

		case OP_DEPLOYED:	_sb.append(_rmiHost);
					_sb.append(":");
		    			_sb.append(_rmiPort);
					break;

		case OP_PROVIDER:	_sb.append("awaiting RenvolinJavaProvider");
					break;

		case OP_CONNECTED:	_sb.append("awaiting metric configuration");
					delayMillis = 30000L;
					break;

		case OP_REPORTING:
		    // Throttles the REPORTING message. With the last message at 40000, the next is logged
		    // at 70000 or later; before that the buffer stays empty and only the wait happens.
		    if (now >= (_lastAwaitMsgAt + 30000)) {
			if (_pendingProbePointRequest != null)  {
			    _sb.append("awaiting mapping update ");
			}
			else {
			    _sb.append("awaiting instructions");
			}
		    }
		    delayMillis = 30000L;
		    break;

		default:
		    _sb.append(opStates[_opState]);
		    break;
	    }
	    if (_sb.length() > 0) {
		if (msg != null) {
		    _sb.append(": ").append(msg);
		}
		Log.info.msg(LOG_TAG, Util.sbToString(_sb));
		_lastAwaitMsgAt = now;
	    }
	}
	synchronized(this) {
	    try {
		wait(delayMillis);
	    }
	    catch(Throwable th) {
		if (!_shutdown) {
		    Log.recordException(th, "JavaAgent:await");
		}
	    }
	}
    }

    /**
     * With trace on, this checks that the agent is active, then adds the item at the normal end of
     * the inbound queue.
     */
    private void processProviderData(ProviderData providerData) {
	if (_trace && !_activeAgent) {
	    throw new IllegalStateException("processProviderData: must be activeAgent");
	}
	processProviderData(providerData, false);
    }

    /**
     * prequeue is used only for DeployConfig from setConfigIDs; everything else goes through
     * enqueue.
     */
    private void processProviderData(ProviderData providerData, boolean prequeue) {
	Log.info.msg(LOG_TAG, "processProviderData: processing: ",
	    providerData.getName());
	synchronized(_inQueue) {
	    if (prequeue) {
		_inQueue.prequeue(providerData);
	    }
	    else {
		_inQueue.enqueue(providerData);
	    }
	}
    }

    /**
     * Runs on the dispatcher. Type 4 is cast to DeployConfig, type 2 to AgentSpec for a full
     * rebuild, and type 3 to ProbePointReply. Type 5 applies the current spec again as a delta
     * from the staging request, and type 1 is ignored. Any AgentData returned is queued for
     * sending by Dispatcher.dispatch.
     */
    private AgentData dispatchProviderData(ProviderData providerData) {
	AgentData agentData = null;
	Log.info.msg(LOG_TAG, "dispatchProviderData: ", providerData.getName());
	int type = providerData.getType();
	switch(type) {
	case ProviderData.DEPLOY_CONFIG:
	    agentData = processDeployConfig((DeployConfig)providerData);
	    break;

	case ProviderData.AGENT_SPEC:
	    agentData = applyAgentSpec((AgentSpec)providerData, true);
	    break;

	case 1:
	    // ignore for now, NOT IMPLEMENTED
	    break;

	case 5:
	    agentData = applyAgentSpec(_agentSpec, false);
	    break;

	case ProviderData.PROBE_POINT_REPLY:
	    agentData = processProbePointReply((ProbePointReply)providerData);
	    break;
	default:
	    Log.warn.msg(LOG_TAG, "dispatchProviderData: unknown providerData: ",
		providerData.getName(), " type ", type);
	    break;
	}
	return agentData;
    }

    /**
     * Stamping _lastDataQueuedAt puts off the next ping, and notifyAll wakes run() to send at
     * once.
     */
    private void processAgentData(AgentData agentData) {
	synchronized(this) {
	    Log.info.msg(LOG_TAG, "processAgentData: ", agentData.toString());
	    _outQueue.enqueue(agentData);
	    _lastDataQueuedAt = ClockThread.currentTimeMillis;
	    this.notifyAll();
	}
    }

    /**
     * Holds _providerLock across the remote call, so the provider and AgentID cannot change
     * mid-send. Any failure is classified by processRMIException, which also resets the provider.
     * The failure is then thrown as NotConnectedException with its short text, or the exception
     * class and message when there is none.
     */
    private ProviderData dispatchAgentData(AgentData agentData)
	throws NotConnectedException {
	Log.info.msg(LOG_TAG, "dispatchAgentData: ", agentData.toString());
	ProviderData providerData = null;
	synchronized(_providerLock) {
	    if (_provider == null) {
		throw new NotConnectedException("no provider");
	    }
	    if (_agentID == null) {
		throw new NotConnectedException("no AgentID");
	    }
	    String errmsg;
	    try {
		providerData = _provider.transferAgentData(_agentID, agentData);
	    }
	    catch(Exception ex) {
		errmsg = processRMIException(ex, "dispatchAgentData");
		if (errmsg == null) {
		    errmsg = ex.getClass().getName() + ":" + ex.getMessage();
		}
		throw new NotConnectedException(errmsg);
	    }
	}
	return providerData;
    }

    /**
     * A delta is queued only when no spec is pending, something is staged, and the oldest staged
     * point is at least PROBEPOINT_DELTA_DELAY old.
     */
    private void checkApplyProbePointDelta() {
	if (_pendingAgentSpec != null) {
	    Log.info.msg(LOG_TAG, "checkApplyProbePointDelta: AgentSpec already pending");
	}
	else if (_stagingProbePointRequest == null) {
	    Log.info.msg(LOG_TAG, "checkApplyProbePointDelta: no work");
	}
	else if ((_oldestProbePointAt + PROBEPOINT_DELTA_DELAY)
	    > ClockThread.currentTimeMillis) {
	    Log.info.msg(LOG_TAG, "checkApplyProbePointDelta: pending");
	}
	else {
	    Log.info.msg(LOG_TAG, "checkApplyProbePointDelta: applying");
	    processProviderData(_ppDelta, false);
	}
    }

    /**
     * Rethrows the exception so that catch clauses can pick a short message for known RMI
     * failures. Other exceptions are logged in full, and the method then returns null. In every
     * case it resets the provider, dropping to DEPLOYED so the next pass does a new lookup.
     */
    private String processRMIException(Exception ex, String tag) {
	String errmsg = null;
	boolean dumped = false;
	try {
	    throw ex;
	}
	catch(ServerException se) {
	    errmsg = "stale provider handle";
	}
	catch(MarshalException me) {
	    errmsg = "server shutdown";
	}
	catch(ConnectException ce) {
	    errmsg = "manager shutdown";
	}
	catch(NoSuchObjectException nsoe) {
	    errmsg = "manager re-started";
	}
	catch(Exception e) {
	    Log.recordException(ex, tag);
	    dumped = true;
	}
	if (errmsg != null) {
	    Log.warn.msg(LOG_TAG, errmsg);
	}
	if (RMI_DUMP_EXCEPTIONS && !dumped) {
	    Log.recordException(ex, tag);
	}
	resetProvider();
	return errmsg;
    }

    /**
     * Keeps the spec and AgentID, so a later registerAgent that gets the same ID can go straight
     * back to REPORTING.
     */
    private void resetProvider() {
	Log.info.msg(LOG_TAG, "resetProvider");
	synchronized(_providerLock) {
	    opStateChange(OP_DEPLOYED);
	    _provider = null;
	    // keep: _agentSpec, _agentID
	}
    }

    /**
     * Called from the shutdown hook. _shutdown is set first, so run() leaves its loop and await
     * does not log the interrupt. It reports the shutdown to the provider, enters SHUTDOWN, stops
     * the dispatcher, closes the logs and clears the singleton.
     */
    protected void shutdown() {
	_shutdown = true;
	Log.info.msg(LOG_TAG, "shutting down");
	ClassPrep.shutdown();
	synchronized(_providerLock) {
	    if (_provider != null) {
		try {
		    _provider.reportShutdown(_agentID);
		}
		catch(Exception ex) {
		    processRMIException(ex, "shutdown");
		}
		_provider = null;
	    }
	    opStateChange(OP_SHUTDOWN);
	}
	_myThread.interrupt();
	synchronized(_inQueue){
	    _inQueue.shutdown(false);
	}
	Debug.deinit();
	Log.deinit();
	_agent = null;
    }

    /**
     * Runs under _providerLock and does nothing for the current state. The reporting range is
     * REPORTING and OVERFLOW; SHUTDOWN lies past it. Leaving the range cancels the metric task.
     * Entering the range while any resource is overflowing becomes OVERFLOW. Entering it without a
     * task schedules one at once, with a period of the sampling rate times 1000, for example 15 s
     * giving 15000 ms.
     */
    private void opStateChange(int newState) {
	synchronized(_providerLock) {
	    if (newState == _opState) {
		return; // nothing to do
	    }
	    Date now = new Date();
	    _lastStateChange = "From " + opStates[_opState]
		+ " to " + opStates[newState] + " at " + now.toString();
	    if ((_opState >= OP_REPORTING)
		&& (newState < OP_REPORTING || newState == OP_SHUTDOWN)) {
		  if (_metricTask != null) {
			_metricTask.cancel();
			_metricTask = null;
		  }
	    }
	    if (newState >= OP_REPORTING && newState != OP_SHUTDOWN) {
		if (_overFlowSet.size() > 0) {
		    newState = OP_OVERFLOW;
		}
	    }

	    _opState = newState;
	    // Falls back to standard output when the info log is not set up.
	    if (Log.info != null) {
		Log.info.msg(LOG_TAG, "opStateChange: ", _lastStateChange);
	    }
	    else {
		// Log not setup...
		System.out.println("JavaAgent: opStateChange: " + _lastStateChange);
	    }
	    if (_opState >= OP_REPORTING && _opState != OP_SHUTDOWN) {
		if (_metricTask == null) {
		    if (_agentSpec == null) {
			Log.err.msg(LOG_TAG, "opStateChange: null AgentSpec!");
		    }
		    else if (SUPPRESS_METRIC_REPORTING) {
			Debug.warn.msg(LOG_TAG, "opStateChange: metric reporting suppressed");
		    }
		    else {
			int sampleRateSeconds = _agentSpec.getSamplingRateSeconds();
			_metricTask = new MetricReportingTask();
			_timer.scheduleAtFixedRate(_metricTask,
			    0L, sampleRateSeconds * 1000);
		    }
		}
	    }
	    if (_serviceStatus != null) {
		String state = opStates[_opState];
		// The status shows the count of committed non-empty specs, for example "REPORTING 3", or
		// "REPORTING 0" when the current spec is empty.
		if (_opState == OP_REPORTING) {
		    if (_agentSpec.size() == 0) {
			state += " 0";
		    }
		    else {
			state += " " + _specCount;
		    }
		}
		_serviceStatus.setState(state);
	    }
	}
    }


    /**
     * Catches exceptions so that one failed report does not end the shared Timer's thread and
     * later reports still run. finalize only logs.
     */
    private class MetricReportingTask extends TimerTask {
	private final String LOG_TAG = "MetricReportingThread";
	MetricReportingTask() {
	    Debug.info.msg(LOG_TAG, "MetricReportingTask:init");
	}
	public void run() {
	    try {
		reportMetrics();
	    }
	    catch(Exception ex) {
		Log.recordException(ex, LOG_TAG);
	    }
	}
	public void finalize() {
	    Debug.info.msg(LOG_TAG, "MetricReportingTask:finalize");
	}
    }

    /**
     * Turns each queued ProviderData into a call to dispatchProviderData and queues any reply
     * AgentData for sending. Errors are logged, not thrown out of dispatch.
     */
    private class Dispatcher extends DispatchQueue {
	Dispatcher(String name) {
	    super(name);
	}
	public void prequeue(Object obj) {
	    super.prequeue(obj);
	}
	protected void dispatch(Object obj) {
	    try {
		ProviderData providerData = (ProviderData)obj;
		AgentData agentData = dispatchProviderData(providerData);
		if (agentData != null) {
		    processAgentData(agentData);
		}
	    }
	    catch(Throwable th) {
		Log.recordException(th, super.getName());
	    }
	}
    }

    /**
     * Means data could not be sent; run() logs its message through await.
     */
    private static class NotConnectedException extends Exception {
	NotConnectedException(String msg) {
	    super(msg);
	}
    }

    /**
     * Logs only the first add of each resource. The switch to OVERFLOW happens later, in
     * checkOpState or opStateChange.
     */
    void setOverFlow(String resource) {
	if (_overFlowSet.add(resource)) {
	    Log.warn.msg(LOG_TAG, "setOverFlow: ", resource);
	}
    }

    /**
     * When the last resource is cleared while in OVERFLOW, the state goes back to REPORTING and
     * the metric task keeps running.
     */
    void clearOverFlow(String resource) {
	synchronized(_providerLock) {
	    if (_overFlowSet.remove(resource)) {
		Log.warn.msg(LOG_TAG, "clearOverFlow: ", resource);
	    }
	    if ((_opState == OP_OVERFLOW) && _overFlowSet.isEmpty()) {
		opStateChange(OP_REPORTING);
	    }
	}
    }

    /**
     * Does nothing below CONNECTED. A full rebuild maps base names, walks explicit, derived and
     * wildcard names into a new request and drops the staging request; an overflow aborts the
     * whole spec. A delta reuses the staging request, marked as a delta, and adds its classes to
     * the reporting list. Either way the spec and request become pending until a reply with the
     * same sequence number commits them.
     */
    private ProbePointRequest applyAgentSpec(AgentSpec agentSpec, boolean fullReconfig) {
	synchronized(_providerLock) {
	    if (_opState < OP_CONNECTED) {
		Log.warn.msg(LOG_TAG, "applyAgentSpec: abort, state ", opStates[_opState]);
		return null;
	    }
	    Log.info.msg(LOG_TAG,
		"applyAgentSpec: ID ", agentSpec.getID().toString());
	}
	synchronized(this) {
	    ProbePointRequest ppReq = new ProbePointRequest();
	    Set reportingSet = new HashSet();
	    if (fullReconfig) {
		Log.info.msg(LOG_TAG, "applyAgentSpec: pre: ", Util.getMemoryStats());
		ppReq = new ProbePointRequest();
		Log.info.msg(LOG_TAG, "applyAgentSpec: ProbePointRequest seqNum ",
		    ppReq.getSeqNum());
		int stagingSize = (_stagingProbePointRequest == null ? 0 : _stagingProbePointRequest.size());
		if ((stagingSize > 0) || _ppTrace) {
		    Debug.info.msg(LOG_TAG,
			"applyAgentSpec: full, _stagingProbePointRequest size ",
			stagingSize);
		}
		_classToBaseNameMap.clear();
		// Explicit names map only to themselves. Derived and wildcard names also map their
		// descendants unless IgnoreDerivedRules is set.
		updateBaseNameMap(_classToBaseNameMap, agentSpec.getExplicitNames(), true);
		updateBaseNameMap(_classToBaseNameMap, agentSpec.getDerivedNames(), IgnoreDerivedRules);
		// Kept for getWildcardBaseName, so classes loaded after this spec can still match.
		_wildcardBaseNames = agentSpec.getWildcardNames();
		updateBaseNameMap(_classToBaseNameMap, _wildcardBaseNames, IgnoreDerivedRules);

		try {
		   addExplicitNames(agentSpec, ppReq, reportingSet);
		   addDerivedNames(agentSpec, ppReq, reportingSet);
		   addWildcardNames(agentSpec, ppReq, reportingSet);
		}
		catch(OverflowException oe) {
		    Log.err.msg(LOG_TAG, oe.getMessage());
		    setOverFlow("ProbePoints");
		    Log.info.msg(LOG_TAG, "apply AgentSpec aborted");
		    return null;
		}
		_stagingProbePointRequest = null;
		Log.info.msg(LOG_TAG, "applyAgentSpec: post: ", Util.getMemoryStats());
	    }
	    else {
		reportingSet.addAll(_reportingList);
		ppReq = _stagingProbePointRequest;
		if (ppReq != null) {
		    Debug.info.msg(LOG_TAG,
			"applyAgentSpec: delta, ppReq size ", ppReq.size());
		    ppReq.setDelta(true);
		    Iterator it = ppReq.getDescriptors().iterator();
		    while (it.hasNext()) {
			ProbePointDescriptor ppd =
			    (ProbePointDescriptor)it.next();
			String elementName = ppd.getElementName();
			reportingSet.add(elementName);
		    }
		}
	    }
	    _reportingList = new ArrayList(reportingSet);
	    // Cleared so that classes rejected under the old spec are checked again against the new
	    // map.
	    _notReportingSet.clear();
	    if (_ppTrace) {
		for (int k = 0; k < _reportingList.size(); k++) {
		    Debug.info.msg(LOG_TAG, "applyAgentSpec: reporting ",
			_reportingList.get(k));
		}
	    }
	    _pendingAgentSpec = agentSpec;
	    _pendingProbePointRequest = ppReq;
	    _stagingProbePointRequest = null;
	    // The next staged point starts the delay clock again.
	    _oldestProbePointAt = 0;
	    return ppReq;
	}
    }

    /**
     * Each base name maps to itself. Unless skipDerived is set, each descendant maps to that base,
     * so base A with descendants B and C gives A→A, B→A, C→A. A descendant shared by two bases
     * ends up with the later one, which is logged.
     */
    private void updateBaseNameMap(Map baseNameMap,
	Collection baseNames, boolean skipDerived) {
	Iterator it = baseNames.iterator();
	while (it.hasNext()) {
	    String baseName = (String)it.next();
	    baseNameMap.put(baseName, baseName);
	    if (skipDerived) {
		continue;
	    }
	    List childList = _classDir.getAllDescendents(baseName);
	    Iterator it2 = childList.iterator();
	    while (it2.hasNext()) {
		String elementName = (String)it2.next();
		if (baseNameMap.containsKey(elementName)) {
		   Debug.info.msg(LOG_TAG, "updateBaseNameMap: already added: ", elementName);
		}
		baseNameMap.put(elementName, baseName);
	    }
	}
    }

    private void logRuleList(List ruleList, String msgPrefix, String name) {
	if (ruleList == null) {
	    return;
	}
	for (int k = 0; k < ruleList.size(); k++) {
	    SpecRule rule = (SpecRule)ruleList.get(k);
	    Debug.info.msg(LOG_TAG, msgPrefix, name, " ", rule.toString());
	}
    }

    /**
     * Each explicit name is both the base name and the element name.
     */
    private void addExplicitNames(AgentSpec as, ProbePointRequest ppReq,
	Set reportingSet) {
	Collection explicitNames = as.getExplicitNames();
	Debug.info.msg(LOG_TAG, "addExplicitNames,explicitNames.size()=",
		explicitNames.size());
	Iterator it = explicitNames.iterator();
	for(int index = 0; it.hasNext();) {
	    String elementName = (String)it.next();
	    Debug.info.msg(LOG_TAG, "addExplicitNames[" + index + "]: " ,elementName);
	    if (_ppTrace) {
		List ruleList = as.getExplicitRules(elementName);
		logRuleList(ruleList, "addExplicitNames: ", elementName);
	    }
	    addElementProbePoints(elementName, elementName, as, ppReq,
		reportingSet);
	    index++;
	}
    }

    /**
     * Adds the base class's own probe points, then those of each descendant under the base's name,
     * unless IgnoreDerivedRules limits it to the base.
     */
    private void addDerivedNames(AgentSpec as, ProbePointRequest ppReq,
	Set reportingSet) {
	Collection baseNames = as.getDerivedNames();
	Debug.info.msg(LOG_TAG, "addDerivedNames: ", baseNames.size());
	Iterator it = baseNames.iterator();
	while (it.hasNext()) {
	    String baseName = (String)it.next();
	    Debug.info.msg(LOG_TAG, "addDerivedNames: ", baseName);
	    if (_ppTrace) {
		List ruleList = as.getDerivedRules(baseName);
		logRuleList(ruleList, "addDerivedNames: ", baseName);
	    }
	    addElementProbePoints(baseName, baseName, as, ppReq, reportingSet);
	    if (IgnoreDerivedRules) {
		Log.warn.msg(LOG_TAG, "addDerivedNames: ignoring ", baseName);
		continue;
	    }
	    List childList = _classDir.getAllDescendents(baseName);
	    Debug.info.msg(LOG_TAG, "addDerivedNames: derived from ", baseName,
		": ", childList.size());
	    Iterator it2 = childList.iterator();
	    while (it2.hasNext()) {
		String elementName = (String)it2.next();
		addElementProbePoints(baseName, elementName, as, ppReq,
		    reportingSet);
	    }
	}
    }

    /**
     * Only the classes the directory matches become elements; the wildcard string itself is never
     * an element.
     */
    private void addWildcardNames(AgentSpec as, ProbePointRequest ppReq,
	Set reportingSet) {
	Collection baseNames = as.getWildcardNames();
	Debug.info.msg(LOG_TAG, "addWildcardNames: ", baseNames.size());
	Iterator it = baseNames.iterator();
	while (it.hasNext()) {
	    String baseName = (String)it.next();
	    Debug.info.msg(LOG_TAG, "addWildcardNames: ", baseName);
	    if (_ppTrace) {
		List ruleList = as.getWildcardRules(baseName);
		logRuleList(ruleList, "addWildcardNames: ", baseName);
	    }
	    List childList = _classDir.getWildcardMatches(baseName);
	    Debug.info.msg(LOG_TAG, "addWildcardNames: ", baseName,
		" matches: ", childList.size());
	    Iterator it2 = childList.iterator();
	    while (it2.hasNext()) {
		String elementName = (String)it2.next();
		addElementProbePoints(baseName, elementName, as, ppReq,
		    reportingSet);
	    }
	}
    }

    /**
     * Callee probe points are taken only for classes whose hierarchy is registered; caller probe
     * points are checked in every case. Callee points use baseName as the callee base and caller
     * points as the caller base. A point in the caller list that is not a caller point is matched
     * as a callee. Each included point adds the element to reportingSet.
     */
    private void addElementProbePoints(String baseName,
	String elementName, AgentSpec as, ProbePointRequest ppReq,
	Set reportingSet) {
	int matchCount = 0;
	List ppList;
	if (_classDir.isHierarchyRegistered(elementName)) {
	    ppList = _classDir.getProbePoints(elementName);
	    Debug.info.msg(LOG_TAG, "addElementProbePoints: class ", elementName,
		" ", (ppList == null ? 0 : ppList.size()));
	    if ((ppList == null) || (ppList.size() == 0) ) {
		if (_classDir.isInterface(elementName)) {
		    if (_ppTrace) {
			Debug.info.msg(LOG_TAG, "addElementProbePoints: ",
			    elementName, " isInterface");
		    }
		}
		else if (_ppTrace) {
		    Debug.info.msg(LOG_TAG,
			"addElementProbePoints: no callee entries for class: ",
			elementName);
		}
	    }
	    else {
		Debug.info.msg(LOG_TAG, "addElementProbePoints: baseName ",
		    baseName, " elementName ", elementName,
		    " ppNames ", ppList.size());
		if (_ppTrace) {
		    for (int k = 0; k < ppList.size(); k++) {
			ProbePoint pp = (ProbePoint)ppList.get(k);
			Debug.info.msg(LOG_TAG,
			    "addElementProbePoints: ", pp.getProbePointID(),
			    " baseName ", baseName, " ", pp.toString());
		    }
		}
		for (int k = 0; k < ppList.size(); k++) {
		    ProbePoint pp = (ProbePoint)ppList.get(k);
		    if (addProbePoint(elementName, null, baseName, pp, as, ppReq)) {
			matchCount++;
			reportingSet.add(elementName);
		    }
		}
	    }
	}
	else {
	    Debug.info.msg(LOG_TAG,
		"addElementProbePoints: class not loaded: ", elementName);
	}

	ppList = _classDir.getCallerProbePoints(elementName);
	if ((ppList == null) || (ppList.size() == 0) ) {
	    if (_ppTrace) {
		Debug.info.msg(LOG_TAG,
		    "addElementProbePoints: no caller entries for class: ", elementName);
	    }
	}
	else {
	    for (int k = 0; k < ppList.size(); k++) {
		ProbePoint pp = (ProbePoint)ppList.get(k);
		boolean isAdded = false;
		if (pp.isCallerProbePoint()) {
		    isAdded = addProbePoint(elementName, baseName, null, pp, as, ppReq);
		}
		else {
		    Debug.warn.msg(LOG_TAG, "addElementProbePoints: "
			+ "bogus caller probe point: className ", elementName,
			" ", pp.toString());
		    isAdded = addProbePoint(elementName, null, baseName, pp, as, ppReq);
		}
		if (isAdded) {
		    matchCount++;
		    reportingSet.add(elementName);
		}
	    }
	    Log.info.msg(LOG_TAG, "addElementProbePoints: baseName ",
		baseName, " elementName ", elementName,
		" ppNames ", ppList.size(), " matched ", matchCount);
	}
    }

    /**
     * Decides whether a probe point is included. A missing ID throws OverflowException if the map
     * has overflowed, which aborts applyAgentSpec, or IllegalStateException otherwise. A mismatch
     * between the element and the class names is only logged. A missing base name is filled from
     * the map, or from the class itself. No matching rule returns false. Returns true even when
     * the descriptor is already in the request.
     */
    private boolean addProbePoint(String elementName,
	String callerBaseName, String calleeBaseName,
	ProbePoint pp, AgentSpec as, ProbePointRequest ppReq) {
	int ppID = pp.getProbePointID();
	if (ppID < 0) {
	    String errmsg = "no ID for probe point " + pp.toString();
	    if (_ppMap.isOverflow()) {
		throw new OverflowException(errmsg);
	    }
	    else {
		throw new IllegalStateException(errmsg);
	    }
	}
	String callerClassName = pp.getCallerClassName();
	if ((callerClassName == null)
	    && (callerBaseName != null)) {
	    Log.warn.msg(LOG_TAG, "addProbePoint: callerBaseName ", callerBaseName,
		" callerClassName null");
	}
	String calleeClassName = pp.getClassName();
	if ((calleeClassName == null)
	    && (calleeBaseName != null)) {
	    Log.warn.msg(LOG_TAG, "addProbePoint: calleeBaseName ", calleeBaseName,
		" calleeClassName null");
	}
	boolean isSane = false;
	if ((calleeClassName != null) && elementName.equals(calleeClassName)){
	    isSane = true;
	}
	if (!isSane) {
	    if ((callerClassName != null) && elementName.equals(callerClassName)) {
		isSane = true;
	    }
	}
	if (!isSane) {
	    Log.warn.msg(LOG_TAG, "addProbePoint: elementName ",
	       elementName,
	       " callerBaseName ", (callerBaseName != null ? callerBaseName : "null"),
	       " callerClassName ", (callerClassName != null ? callerClassName : "null"),
	       " calleeBaseName ", (calleeBaseName != null ? calleeBaseName : "null"),
	       " calleeClassName ", (calleeClassName != null ? calleeClassName : "null")
	    );
	}
	if ((callerClassName != null) && (callerBaseName == null)) {
	    callerBaseName = (String)_classToBaseNameMap.get(callerClassName);
	    if (callerBaseName == null) {
		Log.warn.msg(LOG_TAG, "addProbePoint: no caller basename for ", callerClassName);
		// avoid repetitive lookups
		_classToBaseNameMap.put(callerClassName, callerClassName);
		callerBaseName = callerClassName;
	    }
	}
	if ((calleeClassName != null) && (calleeBaseName == null)) {
	    calleeBaseName = (String)_classToBaseNameMap.get(calleeClassName);
	    if (calleeBaseName == null) {
		// java.* classes and interfaces never produce the missing-basename warning.
		if (!calleeClassName.startsWith("java.")) {
		    if (!_classDir.isInterface(calleeClassName)) {
			if (_trace) {
			    Debug.warn.msg(LOG_TAG, "addProbePoint: no callee basename for ", calleeClassName);
			}
		    }
		}
		// avoid repetitive lookups
		_classToBaseNameMap.put(calleeClassName, calleeClassName);
		calleeBaseName = calleeClassName;
	    }
	}
	if ((_traceClass != null) 
	    && (callerClassName.indexOf(_traceClass) > 0
		|| calleeClassName.indexOf(_traceClass) > 0)) {
	    Debug.info.msg(LOG_TAG, "addProbePoint: ", _traceClass);
	}
	String callerMethodName = pp.getCallerMethodName();
	String calleeMethodName = pp.getMethodName();
	int callIndex = pp.getCallIndex();
	SpecRule specRule = as.getRuleMatch(callerBaseName, callerClassName, callerMethodName,
					    calleeBaseName, calleeClassName, calleeMethodName, callIndex);
	if (specRule == null) {
	    if (_ppTrace) {
		Debug.info.msg(LOG_TAG, "addProbePoint: exclude ", pp.toString());
	    }
	    return false;
	}
	if (_ppTrace) {
	    Debug.info.msg(LOG_TAG, "addProbePoint: include ", pp.toString(),
		" ", ppID, " ", specRule.toString());
	}
	boolean update = false;
	MetricControlList mcList = specRule.getMetricControlList();
	if (mcList == null) {
	    // for debugging
	    Debug.err.msg(LOG_TAG, "addProbePoint: missing MetricControlList: ",
		specRule.toString());
	    mcList =  EMPTY_METRIC_CONTROL_LIST;
	}
	MetricControlList oldList = pp.getMetricControlList();
	// The list is replaced and flagged as updated only when it differs, so reapplying an unchanged
	// rule leaves the flag alone.
	if ((oldList == null) || !oldList.equals(mcList)) {
	    if (oldList == null) {
		if (_ppTrace) {
		    Debug.info.msg(LOG_TAG, "addProbePoint: ppID ", ppID, " ",
		    pp.getName(), " setting MetricControlList ",
		    mcList.toString());
		}
	    }
	    else {
		Debug.info.msg(LOG_TAG, "addProbePoint: ppID ", ppID, " ",
		    pp.getName(),
		    " updating MetricControlList, was ", oldList.toString(),
		    " now ", mcList.toString());
	    }
	    pp.setMetricControlList(mcList);
	    pp.setMetricControlListUpdate(true);
	}
	String alias = specRule.getAlias();
	if ((alias != null) && _ppTrace) {
	    Debug.info.msg(LOG_TAG, "addProbePoint: alias ", pp.toString(),
		" ==> ", alias);
	}
	ProbePointDescriptor ppd = new ProbePointDescriptor(pp, alias,
					elementName, specRule.getRuleDesc());
	if (ppReq.contains(ppd)) {
	    Debug.info.msg(LOG_TAG, "addProbePoint: contains: ", ppd.toString());
	}
	else {
	    ppReq.add(ppd);
	}

	return true;
    }

    /**
     * Accepts a reply only if a request and a spec are pending and the sequence numbers match. If
     * the request's number is lower than the reply's, for example 5 against 7, the provider is
     * reset; an older reply, for example 4, is ignored. On a match it commits IDs, spec, metrics
     * and events, moves to REPORTING if still connected, and runs the stats loggers.
     */
    private AgentData processProbePointReply(ProbePointReply ppRep) {
	ProbePointRequest ppReq = _pendingProbePointRequest;
	if ((ppReq != null) && (_pendingAgentSpec != null)) {
	    if (ppReq.getSeqNum() != ppRep.getRequestSeqNum()) {
		Log.warn.msg(LOG_TAG, "processProbePointReply: RequestSeqNum expecting ", ppRep.getRequestSeqNum(),
		    " found ", ppReq.getSeqNum());
		if (ppReq.getSeqNum() < ppRep.getRequestSeqNum()) {
		    // counters out of synch, try to recover
		    Log.err.msg(LOG_TAG, "synch error, retrying...");
		    resetProvider();
		}
	    }
	    else {
		Log.info.msg(LOG_TAG, "processProbePointReply: RequestSeqNum ",
		    ppRep.getRequestSeqNum());
		Log.info.msg(LOG_TAG, "processProbePointReply: pre: ", Util.getMemoryStats());
		_pendingProbePointRequest = null;
		updateConcreteIDs(ppReq, ppRep);
		_agentSpec = _pendingAgentSpec;
		if (_agentSpec.size() > 0) {
		    _specCount++;
		}
		boolean reportAll = _agentSpec.isReportZeroValues();
		updateMetrics(ppReq, ppRep, reportAll);
		Events.updatePendingEvents();
		_pendingAgentSpec = null;
		Log.info.msg(LOG_TAG, "processProbePointReply",
		    _agentSpec.getRuleStats());
		Log.info.msg(LOG_TAG, "processProbePointReply",
		    _agentSpec.getCompStats());
		int sampleRateSeconds = _agentSpec.getSamplingRateSeconds();
		Log.info.msg(LOG_TAG, "processProbePointReply: sampleRateSeconds ",
		    sampleRateSeconds, " reportZeroValues " + reportAll);

		synchronized(_providerLock) {
		    if (_opState >= OP_CONNECTED) {
			opStateChange(OP_REPORTING);
			Log.info.msg(LOG_TAG, "apply AgentSpec done");
		    }
		    else {
			Log.info.msg(LOG_TAG, "apply AgentSpec aborted, state ", opStates[_opState]);
		    }
		}
		Log.info.msg(LOG_TAG, "processProbePointReply: post: ", Util.getMemoryStats());
		Iterator it = _statsLoggerList.iterator();
		while (it.hasNext()) {
		    StatsLogger statsLogger = (StatsLogger)it.next();
		    try {
			statsLogger.logStats();
		    }
		    catch(Throwable th) {
			Log.recordException(th, LOG_TAG);
		    }
		}
	    }
	}
	else {
	    Log.err.msg(LOG_TAG, "processProbePointReply: seqNum ",
		ppRep.getRequestSeqNum(), " no pending request");
	}

	return null;
    }

    /**
     * Request names and reply IDs are parallel arrays indexed by k. A name that already has a
     * concrete ID keeps it. A failed put is logged together with the name that already holds that
     * concrete ID.
     */
    private void updateConcreteIDs(ProbePointRequest ppReq,
	ProbePointReply ppRep) {
	StringBuffer sb = new StringBuffer();
	String[] elementNames = ppReq.getElementNames();
	int[] elementIDs = ppRep.getElementIDs();
	String[] ppNames = ppReq.getProbePointNames();
	int[] localIDs = ppReq.getProbePointIDs();
	int[] meIDs = ppRep.getManagedEntityIDs();
	int[] concreteIDs = ppRep.getConcreteIDs();
	for (int k = 0; k < ppNames.length; k++) {
	    if (_concreteMap.getInt(ppNames[k]) < 0) {
		try {
		    _concreteMap.put(ppNames[k], concreteIDs[k]);
		}
		catch(Exception ex) {
		    Log.err.msg(LOG_TAG, "updateConcreteIDs: ", concreteIDs[k],
			" ", ppNames[k]);
		    String oldName = _concreteMap.getString(concreteIDs[k]);
		    Log.err.msg(LOG_TAG, "updateConcreteIDs: ", concreteIDs[k],
			" existing: ", oldName);
		    Log.recordException(ex, "updateConcreteIDs");
		}
	    }
	}
    }

    /**
     * Passes the parallel ID arrays to Metrics. The count it returns is the probe-point reporting
     * figure logged by run().
     */
    private void updateMetrics(ProbePointRequest ppReq,
	ProbePointReply ppRep, boolean reportAll) {
	int[] localIDs = ppReq.getProbePointIDs();
	int[] elementIDs = ppRep.getElementIDs();
	int[] meIDs = ppRep.getManagedEntityIDs();
	int[] concreteIDs = ppRep.getConcreteIDs();
	_probePointsReporting =
	    Metrics.setReporting(localIDs, elementIDs, meIDs, concreteIDs,
	    reportAll, ppReq.isDelta());
    }

}
