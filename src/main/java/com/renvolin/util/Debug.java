/*
 * The agent's trace and debug log (agent-debug.csv), with the levels info, warn and err; mostly
 * written under the classes' Trace settings. Like Log, usable before init and after deinit.
 */
package com.renvolin.util;

import java.io.IOException;

public class Debug {
	private final static GenericLog.Channel _channel = new GenericLog.Channel();

	public final static GenericLog info = new GenericLog(_channel, "INFO");
	public final static GenericLog warn = new GenericLog(_channel, "WARN");
	public final static GenericLog err = new GenericLog(_channel, "ERROR");

	public static void init(String logDir, String containerID, String fileName) throws IOException {
		_channel.open(logDir, containerID, fileName);
	}

	public static void deinit() {
		_channel.close();
	}

	public static void recordException(Throwable th, String tag) {
		err.recordException(th, tag);
	}
}
