/*
 * Each test drives BridgeTool as a separate process through ToolRun and checks what it prints, its
 * exit code, its log file and, with -ex, the rows it moved. The tool and the sql() helper open the
 * same H2 file per system name, so setup done here is what the tool sees, and rows the tool writes
 * can be read back. demo.items is seeded before every test.
 */
package com.ebay.singularity.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The jobs past the help, each run in a child JVM on the Teradata stand-in of stubs/, over H2 tables in a temporary folder
public class BridgeJobsTest {
	/**
	 * A new folder for each test keeps H2 files, logs and exported data apart; ToolRun passes it
	 * to the child as teradata.standin.dir.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void createItems() throws Exception {
		// Row 2 has a NULL name so exports show the null text, and ID is NOT NULL so metadata
		// marks only it isNullable="false".
		sql("vivaldi", "CREATE SCHEMA demo",
				"CREATE TABLE demo.items(id INTEGER NOT NULL, name VARCHAR(20), price DECIMAL(10,2))",
				"INSERT INTO demo.items VALUES (1, 'pen', 1.50), (2, NULL, 2.00)");
	}

	// Runs the statements on the stand-in's H2 database of that system; answers the rows of those that select
	private String sql(String system, String... statements) throws Exception {
		// Each column is followed by a space and each row by a newline, so the row (1, 'pen',
		// 1.50) reads "1 pen 1.50 \n" and a NULL prints as "null".
		StringBuilder rows = new StringBuilder();
		// The path matches the one TeraDriver builds from the system name, and the credentials
		// must match the -u/-p the tool passes on.
		try (Connection h2 = DriverManager.getConnection("jdbc:h2:" + new File(tmp.getRoot(), system).getAbsolutePath(),
				"dbc", "dbc")) {
			for (String statement : statements) {
				Statement stmt = h2.createStatement();
				// execute answers true only when a result set follows, so DDL and INSERT add
				// nothing to the returned text.
				if (stmt.execute(statement))
					for (ResultSet rs = stmt.getResultSet(); rs.next(); rows.append("\n"))
						for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
							rows.append(rs.getString(i)).append(" ");
			}
		}
		return rows.toString();
	}

	private ToolRun run(String... args) throws Exception {
		return ToolRun.run(tmp.getRoot(), args);
	}

	private ToolRun export(String system, String... options) throws Exception {
		// Extra options go after these, so a test can add flags or give a second value such as
		// "-dx" "|".
		String[] args = { "-s", system, "-d", "demo", "-t", "items", "-u", "dbc", "-p", "dbc", "-dp", "/data/items" };
		String[] all = Arrays.copyOf(args, args.length + options.length);
		System.arraycopy(options, 0, all, args.length, options.length);
		return run(all);
	}

	@Test
	public void exportOfTable() throws Exception {
		ToolRun run = export("vivaldi");
		// Passing the child's stderr as the message shows why the run failed.
		assertEquals(run.err, 0, run.code);
		assertTrue(run.out.startsWith("/* queryband */\nset query_band = 'childThreadCount=1;' for session;\n/* sql */\n"
				+ "LOCK ROW FOR ACCESS\nSELECT bridgeexport.* FROM parallel_export ( ON \n( SELECT * FROM demo.items )\n"));
		assertTrue(run.out.contains("configserver('relay-one.example:1025')\n         configname('lvs_dm_ares')\n"
				+ "         dataPath('/data/items')\n"));
		assertTrue(run.out.contains("sinkClass('HDFSTextFileSink')\n) bridgeexport ;"));
	}

	@Test
	public void exportRules() throws Exception {
		// The system name picks the config server and name; -hs changes the Hadoop system part,
		// giving lvs4be_dm_apollo for gatoloco.
		assertTrue(export("davinci").out.contains("configserver('relay-two.example:1025')\n         configname('dav_dm_ares')"));
		assertTrue(export("gatoloco", "-hs", "apollo").out.contains("configname('lvs4be_dm_apollo')"));

		// Both -dc and -dx are given: the char code 9 wins and no delimiter('...') item is
		// written, which the next assertion checks.
		String out = export("vivaldi", "-ed", "hdfs_sequence_file", "-z", "BLOCK", "-zc", "gzip", "-dc", ",", "-dx", "9",
				"-nc", "N", "-nx", "0", "-de", "true", "-st", "30").out;
		assertTrue(out.contains("sock_timeout(30)\n         sinkClass('HDFSSequenceFileSink')\n"
				+ "         sequenceFileCompression('BLOCK')\n         compressionCodec('gzip')\n"
				+ "         deleteEmptyExportFiles(TRUE)\n         delimiterCharCode(9)\n         nullCharCode(0)\n"));
		assertFalse(out.contains("delimiter('"));
		// A non-numeric character code makes the tool exit 1 with the parse error's message.
		ToolRun run = export("vivaldi", "-dx", "|");
		assertEquals(1, run.code);
		assertTrue(run.err.contains("Unable to process request: For input string: \"|\""));

		out = export("vivaldi", "-ed", "hdfs_avro_text_file", "-an", "rec", "-as", "com.example").out;
		assertTrue(out.contains("consumerRowClass('AvroRow')\n         avroSchemaName('rec')\n"
				+ "         avroSchemaNamespace('com.example')\n"));
		// With -ap the schema path is written and the schema name is left out, although -an is
		// still given.
		out = export("vivaldi", "-ed", "hdfs_avro_text_file", "-an", "rec", "-ap", "/schemas/items.avsc").out;
		assertTrue(out.contains("avroSchemaPath('/schemas/items.avsc')\n"));
		assertFalse(out.contains("avroSchemaName"));

		// A wrong password fails the connection in the driver, so the tool stops with exit 1
		// before any SQL runs.
		run = run("-s", "vivaldi", "-d", "demo", "-t", "items", "-u", "dbc", "-p", "wrong", "-dp", "/data/items");
		assertEquals(1, run.code);
		assertTrue(run.err.startsWith("Unable to get Teradata connection."));
	}

	@Test
	public void exportOfQuery() throws Exception {
		// The trailing semicolon of the query is dropped inside the ON ( ... ) clause.
		ToolRun run = run("-s", "vivaldi", "-sq", "SELECT id FROM demo.items;", "-u", "dbc", "-p", "dbc", "-dp", "/q");
		assertEquals(run.err, 0, run.code);
		assertTrue(run.out.contains("( SELECT id FROM demo.items )\n"));

		File file = tmp.newFile("select.sql");
		Files.writeString(file.toPath(), "SELECT name\nFROM demo.items;\n");
		// The file's newline becomes a space and its semicolon is dropped, as the expected clause
		// shows.
		run = run("-s", "vivaldi", "-sqf", file.getPath(), "-u", "dbc", "-p", "dbc", "-dp", "/q");
		assertTrue(run.out.contains("( SELECT name FROM demo.items )\n"));

		// A query of just ";" leaves nothing, so it fails like a missing table, with exit 1 rather
		// than the parser's 3.
		run = run("-s", "vivaldi", "-sq", ";", "-u", "dbc", "-p", "dbc", "-dp", "/q");
		assertEquals(1, run.code);
		assertTrue(run.err.contains("tableName / sql not specified"));
		run = run("-s", "vivaldi", "-sq", "SELECT id FROM demo.items", "-u", "dbc", "-p", "dbc", "-dp", "");
		assertEquals(1, run.code);
		assertTrue(run.err.contains("data path not specified"));
	}

	@Test
	public void importIntoTable() throws Exception {
		// typed holds one column per type the import maps; flags holds a BOOLEAN, which it cannot
		// map.
		sql("vivaldi", "CREATE TABLE demo.typed(a BIGINT, b INTEGER, c SMALLINT, d TINYINT, e DECIMAL(12,3), f DOUBLE,"
				+ " g CHAR(4), h VARCHAR(30), i BINARY(2), j VARBINARY(9), k DATE, l TIME(2), m TIMESTAMP(6),"
				+ " n TIME WITH TIME ZONE, o TIMESTAMP(3) WITH TIME ZONE)",
				"CREATE TABLE demo.flags(id INTEGER, flag BOOLEAN)");
		// -el, -fi and -tc come out as fileErrorLimit, failOnNoImportFiles and
		// ignoreTrailingColumns in the USING list.
		ToolRun run = run("-s", "vivaldi", "-ot", "IMPORT", "-d", "demo", "-t", "typed", "-u", "dbc", "-p", "dbc",
				"-dp", "/data/typed", "-ed", "hdfs_avro_text_file", "-ap", "/schemas/typed.avsc", "-el", "5", "-fi",
				"false", "-tc", "true");
		assertEquals(run.err, 0, run.code);
		assertTrue(run.out.contains("INSERT INTO demo.typed \nSELECT bridgeimport.* from parallel_import( \n"));
		// Columns come from HELP TABLE in upper case: TINYINT becomes byteint, DOUBLE float,
		// BINARY byte, text columns get the unicode character set, and TIME WITH TIME ZONE reads
		// as time(0).
		assertTrue(run.out.contains("fileErrorLimit(5)\n       failOnNoImportFiles('false')\n"
				+ "       avroSchemaPath('/schemas/typed.avsc')\n       ignoreTrailingColumns('true')\n"
				+ "          output_cols('A bigint, B int, C smallint, D byteint, E decimal(12,3), F float,"
				+ " G char(4) character set unicode, H varchar(30) character set unicode, I byte(2), J varbyte(9),"
				+ " K date, L time(2), M timestamp(6), N time(0) with time zone, O timestamp(3) with time zone')\n"
				+ ") bridgeimport ;"));

		run = run("-s", "vivaldi", "-ot", "IMPORT", "-d", "demo", "-t", "flags", "-u", "dbc", "-p", "dbc", "-dp", "/f");
		assertEquals(1, run.code);
		assertTrue(run.err.contains("Un-supported type BOOLEAN for column FLAG"));
	}

	@Test
	public void logFileHoldsQuerybandSqlAndMetadata() throws Exception {
		// The log starts with an empty line, then query band and SQL, then with -gm the metadata
		// XML, and ends with an empty line.
		File log = new File(tmp.getRoot(), "bridge.log");
		assertEquals(0, export("vivaldi", "-l", log.getPath(), "-gm", "true").code);
		String text = Files.readString(log.toPath());
		assertTrue(text.startsWith("\n/* queryband */\nset query_band = 'childThreadCount=1;' for session;\n/* sql */\n"
				+ "LOCK ROW FOR ACCESS\n"));
		assertTrue(text.contains(") bridgeexport ;\n/*Metadata XML :*/\n<?xml"));
		assertTrue(text.endsWith("</HadoopMetadata>\n\n"));
	}

	@Test
	public void metadataXml() throws Exception {
		// -dx 44 shows up as fieldDelimiter "\44"; nullDelimiter 63 is the code of the default
		// null text "?".
		ToolRun run = export("vivaldi", "-gm", "true", "-dx", "44");
		assertEquals(run.err, 0, run.code);
		assertTrue(run.out.contains("  <table name=\"ITEMS\" dataSource=\"teradata\" version=\"1\">\n"
				+ "    <storage fileFormat=\"text\"\n              recordDelimiter=\"\\n\"/>\n"));
		assertTrue(run.out.contains("    <value type=\"string\" fieldDelimiter=\"\\44\" nullDelimiter=\"63\">\n"
				+ "      <field name=\"ID\" type=\"int\" sourceType=\"INTEGER\" isNullable=\"false\"/>\n"
				+ "      <field name=\"NAME\" type=\"string\" sourceType=\"VARCHAR(20)\"/>\n"
				+ "      <field name=\"PRICE\" type=\"decimal\" sourceType=\"DECIMAL(10,2)\"/>\n    </value>\n"));

		// A query export names the table SQLVIEW and lists fields in select order; the
		// DECIMAL(20,0) cast is still typed decimal.
		run = run("-s", "vivaldi", "-sq", "SELECT price, id, CAST(id AS DECIMAL(20,0)) AS big FROM demo.items", "-u", "dbc",
				"-p", "dbc", "-dp", "/q", "-gm", "true");
		assertTrue(run.out.contains("<table name=\"SQLVIEW\""));
		assertTrue(run.out.contains("\">\n      <field name=\"PRICE\" type=\"decimal\" sourceType=\"DECIMAL(10,2)\"/>\n"
				+ "      <field name=\"ID\" type=\"int\" sourceType=\"INTEGER\" isNullable=\"false\"/>\n"
				+ "      <field name=\"BIG\" type=\"decimal\" sourceType=\"DECIMAL(20,0)\"/>\n    </value>\n"));
	}

	@Test
	public void libraryCallFillsResponse() throws Exception {
		// GenerateSqlAndQueryband runs in this JVM, so the driver here must find the same H2 files
		// as the child processes do.
		System.setProperty("teradata.standin.dir", tmp.getRoot().getPath());
		RequestParcel request = new RequestParcel();
		for (String[] parameter : new String[][] { { "teradata_system", "vivaldi" }, { "type", "IMPORT" },
				{ "tableName", "demo.items" }, { "export_destination", "hdfs_text_file" }, { "hadoop_system", "ares" },
				{ "dataPath", "/data/items" }, { "childThreadCount", "1" }, { "sock_timeout", "120" } })
			request.setParameter(parameter[0], parameter[1]);
		ResponseParcel response = new ResponseParcel();
		try (Connection connection = DriverManager.getConnection("jdbc:teradata://vivaldi.vip.corp.example/", "dbc", "dbc")) {
			new GenerateSqlAndQueryband().doProcess(request, connection, response);
			// ';' separates query band entries, and a value holding one makes the call answer
			// error code 500.
			request.setParameter("childThreadCount", "2;");
			ResponseParcel refused = new ResponseParcel();
			new GenerateSqlAndQueryband().doProcess(request, connection, refused);
			assertEquals(500, refused.getErrorCode());
		}
		// The refused call wrote into its own ResponseParcel, so the first response is still
		// whole.
		assertEquals(0, response.getErrorCode());
		assertEquals("set query_band = 'childThreadCount=1;' for session;", response.getQueryBand());
		assertTrue(response.getSQL().contains("output_cols('ID int, NAME varchar(20) character set unicode, PRICE decimal(10,2)')"));

		// An empty dataPath is refused before the connection is used, so null does for it and no
		// SQL is set.
		request.setParameter("dataPath", "");
		response = new ResponseParcel();
		new GenerateSqlAndQueryband().doProcess(request, null, response);
		assertEquals(500, response.getErrorCode());
		assertEquals(null, response.getSQL());
	}

	@Test
	public void executeMovesRowsBothWays() throws Exception {
		sql("vivaldi", "CREATE TABLE demo.copy(id INTEGER NOT NULL, name VARCHAR(20), price DECIMAL(10,2))");
		// The folder name holds a single quote, so the path must survive quoting in the USING
		// literal and come back whole.
		String dataPath = new File(tmp.getRoot(), "export/o'brien/items").getPath();
		// -ex runs the SQL: the driver writes dataPath + "_0" with a comma for 44 and "?" for
		// NULL.
		ToolRun run = run("-s", "vivaldi", "-d", "demo", "-t", "items", "-u", "dbc", "-p", "dbc", "-dp", dataPath, "-ex",
				"-dx", "44");
		assertEquals(run.err, 0, run.code);
		assertTrue(run.out.contains("Sucessfully copied data from teradata to hadoop.   TargetDataPath:   " + dataPath));
		assertEquals("1,pen,1.50\n2,?,2.00\n", Files.readString(new File(dataPath + "_0").toPath()));

		// Import reads every file in the folder whose name starts with "items", here items_0,
		// turning "?" back into NULL.
		run = run("-s", "vivaldi", "-ot", "IMPORT", "-d", "demo", "-t", "copy", "-u", "dbc", "-p", "dbc", "-dp", dataPath,
				"-ex", "-dx", "44");
		assertEquals(run.err, 0, run.code);
		assertTrue(run.out.contains("Sucessfully copied data from hadoop to teradata.   Target table:   demo.copy"));
		assertEquals("1 pen 1.50 \n2 null 2.00 \n", sql("vivaldi", "SELECT * FROM demo.copy ORDER BY id"));
	}

	@Test
	public void executeFailureIsReportedAndLogged() throws Exception {
		File log = new File(tmp.getRoot(), "bridge.log");
		// The select names a table that does not exist, so execution fails, exit 1, and the log
		// holds the SQL, H2's error and a dashed line.
		ToolRun run = run("-s", "vivaldi", "-sq", "SELECT * FROM demo.missing", "-u", "dbc", "-p", "dbc", "-dp",
				new File(tmp.getRoot(), "missing").getPath(), "-ex", "-l", log.getPath());
		assertEquals(1, run.code);
		assertTrue(run.err.startsWith("Unable to execute sql."));
		assertFalse(run.out.contains("Sucessfully copied"));
		assertTrue(Files.readString(log.toPath()).matches("(?s).*\\) bridgeexport ;\nTable \"MISSING\" not found.*\n----------\n"));

		// No file starts with "items" under none/, and failOnNoImportFiles is not given, so the
		// driver throws.
		run = run("-s", "vivaldi", "-ot", "IMPORT", "-d", "demo", "-t", "items", "-u", "dbc", "-p", "dbc", "-dp",
				new File(tmp.getRoot(), "none/items").getPath(), "-ex", "-l", log.getPath());
		assertEquals(1, run.code);
		assertTrue(run.err.startsWith("Unable to execute sql."));
		assertTrue(Files.readString(log.toPath()).endsWith("none/items\n----------\n"));
		// The failed import added no rows, so the seeded two remain.
		assertEquals("2 \n", sql("vivaldi", "SELECT COUNT(*) FROM demo.items"));
	}
}
