/*
 * A plain stand-in for the remote manager, which is not part of this project. It creates the RMI
 * registry on this machine at the port of setting RMI.Registry.Port, binds a RemoteJavaProvider as
 * "RenvolinJavaProvider:<resourceID>", and answers the agent: an AgentID at registration, an
 * AgentSpec reporting the classes named on the command line (names ending in '*' are wildcards)
 * on the first data, and a ProbePointReply mapping every descriptor of a ProbePointRequest. It
 * prints each MetricData row, EventData event and shutdown it receives.
 *
 * Usage: java -Drenvolin.home=<home> -cp agent.jar standin.RemoteManager <resourceID> <class>...
 */
package standin;

import com.renvolin.common.AgentData;
import com.renvolin.common.AgentEvent;
import com.renvolin.common.AgentID;
import com.renvolin.common.AgentSpec;
import com.renvolin.common.EventData;
import com.renvolin.common.MetricControl;
import com.renvolin.common.MetricControlList;
import com.renvolin.common.MetricData;
import com.renvolin.common.ProbePointReply;
import com.renvolin.common.ProbePointRequest;
import com.renvolin.common.ProviderData;
import com.renvolin.common.RemoteJavaProvider;
import com.renvolin.common.SpecRule;
import com.renvolin.util.PropertyFile;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class RemoteManager implements RemoteJavaProvider {

	private final long _startMillis = System.currentTimeMillis();
	private final List _explicitRules = new ArrayList();
	private final List _wildcardRules = new ArrayList();
	private boolean _specSent;
	private int _nextID = 1;

	RemoteManager(String[] classNames) {
		for (int k = 0; k < classNames.length; k++) {
			String name = classNames[k];
			SpecRule rule = new SpecRule(name, null, null, new MetricControlList(new MetricControl[] { newControl() }));
			(name.endsWith("*") ? _wildcardRules : _explicitRules).add(rule);
		}
	}

	/**
	 * Arrivals, count and response time for every call, events on, errors of any exception
	 * counted, traces started at entry points and committed whatever their time, and servlet
	 * requests keyed by method and URI.
	 */
	private static MetricControl newControl() {
		int any = MetricControl.ENTRY | MetricControl.NON_ENTRY | MetricControl.CONTEXT | MetricControl.NO_CONTEXT;
		int set = (1 << MetricControl.ARRIVALS) | (1 << MetricControl.RESPONSE_TIME) | (1 << MetricControl.ERRORS);
		MetricControl mc = new MetricControl(any, set | (1 << MetricControl.COUNT), set);
		List exceptions = Arrays.asList(new String[] { "java.lang.Exception" });
		mc.setErrorClasses(MetricControl.METRICS, null, exceptions);
		mc.setErrorClasses(MetricControl.EVENTS, null, exceptions);
		mc.setOpControl(MetricControl.TRACE_START, MetricControl.ENTRY | MetricControl.CONTEXT | MetricControl.NO_CONTEXT);
		mc.setOpControl(MetricControl.TRACE_NODE, any);
		mc.setThresholds(MetricControl.TRACE_COMMIT, new int[] { 0 }, null);
		// Servlet entry points are told apart by these request fields.
		mc.setSetting("httpRequest", new HashSet(Arrays.asList(new String[] { "httpMethod", "httpRequestURI" })));
		return mc;
	}

	public synchronized AgentID registerAgent(Map configIDs) throws RemoteException {
		System.out.println("registerAgent " + configIDs);
		// Each agent that registers gets the spec with its first data.
		_specSent = false;
		return new AgentID("agent-" + configIDs.get("nodeID"), _startMillis);
	}

	public synchronized ProviderData transferAgentData(AgentID agentID, AgentData agentData) throws RemoteException {
		if (agentData instanceof MetricData) {
			int[][] rows = ((MetricData) agentData).getRows();
			for (int k = 0; k < rows.length; k++) {
				System.out.println("MetricData " + Arrays.toString(rows[k]));
			}
			return null;
		}
		if (agentData instanceof EventData) {
			AgentEvent[] events = ((EventData) agentData).getEvents();
			for (int k = 0; k < events.length; k++) {
				System.out.println("EventData " + events[k] + " " + events[k].getEventAttributes());
			}
			return null;
		}
		if (agentData instanceof ProbePointRequest) {
			return reply((ProbePointRequest) agentData);
		}
		if (_specSent) {
			return null;
		}
		_specSent = true;
		System.out.println("AgentSpec for " + agentID);
		return new AgentSpec("standin-" + _startMillis, 5, false, _explicitRules, new ArrayList(), _wildcardRules);
	}

	/**
	 * Each probe point gets its own element, managed entity and concrete ID.
	 */
	private ProbePointReply reply(ProbePointRequest request) {
		String[] names = request.getProbePointNames();
		int[] ids = new int[names.length];
		for (int k = 0; k < names.length; k++) {
			ids[k] = _nextID++;
			System.out.println("ProbePoint " + ids[k] + " " + names[k]);
		}
		return new ProbePointReply(request.getSeqNum(), ids, ids, ids);
	}

	public void reportShutdown(AgentID agentID) throws RemoteException {
		System.out.println("reportShutdown " + agentID);
	}

	public static void main(String[] args) throws Exception {
		PropertyFile.init();
		int port = PropertyFile.getInt("RMI.Registry.Port", Registry.REGISTRY_PORT);
		RemoteManager manager = new RemoteManager(Arrays.copyOfRange(args, 1, args.length));
		Registry registry = LocateRegistry.createRegistry(port);
		registry.rebind("RenvolinJavaProvider:" + args[0], UnicastRemoteObject.exportObject(manager, 0));
		System.out.println("RemoteManager: RenvolinJavaProvider:" + args[0] + " bound on port " + port);
	}
}
