/*
 * Checks AgentSpec.getRuleMatch on a spec with one rule for demo.Client run and one for demo.*
 * methods starting with check. A point naming no caller picks the pattern rule, one naming
 * demo.Client run as caller picks the first rule, and a method matching neither gives null.
 */
package com.renvolin.common;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class AgentSpecTest {

	private final SpecRule clientRun = new SpecRule("demo.Client", "run", null, new MetricControlList());
	private final SpecRule shopCheck = new SpecRule("demo.*", "check*", null, new MetricControlList());
	/**
	 * clientRun goes in the first rule list and shopCheck in the third, with an empty list between
	 * them.
	 */
	private final AgentSpec spec = new AgentSpec("spec-1", 15, false, Arrays.asList(new SpecRule[] { clientRun }),
		Collections.EMPTY_LIST, Arrays.asList(new SpecRule[] { shopCheck }));

	@Test
	public void calleePointMatchesRuleOfItsBaseNameAndMethod() {
		assertSame(shopCheck, spec.getRuleMatch(null, null, null, "demo.*", "demo.Shop", "checkout", 0));
	}

	@Test
	public void callerPointMatchesOnCallerSide() {
		assertSame(clientRun,
			spec.getRuleMatch("demo.Client", "demo.Client", "run", "demo.*", "demo.Shop", "browse", 3));
	}

	@Test
	public void methodOutsideEveryPatternIsExcluded() {
		assertNull(spec.getRuleMatch(null, null, null, "demo.*", "demo.Shop", "browse", 0));
	}
}
