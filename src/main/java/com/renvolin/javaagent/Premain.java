/*
 * The agent's start, named as Premain-Class in the agent jar's manifest. The JVM calls premain
 * before the application's main; it boots ClassPrep (and with it JavaAgent), hands every loading
 * class to ClassPrep.preProcess, and passes the agent argument
 * "resourceID=..,nodeID=..,containerID=.." to JavaAgent.setConfigIDs.
 */
package com.renvolin.javaagent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class Premain implements ClassFileTransformer {

	public static void premain(String agentArgs, Instrumentation inst) {
		// Booted before the transformer is registered, so the agent's own start-up classes do not
		// pass through preProcess while ClassPrep is being built.
		ClassPrep.getInstance();
		inst.addTransformer(new Premain());
		if (agentArgs != null) {
			Map configIDs = new HashMap();
			StringTokenizer st = new StringTokenizer(agentArgs, ",");
			while (st.hasMoreTokens()) {
				String pair = st.nextToken();
				int eq = pair.indexOf('=');
				configIDs.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
			JavaAgent.getInstance().setConfigIDs(configIDs);
		}
		// Starts the management classes named by system properties multimanagement1, 2, ...
		new JRockitMultiManagement();
	}

	/**
	 * preProcess answers null or its input array when nothing changed; the JVM takes null for that.
	 */
	public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		ClassPrep classPrep = ClassPrep.getInstance();
		if (classPrep == null || className == null) {
			return null;
		}
		byte[] bytecode = classPrep.preProcess(loader, className.replace('/', '.'), classfileBuffer);
		return bytecode == classfileBuffer ? null : bytecode;
	}
}
