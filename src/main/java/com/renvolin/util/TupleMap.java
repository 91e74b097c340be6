/*
 * A map keyed by a pair of objects, e.g. (method name, signature). putAll is HashMap's, so
 * entries of the added map replace equal pairs.
 */
package com.renvolin.util;

import java.util.Arrays;
import java.util.HashMap;

public class TupleMap extends HashMap {
	/**
	 * Returns the value the pair had before, or null.
	 */
	public Object put(Object key1, Object key2, Object value) {
		return put(Arrays.asList(new Object[] { key1, key2 }), value);
	}

	public Object get(Object key1, Object key2) {
		return get(Arrays.asList(new Object[] { key1, key2 }));
	}
}
