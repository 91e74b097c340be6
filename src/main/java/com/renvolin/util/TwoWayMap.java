/*
 * A one-to-one map between objects and int values, readable both ways. Used without outside
 * locking by application threads (Indirect), so every method is synchronized.
 */
package com.renvolin.util;

import java.util.HashMap;
import java.util.Map;

public class TwoWayMap {
	private final Map _keyToValue;
	private final Map _valueToKey;

	public TwoWayMap() {
		_keyToValue = new HashMap();
		_valueToKey = new HashMap();
	}

	public TwoWayMap(int initialSize) {
		_keyToValue = new HashMap(initialSize);
		_valueToKey = new HashMap(initialSize);
	}

	/**
	 * The key's value, or -1 when the key is absent.
	 */
	public synchronized int getInt(Object key) {
		Integer value = (Integer) _keyToValue.get(key);
		return (value == null) ? -1 : value.intValue();
	}

	/**
	 * The key holding this value, or null.
	 */
	public synchronized Object getObject(int value) {
		return _valueToKey.get(Integer.valueOf(value));
	}

	/**
	 * The stored key equal to the argument, or null; lets callers share one instance per key.
	 */
	public synchronized Object getObject(Object key) {
		Integer value = (Integer) _keyToValue.get(key);
		return (value == null) ? null : _valueToKey.get(value);
	}

	/**
	 * Refuses, with IllegalArgumentException, a value that another key already holds; the pair
	 * would otherwise stop being one-to-one.
	 */
	public synchronized void put(Object key, int value) {
		Integer intValue = Integer.valueOf(value);
		Object owner = _valueToKey.get(intValue);
		if (owner != null && !owner.equals(key)) {
			throw new IllegalArgumentException("value " + value + " already mapped to " + owner);
		}
		Integer oldValue = (Integer) _keyToValue.put(key, intValue);
		if (oldValue != null) {
			_valueToKey.remove(oldValue);
		}
		_valueToKey.put(intValue, key);
	}

	public synchronized int size() {
		return _keyToValue.size();
	}

	public synchronized void clear() {
		_keyToValue.clear();
		_valueToKey.clear();
	}
}
