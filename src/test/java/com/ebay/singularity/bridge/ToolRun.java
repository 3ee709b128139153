package com.ebay.singularity.bridge;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Starts BridgeTool in a child JVM on the test's class path, as a user would, and keeps what it printed and its exit code.
public class ToolRun {
	public String out;
	public String err;
	public int code;

	/**
	 * Output goes to files in standinDir rather than to pipes, so the child never blocks on a full
	 * pipe. The same folder holds the H2 files the child opens.
	 */
	public static ToolRun run(File standinDir, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Dteradata.standin.dir=" + standinDir,
				BridgeTool.class.getName()));
		command.addAll(Arrays.asList(args));
		File out = File.createTempFile("out", ".txt", standinDir);
		File err = File.createTempFile("err", ".txt", standinDir);
		ToolRun run = new ToolRun();
		run.code = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start().waitFor();
		run.out = Files.readString(out.toPath());
		run.err = Files.readString(err.toPath());
		return run;
	}
}
