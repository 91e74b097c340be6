/*
 * A condition on a context or attribute map: every expected key must be present with an equal
 * value. Part of a MetricControl, so it travels with the agent's configuration.
 */
package com.renvolin.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PropertyMapPredicate implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map _expected;

	public PropertyMapPredicate(Map expected) {
		_expected = new HashMap(expected);
	}

	/**
	 * False for a null map.
	 */
	public boolean matches(Map map) {
		if (map == null) {
			return false;
		}
		Iterator it = _expected.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			if (!entry.getValue().equals(map.get(entry.getKey()))) {
				return false;
			}
		}
		return true;
	}

	public String toString() {
		return Util.mapToString(_expected);
	}
}
