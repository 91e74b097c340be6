/*
 * The agent's operational log (agent-log.csv), with the levels info, warn and err. The levels are
 * usable at all times: before init and after deinit their records go to standard error.
 */
package com.renvolin.util;

import java.io.File;
import java.io.IOException;

public class Log {
	private final static GenericLog.Channel _channel = new GenericLog.Channel();

	public final static GenericLog info = new GenericLog(_channel, "INFO");
	public final static GenericLog warn = new GenericLog(_channel, "WARN");
	public final static GenericLog err = new GenericLog(_channel, "ERROR");

	public static void init(String logDir, String containerID, String fileName) throws IOException {
		_channel.open(logDir, containerID, fileName);
	}

	public static boolean isInitialized() {
		return _channel.isOpen();
	}

	public static File getLogDir() {
		return _channel.getDir();
	}

	/**
	 * Also echoes each record to standard output.
	 */
	public static void useStd(boolean useStd) {
		_channel.useStd(useStd);
	}

	public static void deinit() {
		_channel.close();
	}

	public static void recordException(Throwable th, String tag) {
		err.recordException(th, tag);
	}
}
