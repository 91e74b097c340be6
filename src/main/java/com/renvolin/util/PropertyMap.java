/*
 * A context map of a probe point (app, call or caller context). Once markImmutable is called it
 * serves as a hash key, so every change after that throws UnsupportedOperationException. String
 * keys and values are pooled by the factory that made the map.
 */
package com.renvolin.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PropertyMap extends HashMap {
	private static final long serialVersionUID = 1L;

	/**
	 * Null for PropertyMapFactory.EMPTY_MAP, which is never written.
	 */
	private final transient PropertyMapFactory _factory;
	private boolean _immutable = false;

	PropertyMap(PropertyMapFactory factory) {
		_factory = factory;
	}

	/**
	 * May be called again on a map already immutable.
	 */
	public void markImmutable() {
		_immutable = true;
	}

	private void checkMutable() {
		if (_immutable) {
			throw new UnsupportedOperationException("immutable PropertyMap");
		}
	}

	public Object put(Object key, Object value) {
		checkMutable();
		if (_factory != null) {
			key = _factory.intern(key);
			value = _factory.intern(value);
		}
		return super.put(key, value);
	}

	/**
	 * Goes through put, so the added strings are pooled too.
	 */
	public void putAll(Map map) {
		checkMutable();
		Iterator it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			put(entry.getKey(), entry.getValue());
		}
	}

	public Object remove(Object key) {
		checkMutable();
		return super.remove(key);
	}

	public void clear() {
		checkMutable();
		super.clear();
	}

	public Set keySet() {
		return _immutable ? Collections.unmodifiableSet(super.keySet()) : super.keySet();
	}

	public Set entrySet() {
		return _immutable ? Collections.unmodifiableSet(super.entrySet()) : super.entrySet();
	}

	public Collection values() {
		return _immutable ? Collections.unmodifiableCollection(super.values()) : super.values();
	}
}
