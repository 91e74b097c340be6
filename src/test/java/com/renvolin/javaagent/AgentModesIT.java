package com.renvolin.javaagent;

import static org.junit.Assert.assertTrue;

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
		AgentRun run = new AgentRun("direct", "JavaInstrumenter.EnableIndirect=false", 12, NO_FLAGS, "demo.Shop");
		int[] buy = run.reported("demo.Shop#buy");
		assertTrue("hits " + buy[0], buy[0] > 0);
		assertTrue("time " + buy[1], buy[1] >= 10 * buy[0]);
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
			new String[] { "-Dmultimanagement1=class=demo.ShopManagement,classpath=target/example/classes" }, "demo.*");
		assertTrue(run.agentLog, run.agentLog.contains("Application Server Starting with PID="));
		assertTrue(run.example, run.example.contains("ShopManagement started"));
	}
}
