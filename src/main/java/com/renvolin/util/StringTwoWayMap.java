/*
 * A TwoWayMap whose keys are names (Strings), with a typed reverse lookup.
 */
package com.renvolin.util;

public class StringTwoWayMap extends TwoWayMap {
	/**
	 * The name holding this value, or null.
	 */
	public String getString(int value) {
		return (String) getObject(value);
	}
}
