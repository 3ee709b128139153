/*
 * Runs BridgeTool as a separate process to check its help text and its command-line parse errors.
 * No arguments and -h both print the banner, the build timestamp and the options list, with exit
 * 0. Bad arguments end with exit 3 and a single message on stderr.
 */
package com.ebay.singularity.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BridgeToolTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void helpShowsBannerWithBuildTimestampAndOptions() throws Exception {
		for (String[] args : new String[][] { {}, { "-h" } }) {
			ToolRun run = ToolRun.run(tmp.getRoot(), args);
			assertEquals(0, run.code);
			assertTrue(run.out.contains("Teradata-Hadoop Bridge Utility"));
			// The timestamp must begin with a yyyy-MM-dd date.
			assertTrue(run.out.matches("(?s).*Built timestamp: \\d{4}-\\d\\d-\\d\\d .*"));
			assertTrue(run.out.contains("-sq,--selectSQL <arg>"));
			assertTrue(run.out.contains("End of Help"));
		}
	}

	@Test
	public void parseErrorsExitWithThree() throws Exception {
		// In turn: no -s, an unknown -ot type, and a pair of Teradata and Hadoop systems that is
		// not supported.
		String[][] cases = {
				{ "-d", "demo", "-t", "items", "-u", "dbc", "-p", "dbc", "-dp", "out" },
				{ "-s", "vivaldi", "-ot", "MOVE", "-d", "demo", "-t", "items", "-u", "dbc", "-p", "dbc", "-dp", "out" },
				{ "-s", "oscar", "-hs", "nox", "-d", "demo", "-t", "items", "-u", "dbc", "-p", "dbc", "-dp", "out" } };
		String[] messages = { "teradata_system name must be given", "type cannnot be MOVE",
				"Not supporting transfer between nox and oscar" };
		for (int i = 0; i < cases.length; i++) {
			ToolRun run = ToolRun.run(tmp.getRoot(), cases[i]);
			assertEquals(3, run.code);
			assertEquals("Encountered exception while parsing : " + messages[i], run.err.trim());
			// A parse error stops the run before any SQL is printed.
			assertFalse(run.out.contains("/* sql */"));
		}
	}
}
