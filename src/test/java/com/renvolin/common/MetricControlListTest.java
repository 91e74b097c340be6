/*
 * Checks that MetricControlList.getMetricControl gives the control whose flags cover both the
 * entry side and the context side of a run, or null when no control covers both.
 */
package com.renvolin.common;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MetricControlListTest {

	private final MetricControl entryWithContext =
		new MetricControl(MetricControl.ENTRY | MetricControl.CONTEXT, 6, 0);
	/**
	 * Covers every nested run, with or without context, but no entry run.
	 */
	private final MetricControl anyNested =
		new MetricControl(MetricControl.NON_ENTRY | MetricControl.CONTEXT | MetricControl.NO_CONTEXT, 1, 0);
	private final MetricControlList list =
		new MetricControlList(new MetricControl[] { entryWithContext, anyNested });

	@Test
	public void entryPointWithContextGetsControlCoveringBoth() {
		assertSame(entryWithContext, list.getMetricControl(true, true));
	}

	@Test
	public void nestedCallWithoutContextGetsNonEntryControl() {
		assertSame(anyNested, list.getMetricControl(false, false));
	}

	@Test
	public void entryPointWithoutContextIsNotReported() {
		// entryWithContext lacks NO_CONTEXT and anyNested lacks ENTRY, so neither control covers
		// this run.
		assertNull(list.getMetricControl(true, false));
	}
}
