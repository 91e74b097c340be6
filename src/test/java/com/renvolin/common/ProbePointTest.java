/*
 * Checks the ProbePoint equality that hash-map lookups rely on. A stored copy of a caller-side
 * point still matches a freshly initialized wrapper after it gets an ID. Two wrappers derived from
 * one base point differ when their call contexts hold different abstractTypeID values.
 */
package com.renvolin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.renvolin.util.PropertyMap;
import com.renvolin.util.PropertyMapFactory;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ProbePointTest {

	/**
	 * Stands for the agent's reusable lookup wrapper.
	 */
	private static class Wrapper extends ProbePoint {
	}

	private static Wrapper callerPoint() {
		Wrapper wrapper = new Wrapper();
		wrapper.init("demo.Client", "run", "demo.Shop", "checkout", -1, null, null, 0L);
		wrapper.setCallIndex(2);
		return wrapper;
	}

	@Test
	public void wrapperFindsStoredPointWhateverItsID() {
		ProbePoint stored = new ProbePoint(callerPoint());
		// Only the stored copy gets the ID, so the lookup below succeeds only if equals and
		// hashCode leave the ID out.
		stored.setProbePointID(12);
		Map map = new HashMap();
		map.put(stored, "stored");

		assertEquals("stored", map.get(callerPoint()));
	}

	@Test
	public void callContextKeepsDerivedPointsApart() {
		ProbePoint base = new ProbePoint(callerPoint());
		PropertyMapFactory factory = PropertyMapFactory.getInstance("ProbePointTest");
		PropertyMap arrivals = factory.newMap();
		arrivals.put("abstractTypeID", "Indirect.Arrivals");
		PropertyMap count = factory.newMap();
		count.put("abstractTypeID", "Indirect.Count");
		Wrapper first = new Wrapper();
		first.init(base, arrivals, null);
		Wrapper second = new Wrapper();
		second.init(base, count, null);

		assertFalse(first.equals(second));
	}
}
