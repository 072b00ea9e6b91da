package com.evranix.feedprovider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Runs a java command line as a child process, as a user would, and keeps what it prints. The stand-in
 * feed server is started as java stubs/FeedServer.java, with feed.properties' defaults.
 */
class ChildProcess implements AutoCloseable {

	final List<String> lines = new CopyOnWriteArrayList<String>();
	private final Process process;

	ChildProcess(String... args) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String[] command = new String[args.length + 1];
		command[0] = java;
		System.arraycopy(args, 0, command, 1, args.length);
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread pump = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;) {
					lines.add(line);
				}
			} catch (Exception e) {
				// The process ended.
			}
		});
		pump.setDaemon(true);
		pump.start();
	}

	static ChildProcess feedServer() throws Exception {
		ChildProcess server = new ChildProcess("stubs/FeedServer.java");
		if (server.awaitLine("FeedServer listening", 60) == null) {
			server.close();
			throw new IllegalStateException("the stand-in did not start: " + server.lines);
		}
		return server;
	}

	/** The first line that starts with prefix, waiting up to seconds for it; null if none came. */
	String awaitLine(String prefix, int seconds) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		while (System.nanoTime() < end) {
			for (String line : lines) {
				if (line.startsWith(prefix)) {
					return line;
				}
			}
			Thread.sleep(20);
		}
		return null;
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
