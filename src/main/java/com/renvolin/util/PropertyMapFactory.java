/*
 * Makes the PropertyMaps used as context maps, one factory per name. Every String key and value
 * put into its maps is kept in one pool, so equal strings share an instance, and contains tells
 * whether a string was seen before (Indirect counts an SQL text as new only when it was not).
 * Shared by application threads, so the pool is synchronized.
 */
package com.renvolin.util;

import java.util.HashMap;
import java.util.Map;

public class PropertyMapFactory {
	public final static PropertyMap EMPTY_MAP = new PropertyMap(null);
	static {
		EMPTY_MAP.markImmutable();
	}

	private final static Map _factories = new HashMap();

	private final Map _pool = new HashMap();

	public static PropertyMapFactory getInstance(String name) {
		synchronized (_factories) {
			PropertyMapFactory factory = (PropertyMapFactory) _factories.get(name);
			if (factory == null) {
				factory = new PropertyMapFactory();
				_factories.put(name, factory);
			}
			return factory;
		}
	}

	public PropertyMap newMap() {
		return new PropertyMap(this);
	}

	/**
	 * A mutable copy of src (which may itself be immutable).
	 */
	public PropertyMap newMap(Map src) {
		PropertyMap map = new PropertyMap(this);
		map.putAll(src);
		return map;
	}

	public boolean contains(String s) {
		synchronized (_pool) {
			return _pool.containsKey(s);
		}
	}

	/**
	 * The pooled instance equal to a String; other objects are returned as they are.
	 */
	Object intern(Object obj) {
		if (!(obj instanceof String)) {
			return obj;
		}
		synchronized (_pool) {
			Object pooled = _pool.get(obj);
			if (pooled == null) {
				_pool.put(obj, obj);
				pooled = obj;
			}
			return pooled;
		}
	}
}
