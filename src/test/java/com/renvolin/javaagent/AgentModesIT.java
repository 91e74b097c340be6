package com.renvolin.javaagent;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The other instrumenters, modes and start-up jobs, each in a run of its own with one setting
 * changed from the shipped ones.
 */
public class AgentModesIT {

	private static final String[] NO_FLAGS = new String[0];

	@Test
	public void axionParserCanonicalizesSql() throws Exception {
		AgentRun run = new AgentRun("axion", "Indirect.UseAxionParser=true", 50, NO_FLAGS, "demo.*", "org.h2.jdbc.*");
		assertTrue(run.agentLog, run.agentLog.contains("SQL parser: org.axiondb.parser.AxionSqlParser"));
		int[] select = run.reported("sqlStatementID=SELECT COUNT(*) FROM ORDERS WHERE PRICE > ?");
		assertTrue("hits " + select[0], select[0] > 0);
	}

	@Test
	public void directModeUpdatesTheHookedMethodsRows() throws Exception {
		// A caller rule also times the calls from Shop to ShopDb, inside the methods' own timing.
		File rules = new File("target/it/direct-rules.properties");
		rules.getParentFile().mkdirs();
		String shipped = new String(Files.readAllBytes(new File("target/home/config/rules.properties").toPath()));
		Files.write(rules.toPath(), (shipped + "\nJavaInstrumenter.hook.include = demo. demo.Shop@demo.ShopDb\n").getBytes());
		AgentRun run = new AgentRun("direct", "JavaInstrumenter.EnableIndirect=false\nRuleManager.RuleFile="
			+ rules.getAbsolutePath(), 12, NO_FLAGS, "demo.Shop");
		int[] calls = run.reported("demo.Shop#order@demo.ShopDb#record");
		assertTrue("call hits " + calls[0], calls[0] > 0);
		// order's own row: its name without a call site; buy, which order calls, sleeps 10 ms.
		int[] order = run.reported("demo.Shop#order");
		order[0] -= calls[0];
		order[1] -= calls[1];
		assertTrue("hits " + order[0], order[0] > 0);
		assertTrue("time " + order[1], order[1] >= 10 * order[0]);
	}

	@Test
	public void callInstrumenterPrintsEachEnteredMethod() throws Exception {
		AgentRun run = new AgentRun("call", "ClassPrep.Instrumenters=Call", 2, NO_FLAGS, "demo.*");
		assertTrue(run.example, run.example.contains("entering demo.Shop:buy()"));
	}

	@Test
	public void aspectJInstrumenterWeavesTheAspectJar() throws Exception {
		AgentRun run = new AgentRun("aspectj", "ClassPrep.Instrumenters=AspectJ", 2, NO_FLAGS, "demo.*");
		assertTrue(run.example, run.example.contains("aspect: before buy"));
	}

	@Test
	public void nativeClockAndManagementClassesStartWithTheAgent() throws Exception {
		AgentRun run = new AgentRun("native", "AcsSystem.UseNativeClock=true", 2,
			new String[] { "-Dmultimanagement1=classpath=target/example/classes",
				"-Dmultimanagement2=class=demo.ShopManagement,classpath=target/example/classes" }, "demo.*");
		assertTrue(run.agentLog, run.agentLog.contains("Application Server Starting with PID="));
		// The first entry names no class: it fails alone, and the second still starts.
		assertTrue(run.example, run.example.contains("ShopManagement started"));
	}

	@Test
	public void agentRegistersAgainWithARestartedManager() throws Exception {
		AgentRun run = new AgentRun("restart", "", 30, 10, NO_FLAGS, "demo.*");
		int restarted = run.agentLog.indexOf("Manager re-started");
		assertTrue(run.agentLog, restarted > 0);
		assertTrue(run.agentLog, run.agentLog.indexOf("to REPORTING", restarted) > 0);
	}
}
