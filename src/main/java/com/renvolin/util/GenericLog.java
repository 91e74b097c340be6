/*
 * One level of a log channel (Log or Debug): info, warn and err share the channel's CSV file.
 * A record is one CSV line of time, level, thread, tag and message. Before the channel is
 * initialized, and after it is closed, records go to standard error, so the agent can log from
 * static initializers and from application threads at shutdown. Logging never throws: it runs
 * in application threads through Indirect.
 */
package com.renvolin.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GenericLog {
	/**
	 * splitMsg cuts longer lines into pieces of this length, so SQL text stays readable.
	 */
	private final static int SPLIT_LENGTH = 1000;

	private final Channel _channel;
	private final String _level;

	GenericLog(Channel channel, String level) {
		_channel = channel;
		_level = level;
	}

	/**
	 * The parts are joined with no separator: ("JVM arg[ ", 3, " ]") gives "JVM arg[ 3 ]".
	 */
	public void msg(String tag, Object... parts) {
		try {
			StringBuffer sb = new StringBuffer();
			for (int k = 0; k < parts.length; k++) {
				sb.append(String.valueOf(parts[k]));
			}
			_channel.write(_level, tag, sb.toString());
		}
		catch (Throwable th) {
			// a part's toString failed; the record is dropped rather than thrown into the caller
		}
	}

	/**
	 * Logs multi-line or long text as one record per line or piece, each prefixed.
	 */
	public void splitMsg(String tag, String prefix, String text) {
		String[] lines = String.valueOf(text).split("\r\n|\r|\n");
		for (int k = 0; k < lines.length; k++) {
			String line = lines[k];
			do {
				int end = Math.min(line.length(), SPLIT_LENGTH);
				msg(tag, prefix, line.substring(0, end));
				line = line.substring(end);
			} while (line.length() > 0);
		}
	}

	/**
	 * The exception, its stack and causes, one record per line of the printed trace.
	 */
	public void recordException(Throwable th, String tag) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		th.printStackTrace(pw);
		pw.flush();
		String[] lines = sw.toString().split("\r\n|\r|\n");
		for (int k = 0; k < lines.length; k++) {
			msg(tag, lines[k]);
		}
	}

	/**
	 * The file shared by the three levels of Log or of Debug.
	 */
	static class Channel {
		private final SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		private File _dir;
		private PrintWriter _out;
		private boolean _useStd;

		/**
		 * A non-empty containerID becomes part of the file name ("agent-log-<id>.csv"), so JVMs
		 * sharing one home keep separate files. The file is appended to across restarts.
		 */
		synchronized void open(String logDir, String containerID, String fileName) throws IOException {
			close();
			File dir = new File(logDir);
			dir.mkdirs();
			if (containerID != null && containerID.length() > 0) {
				int dot = fileName.lastIndexOf('.');
				if (dot < 0) {
					dot = fileName.length();
				}
				fileName = fileName.substring(0, dot) + "-" + containerID + fileName.substring(dot);
			}
			_out = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(new File(dir, fileName), true), "UTF-8"));
			_dir = dir;
		}

		synchronized void close() {
			if (_out != null) {
				_out.close();
				_out = null;
			}
		}

		synchronized boolean isOpen() {
			return _out != null;
		}

		synchronized File getDir() {
			return _dir;
		}

		synchronized void useStd(boolean useStd) {
			_useStd = useStd;
		}

		synchronized void write(String level, String tag, String text) {
			String line = _dateFormat.format(new Date()) + "," + level + ","
				+ csvField(Thread.currentThread().getName()) + "," + csvField(tag) + "," + csvField(text);
			if (_out == null) {
				System.err.println(line);
				return;
			}
			_out.println(line);
			// flushed per record: the agent lives in someone else's JVM, which may end at any time
			_out.flush();
			if (_useStd) {
				System.out.println(line);
			}
		}

		private static String csvField(String s) {
			s = String.valueOf(s);
			if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0) {
				return s;
			}
			return "\"" + s.replace("\"", "\"\"") + "\"";
		}
	}
}
