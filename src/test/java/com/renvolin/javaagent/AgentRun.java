package com.renvolin.javaagent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * One run as the README starts it: the manager stand-in, then the example with the agent jar,
 * under a home of its own (target/it/<name>-<time>) whose settings add the given lines. The stand-in's
 * and the example's output and the agent's log are kept for the checks.
 */
class AgentRun {

	private static int _nextPort = 10991;

	String manager;
	String example;
	String agentLog;

	AgentRun(String name, String settings, int seconds, String[] exampleFlags, String... reported) throws Exception {
		this(name, settings, seconds, 0, exampleFlags, reported);
	}

	/**
	 * With restartManagerAfterSeconds above 0, the manager stand-in is stopped that long after the
	 * example starts and a new one is started in its place.
	 */
	AgentRun(String name, String settings, int seconds, int restartManagerAfterSeconds, String[] exampleFlags,
		String... reported) throws Exception {
		File home = new File("target/it/" + name + "-" + System.currentTimeMillis());
		copy(new File("target/home").toPath(), home.toPath());
		try (FileWriter w = new FileWriter(new File(home, "config/agent.properties"), true)) {
			// Each run has a registry port of its own, so a closing one does not block the next.
			w.write("\nRMI.Registry.Port=" + (_nextPort++) + "\n" + settings + "\n");
		}
		String java = System.getProperty("java.home") + "/bin/java";
		List managerCmd = new ArrayList(Arrays.asList(new String[] { java, "-Drenvolin.home=" + home,
			"-cp", "target/agent.jar", "standin.RemoteManager", "demo" }));
		managerCmd.addAll(Arrays.asList(reported));
		File managerOut = new File(home, "manager.out");
		Process managerProcess = new ProcessBuilder(managerCmd).redirectErrorStream(true).redirectOutput(managerOut).start();
		try {
			for (int k = 0; k < 100 && !read(managerOut).contains(" bound on port "); k++) {
				Thread.sleep(100);
			}
			List exampleCmd = new ArrayList(Arrays.asList(new String[] { java,
				"-javaagent:target/agent.jar=resourceID=demo,nodeID=n1,containerID=c1", "-Drenvolin.home=" + home,
				"-Djava.library.path=" + home + "/lib", "-XX:+UnlockDiagnosticVMOptions", "-XX:-BytecodeVerificationRemote" }));
			exampleCmd.addAll(Arrays.asList(exampleFlags));
			exampleCmd.addAll(Arrays.asList(new String[] { "-cp",
				"target/example/classes:target/example/lib/*:" + home + "/lib/aspects.jar", "demo.Shop", "" + seconds }));
			File exampleOut = new File(home, "example.out");
			Process exampleProcess = new ProcessBuilder(exampleCmd).redirectErrorStream(true).redirectOutput(exampleOut).start();
			if (restartManagerAfterSeconds > 0) {
				Thread.sleep(restartManagerAfterSeconds * 1000L);
				managerProcess.destroy();
				managerProcess.waitFor();
				managerProcess = new ProcessBuilder(managerCmd).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.appendTo(managerOut)).start();
			}
			exampleProcess.waitFor();
			Thread.sleep(500);
			example = read(exampleOut);
		}
		finally {
			managerProcess.destroy();
			managerProcess.waitFor();
		}
		manager = read(managerOut);
		agentLog = read(new File(home, "log/agent-log.csv"));
	}

	/**
	 * The probe point names the stand-in mapped, by the ID it gave them.
	 */
	Map probePointNames() {
		Map names = new HashMap();
		String[] lines = manager.split("\n");
		for (int k = 0; k < lines.length; k++) {
			if (lines[k].startsWith("ProbePoint ")) {
				int space = lines[k].indexOf(' ', 11);
				names.put(Integer.valueOf(lines[k].substring(11, space)), lines[k].substring(space + 1));
			}
		}
		return names;
	}

	/**
	 * The hits reported for probe points whose name holds the given text, summed with their
	 * accumulated values: { hits, value }.
	 */
	int[] reported(String nameText) {
		Map names = probePointNames();
		int[] sum = new int[2];
		String[] lines = manager.split("\n");
		for (int k = 0; k < lines.length; k++) {
			if (lines[k].startsWith("MetricData [")) {
				String[] cols = lines[k].substring(12, lines[k].length() - 1).split(", ");
				String name = (String) names.get(Integer.valueOf(cols[4]));
				if (name != null && name.contains(nameText)) {
					sum[0] += Integer.parseInt(cols[5]);
					sum[1] += Integer.parseInt(cols[6]);
				}
			}
		}
		return sum;
	}

	private static String read(File file) throws IOException {
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream files = Files.walk(from)) {
			Object[] paths = files.toArray();
			for (int k = 0; k < paths.length; k++) {
				Path target = to.resolve(from.relativize((Path) paths[k]));
				if (Files.isDirectory((Path) paths[k])) {
					Files.createDirectories(target);
				}
				else if (!((Path) paths[k]).toString().contains("/log/")) {
					Files.copy((Path) paths[k], target);
				}
			}
		}
	}
}
