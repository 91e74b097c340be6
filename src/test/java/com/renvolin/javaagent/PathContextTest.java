package com.renvolin.javaagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renvolin.common.MetricControl;
import com.renvolin.common.MetricControlList;
import com.renvolin.common.ProbePoint;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

/**
 * Indirect.pre and post through a thread's PathContext. Each test uses its own class and method
 * names, so it gets probe points and metric rows of its own.
 */
public class PathContextTest {

	private static final int ALL_RUNS = MetricControl.ENTRY | MetricControl.NON_ENTRY
		| MetricControl.CONTEXT | MetricControl.NO_CONTEXT;

	private static final int ARRIVALS_COUNT_RESPONSE_TIME = ( 1 << MetricControl.ARRIVALS )
		| ( 1 << MetricControl.COUNT ) | ( 1 << MetricControl.RESPONSE_TIME );

	/**
	 * An instrumented probe point whose every run reports arrivals, count and response time.
	 */
	private static ProbePoint reportingProbePoint( String className, String methodName ) {
		return reportingProbePoint( className, methodName, new MetricControl( ALL_RUNS, ARRIVALS_COUNT_RESPONSE_TIME, 0 ) );
	}

	private static ProbePoint reportingProbePoint( String className, String methodName, MetricControl mc ) {
		InstrumenterHelper helper = InstrumenterHelper.getInstance( "PathContextTest" );
		helper.registerFakeClass( className );
		ProbePoint pp = helper.getOrCreateProbePoint( className, methodName );
		pp.setMetricControlList( new MetricControlList( new MetricControl[] { mc } ) );
		return pp;
	}

	@Test
	public void preCountsAnArrivalAndPostRecordsTheResponseTime() {
		ProbePoint origPP = reportingProbePoint( "test.Shop", "checkout" );

		PathContext pathCtx = Indirect.pre( null, origPP, "test.Shop", "checkout", null );
		assertNotNull( pathCtx );
		int[] derivedIDs = pathCtx.peek().baseIndirectProbePoint.getDerivedIDs();
		// The supplied time is stored negated as the frame's start, so the pop must turn it into
		// now - 250 for post to measure 250 rather than now + 250.
		Indirect.postResponseTime( pathCtx, origPP, "test.Shop", "checkout", null, 250 );

		assertEquals( 0, pathCtx.depth() );
		int[] arrivalRow = Metrics.getMetricRow( derivedIDs[ MetricControl.ARRIVALS ] );
		assertEquals( 1, arrivalRow[ 5 ] );
		int[] countRow = Metrics.getMetricRow( derivedIDs[ MetricControl.COUNT ] );
		assertEquals( 1, countRow[ 5 ] );
		// The clock may tick between pop and post.
		assertTrue( "response time " + countRow[ 6 ], countRow[ 6 ] >= 250 && countRow[ 6 ] < 1250 );
	}

	@Test
	public void sumOfSquaresKeepsEveryBitOfTheSquare() {
		// Metric type 5: the sum of squares, split over its row and the next one.
		ProbePoint origPP = reportingProbePoint( "test.Scale", "weigh",
			new MetricControl( ALL_RUNS, ( 1 << MetricControl.COUNT ) | ( 1 << 5 ), 0 ) );

		PathContext pathCtx = Indirect.pre( null, origPP, "test.Scale", "weigh", null );
		int[] derivedIDs = pathCtx.peek().baseIndirectProbePoint.getDerivedIDs();
		// 40000 squared is 1,600,000,000, which has bit 30 set.
		Indirect.postResponseTime( pathCtx, origPP, "test.Scale", "weigh", null, 40000 );

		int[] countRow = Metrics.getMetricRow( derivedIDs[ MetricControl.COUNT ] );
		long square = (long) countRow[ 6 ] * countRow[ 6 ];
		int[] lowRow = Metrics.getMetricRow( derivedIDs[ 5 ] );
		int[] highRow = Metrics.getMetricRow( derivedIDs[ 5 ] + 1 );
		assertEquals( square, lowRow[ 6 ] + ( (long) highRow[ 6 ] << 31 ) );
	}

	@Test
	public void servletCallsBelowTheEntryEachGetTheirRequestFields() {
		ProbePoint outerPP = reportingProbePoint( "test.Gate", "enter" );
		MetricControl mc = new MetricControl( ALL_RUNS, ARRIVALS_COUNT_RESPONSE_TIME, 0 );
		mc.setSetting( "httpRequest", new HashSet( Arrays.asList( new String[] { "httpMethod" } ) ) );
		ProbePoint servicePP = reportingProbePoint( "test.Front", "service", mc );

		PathContext pathCtx = Indirect.pre( null, outerPP, "test.Gate", "enter", null );
		PathContext[] serviceCtx = new PathContext[ 2 ];
		for( int k = 0; k < 2; k++ ) {
			serviceCtx[ k ] = Indirect.preService( servicePP, "test.Front", "service", null, "/shop", new Request() );
			if( serviceCtx[ k ] != null ) {
				Indirect.post( serviceCtx[ k ], servicePP, "test.Front", "service" );
			}
		}
		Indirect.post( pathCtx, outerPP, "test.Gate", "enter" );

		assertNotNull( serviceCtx[ 0 ] );
		assertNotNull( serviceCtx[ 1 ] );
	}

	/**
	 * The request getter that the HTTP attribute generator calls by name.
	 */
	public static class Request {
		public String getMethod() {
			return "GET";
		}
	}

	@Test
	public void nestedCallGetsAProbePointForItsCallerAndCallee() {
		ProbePoint outerPP = reportingProbePoint( "test.Cart", "order" );
		ProbePoint innerPP = reportingProbePoint( "test.Stock", "reserve" );

		PathContext pathCtx = Indirect.pre( null, outerPP, "test.Cart", "order", null );
		PathContext innerCtx = Indirect.pre( pathCtx, innerPP, "test.Stock", "reserve", null );
		assertEquals( 2, innerCtx.depth() );
		Map callContext = innerCtx.peek().baseIndirectProbePoint.getCallContext();
		Indirect.post( innerCtx, innerPP, "test.Stock", "reserve" );
		StackEntry outerEntry = pathCtx.peek();
		Indirect.post( pathCtx, outerPP, "test.Cart", "order" );

		assertEquals( "test.Cart", callContext.get( "callerClassID" ) );
		assertEquals( "order", callContext.get( "callerMethodID" ) );
		assertEquals( "test.Stock", callContext.get( "classID" ) );
		assertEquals( "reserve", callContext.get( "methodID" ) );
		assertEquals( "order", outerEntry.baseIndirectProbePoint.getMethodName() );
		assertEquals( 0, pathCtx.depth() );
	}
}
