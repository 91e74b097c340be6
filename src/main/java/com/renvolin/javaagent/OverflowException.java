/*
 * Thrown when the probe point table has no room for another probe point. Unchecked, because it
 * leaves methods such as ProbePointMap.setProbePointID that declare nothing.
 */
package com.renvolin.javaagent;

class OverflowException extends RuntimeException {

	OverflowException(String msg) {
		super(msg);
	}
}
