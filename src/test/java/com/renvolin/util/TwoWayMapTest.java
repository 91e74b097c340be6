/*
 * Checks TwoWayMap lookups from key to int and back, their -1 and null answers for unknown
 * entries, and that a put reusing another key's value fails and leaves the map as it was.
 */
package com.renvolin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TwoWayMapTest {
	@Test
	public void looksUpBothWays() {
		TwoWayMap map = new TwoWayMap();
		// A new String instance, so assertSame below can tell the stored key from an equal one.
		String key = new String("pp");
		map.put(key, 7);
		assertEquals(7, map.getInt("pp"));
		assertSame(key, map.getObject(7));
		// the stored instance, not the equal argument
		assertSame(key, map.getObject(new String("pp")));
		assertEquals(-1, map.getInt("other"));
		assertNull(map.getObject(8));
		assertNull(map.getObject("other"));
	}

	@Test
	public void refusesValueHeldByAnotherKey() {
		StringTwoWayMap map = new StringTwoWayMap();
		map.put("first", 1);
		try {
			map.put("second", 1);
			fail("put of a value held by another key");
		}
		catch (IllegalArgumentException expected) {
		}
		assertEquals("first", map.getString(1));
		assertEquals(-1, map.getInt("second"));
		assertEquals(1, map.size());
	}
}
