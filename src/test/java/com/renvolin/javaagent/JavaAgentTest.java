/*
 * Exercises the agent started in this JVM: its property, config-ID and rule calls, a stack
 * snapshot of a thread inside an instrumented method, the dropping of contexts of ended threads,
 * trace errors in Events, and Indirect.reportEvent. The static block builds a temporary home
 * before any agent class loads. reportingProbePoint gives each test a probe point on an unloaded
 * class name whose one MetricControl covers every run.
 */
package com.renvolin.javaagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.renvolin.common.AgentEvent;
import com.renvolin.common.MetricControl;
import com.renvolin.common.MetricControlList;
import com.renvolin.common.ProbePoint;
import com.renvolin.common.RuleProperty;
import com.renvolin.util.PropertyFile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * The management calls, stack snapshots and application events of the agent running in this
 * JVM, started by JavaAgent.getInstance as the premain starts it, under a home of its own.
 */
public class JavaAgentTest {

	/**
	 * The temporary home named in renvolin.home; the property and rule-file tests compare against
	 * it and paths under it.
	 */
	private static final File HOME;

	// The agent reads its settings once, when its classes initialize, so the home must be in place
	// before any of them is used.
	static {
		try {
			HOME = Files.createTempDirectory("JavaAgentTest").toFile();
			File config = new File(HOME, "config");
			config.mkdir();
			// The trace-error test's loop depends on the Events.BufferLimit of 100 written here.
			write(new File(config, "agent.properties"), "Events.BufferLimit=100\nEvents.TransactionLimit=10\n");
			// The rules test expects getRules to read back exactly this one line before it
			// replaces it.
			write(new File(config, "rules.properties"), "JavaInstrumenter.hook.include = demo.\n");
		}
		catch (IOException ioe) {
			// Rethrown as an initializer error so the class fails to load instead of running the
			// tests without a home.
			throw new ExceptionInInitializerError(ioe);
		}
		// Set only once the files exist, so whatever reads renvolin.home finds the config
		// directory filled.
		System.setProperty("renvolin.home", HOME.getPath());
	}

	private static void write(File file, String text) throws IOException {
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}

	/**
	 * Entry and nested runs, with and without context, so a control built with it applies to every
	 * run of a probe point.
	 */
	private static final int ALL_RUNS = MetricControl.ENTRY | MetricControl.NON_ENTRY
		| MetricControl.CONTEXT | MetricControl.NO_CONTEXT;

	/**
	 * An instrumented probe point whose every run counts arrivals and reports arrival events.
	 */
	private static ProbePoint reportingProbePoint(String className, String methodName) {
		InstrumenterHelper helper = InstrumenterHelper.getInstance("JavaAgentTest");
		// test.Till and the other names used here have no class files, so the class is registered
		// with the helper before a probe point is asked for.
		helper.registerFakeClass(className);
		ProbePoint pp = helper.getOrCreateProbePoint(className, methodName);
		int arrivals = 1 << MetricControl.ARRIVALS;
		MetricControl mc = new MetricControl(ALL_RUNS, arrivals, arrivals);
		pp.setMetricControlList(new MetricControlList(new MetricControl[] { mc }));
		return pp;
	}

	@Test
	public void propertiesShowTheHomeAndAreWrittenThroughButAnEmptyMapIsRefused() {
		JavaAgent agent = JavaAgent.getInstance();

		Map props = agent.getProperties();
		// The home comes back from getProperties, so the agent read the system property set in the
		// static block.
		assertEquals(HOME.getPath(), props.get("renvolin.home"));
		assertTrue(props.get("AgentBuildID") instanceof String);

		Map change = new HashMap();
		change.put("JavaAgentTest.Setting", "on");
		agent.setProperties(change);
		// Read back through PropertyFile, so the change reaches the settings store and not only
		// the agent's own map.
		assertEquals("on", PropertyFile.getString("JavaAgentTest.Setting"));
		assertThrows(IllegalArgumentException.class, () -> agent.setProperties(new HashMap()));
	}

	@Test
	public void configIDsAreCheckedThenDeployedOnTheDispatcher() throws InterruptedException {
		JavaAgent agent = JavaAgent.getInstance();
		assertThrows(IllegalArgumentException.class, () -> agent.setConfigIDs(new HashMap()));
		Map blank = new HashMap();
		blank.put("resourceID", "");
		assertThrows(IllegalArgumentException.class, () -> agent.setConfigIDs(blank));

		Map ids = new HashMap();
		ids.put("resourceID", "shop");
		ids.put("nodeID", "n1");
		ids.put("containerID", "c1");
		agent.setConfigIDs(ids);
		// A complete set of IDs moves the agent to DEPLOYED after storing them.
		for (int k = 0; k < 50 && !agent.getStatus().toString().endsWith(" DEPLOYED"); k++) {
			// Polls up to 50 times at 100 ms, about five seconds, because the move to DEPLOYED
			// happens on the dispatcher after setConfigIDs returns.
			Thread.sleep(100);
		}
		assertTrue(agent.getStatus().toString(), agent.getStatus().toString().endsWith(" DEPLOYED"));
		assertEquals(ids, agent.getConfigIDs());
	}

	@Test
	public void rulesRoundTripThroughTheRuleFile() throws IOException {
		JavaAgent agent = JavaAgent.getInstance();
		// The single line written to rules.properties by the static block.
		assertEquals("[JavaInstrumenter.hook.include = demo.]", agent.getRules().toString());

		List rules = new ArrayList();
		rules.add(new RuleProperty("JavaInstrumenter", "hook", "include", "shop.Till#ring"));
		rules.add(new RuleProperty("JavaInstrumenter", "skip", "include", "java."));
		// The returned millis is compared with the rule file's lastModified, so setRules has to
		// write the file under HOME/config.
		long updateMillis = agent.setRules(rules, "set by JavaAgentTest");

		assertEquals(rules.toString(), agent.getRules().toString());
		assertEquals(new File(HOME, "config/rules.properties").lastModified(), updateMillis);
		assertEquals(updateMillis, agent.lastRuleUpdateMillis());
	}

	@Test
	public void stackSnapshotNamesTheMethodAnotherThreadIsIn() throws InterruptedException {
		JavaAgent agent = JavaAgent.getInstance();
		ProbePoint pp = reportingProbePoint("test.Till", "ring");
		// inside tells the test that the cashier is between Indirect.pre and post; done holds it
		// there until the snapshot is taken.
		CountDownLatch inside = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(1);
		Thread cashier = new Thread(() -> {
			PathContext pathCtx = Indirect.pre(null, pp, "test.Till", "ring", null);
			inside.countDown();
			try {
				done.await();
			}
			catch (InterruptedException ie) {
			}
			Indirect.post(pathCtx, pp, "test.Till", "ring");
		});
		cashier.start();
		inside.await();

		// Taken while the cashier waits on done, so its open frame is the one Indirect.pre started
		// for test.Till ring.
		StackSnapshot snapshot = agent.getStackSnapshot(Collections.singletonList(cashier), false);
		done.countDown();
		// join makes sure post has run before the assertions and before other tests use the agent.
		cashier.join();

		StackSnapshot.ThreadStack stack = (StackSnapshot.ThreadStack) snapshot.threadStacks.get(0);
		assertEquals(cashier.getId(), stack.threadID);
		// One frame, because pre is the only instrumented call the cashier has entered.
		assertEquals(1, stack.frames.size());
		StackSnapshot.Frame frame = (StackSnapshot.Frame) stack.frames.get(0);
		assertEquals("test.Till", frame.className);
		assertEquals("ring", frame.methodName);
		assertTrue(agent.getInstrumentedClasses().contains("test.Till"));
		// The counts must agree with the sizes of the lists the same agent returns.
		assertEquals(agent.getInstrumentedClasses().size(), agent.getInstrumentedClassCount());
		assertEquals(agent.getLoadedClasses().size(), agent.getLoadedClassCount());
	}

	@Test
	public void contextsOfEndedThreadsAreDropped() throws InterruptedException {
		Thread done = new Thread(() -> Indirect.addContext(null, "shift", "early"));
		done.start();
		// The first thread has ended before the second adds its context, so any context still tied
		// to it fails assertNotSame below.
		done.join();
		Thread next = new Thread(() -> Indirect.addContext(null, "shift", "late"));
		next.start();
		next.join();

		for (Iterator it = Indirect.getPathContexts(); it.hasNext();) {
			assertNotSame(done, ((PathContext) it.next()).thread);
		}
	}

	@Test
	public void traceErrorsTakeTheTraceRootAndNeedAnEventID() {
		ProbePoint pp = reportingProbePoint("test.Safe", "open");
		MetricControl mc = new MetricControl(ALL_RUNS, 0, 0);
		// The control's two metric masks are zero; the trace's first entry carries the root
		// transaction ID that later errors must share.
		TraceBuffer tb = Events.openTrace(pp, mc, null, null, 1, null);
		String rootID = ((AgentEvent) tb.get(0)).getRootTransId();
		// e1 is an explicit event ID; this error becomes entry 1 with the same root.
		Events.addTraceError(tb, mc, pp, ".Errors", "e1", null, new IllegalStateException("jammed"), "test.Safe");
		assertEquals(rootID, ((AgentEvent) tb.get(1)).getRootTransId());

		// Events.BufferLimit=100 gives 100 event IDs a clock tick; an error past them is not added.
		for (int k = 0; k < 100000; k++) {
			Throwable th = new IllegalStateException("jammed");
			// Each error here passes a null event ID, so addTraceError must make one, and it
			// returns null when it cannot; the loop bound is only a guard.
			if (Events.addTraceError(tb, mc, pp, ".Errors", null, null, th, "test.Safe") == null) {
				break;
			}
		}
		// A refused error must not leave a null entry in the trace buffer.
		assertFalse(tb.contains(null));
	}

	@Test
	public void reportEventSucceedsForAnEventTypeTheProbePointReports() {
		ProbePoint pp = reportingProbePoint("test.Door", "open");
		Map eventContext = new HashMap();
		eventContext.put("door", "front");

		// reportingProbePoint set the arrivals bits, so .Arrivals is an event type this probe
		// point reports and reportEvent returns true.
		assertTrue(Indirect.reportEvent(pp, ".Arrivals", null, eventContext, new HashMap()));
	}
}
