/*
 * Facts about the running JVM from its management beans.
 */
package com.renvolin.system;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

public class JVMManagement {
	/**
	 * The JVM's start-up arguments as Strings; empty when the JVM will not tell.
	 */
	public static List getInputArguments() {
		try {
			return ManagementFactory.getRuntimeMXBean().getInputArguments();
		}
		catch (Exception ex) {
			return new ArrayList();
		}
	}
}
