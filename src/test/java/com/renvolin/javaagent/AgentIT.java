package com.renvolin.javaagent;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the indirect mode in one run with the shipped settings: the example runs long
 * enough for the probe points it creates to reach the manager stand-in as a delta.
 */
public class AgentIT {

	private static AgentRun _run;

	@BeforeClass
	public static void runExample() throws Exception {
		_run = new AgentRun("indirect", "", 50, new String[0], "demo.*", "org.h2.jdbc.*");
	}

	@Test
	public void metricsOfTheExampleReachTheManager() {
		assertTrue(_run.agentLog, _run.agentLog.contains("From CONNECTED to REPORTING"));
		// The count and response time row; the arrival rows' names start with their abstractTypeID.
		int[] buy = _run.reported("demo.Shop#buy {callerClassID");
		assertTrue("hits " + buy[0], buy[0] > 0);
		// buy sleeps 10 ms.
		assertTrue("time " + buy[1], buy[1] >= 10 * buy[0]);
	}

	@Test
	public void sqlIsReportedByCanonicalStatementAndConnection() {
		int[] insert = _run.reported("sqlStatementID=INSERT INTO ORDERS (ID, PRICE) VALUES (?, ?)");
		assertTrue("hits " + insert[0], insert[0] > 0);
		int[] select = _run.reported("sqlStatementID=SELECT COUNT(*) FROM ORDERS WHERE PRICE > ?");
		assertTrue("hits " + select[0], select[0] > 0);
		assertTrue(_run.manager, _run.manager.contains("jdbcConnectStringID=jdbc:h2:mem:shop"));
	}

	@Test
	public void servletRequestsAreEntryPoints() {
		int[] doGet = _run.reported("entryPointID=demo.ShopServer$ItemServlet, entryPointTypeID=servlet, "
			+ "httpMethod=GET, httpRequestURI=/shop/item}");
		assertTrue("hits " + doGet[0], doGet[0] > 0);
	}

	@Test
	public void thrownExceptionsGiveErrorProbePointsAndEvents() {
		int[] errors = _run.reported("errorClassID=java.lang.NumberFormatException");
		assertTrue("errors " + errors[0], errors[0] > 0);
		assertTrue(_run.manager, _run.manager.contains("errorClassID=java.lang.NumberFormatException"));
	}

	@Test
	public void eventsAndTransactionTracesReachTheManager() {
		assertTrue(_run.manager, _run.manager.contains("EventData AgentEvent .Arrivals"));
		assertTrue(_run.manager, _run.manager.contains("EventData AgentEvent Event.Execution.Transaction"));
		assertTrue(_run.manager, _run.manager.contains("EventData AgentEvent Event.Execution.Node"));
	}

	@Test
	public void contextAddedOnTheEntryCallKeysNestedProbePoints() {
		int[] c1 = _run.reported("demo.Shop#buy {");
		int[] withContext = _run.reported("methodID=buy} {customer=c1}");
		assertTrue("hits " + withContext[0] + " of " + c1[0], withContext[0] > 0 && withContext[0] < c1[0]);
	}
}
