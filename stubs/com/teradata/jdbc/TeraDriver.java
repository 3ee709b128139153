/*
 * Stand-in for Teradata's JDBC driver, not the driver itself: no Teradata system can be reached from here.
 * It stands ahead of the real driver on the class path and hands the work on to an embedded H2 database.
 * A jdbc:teradata://<system>.<domain>/ URL opens the H2 database file <system> in the folder named by the
 * system property teradata.standin.dir (default target/teradata), with the user and password given.
 * What H2 doesn't know it answers itself: the session's query band and HELP TABLE; ResultSetMetaData gives
 * Teradata's type names. It also runs the bridge's table operators itself, with this machine's files in place
 * of HDFS: parallel_export writes the select's rows to the file <dataPath>_0, parallel_import reads the files
 * whose names start with dataPath's into the table. Every file is delimited text, a line a row: sinkClass,
 * compression, Avro and the other USING items are taken and not applied. All else goes to H2 unchanged.
 */
package com.teradata.jdbc;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TeraDriver implements Driver {
	private static final String URL_PREFIX = "jdbc:teradata://";
	private static final Pattern QUERY_BAND = Pattern.compile("(?is)\\s*set\\s+query_band\\s*=.*for\\s+session\\s*;?\\s*");
	private static final Pattern HELP_TABLE = Pattern.compile("(?is)\\s*help\\s+table\\s+(\\w+)\\.(\\w+)\\s*;?\\s*");
	private static final Pattern EXPORT = Pattern.compile(
			"(?is)\\s*LOCK ROW FOR ACCESS\\s+SELECT bridgeexport\\.\\* FROM parallel_export\\s*\\(\\s*ON\\s*\\(\\s*(.*)\\s*\\)"
			+ "\\s*USING(.*)\\)\\s*bridgeexport\\s*;?\\s*");
	private static final Pattern IMPORT = Pattern.compile("(?is)\\s*INSERT INTO\\s+(\\S+)\\s+SELECT bridgeimport\\.\\*"
			+ " from parallel_import\\s*\\(\\s*USING(.*)\\)\\s*bridgeimport\\s*;?\\s*");
	private static final Pattern USING_ITEM = Pattern.compile("(\\w+)\\(\\s*(?:'((?:[^']|'')*)'|([^)]*?))\\s*\\)");
	private static final Map<String, String> TYPE_NAMES = Map.of("CHARACTER", "CHAR", "CHARACTER VARYING", "VARCHAR",
			"NUMERIC", "DECIMAL", "DOUBLE PRECISION", "FLOAT", "TINYINT", "BYTEINT");
	// HELP TABLE's layout as sqlBridge reads it: 1 name, 2 type code, 7 length, 8 digits, 9 fraction, 15 character type
	private static final String HELP_TABLE_SQL = "SELECT COLUMN_NAME, CASE DATA_TYPE WHEN 'BIGINT' THEN 'I8'"
			+ " WHEN 'INTEGER' THEN 'I' WHEN 'SMALLINT' THEN 'I2' WHEN 'TINYINT' THEN 'I1' WHEN 'NUMERIC' THEN 'D'"
			+ " WHEN 'DECIMAL' THEN 'D' WHEN 'DOUBLE PRECISION' THEN 'F' WHEN 'REAL' THEN 'F' WHEN 'FLOAT' THEN 'F'"
			+ " WHEN 'CHARACTER' THEN 'CF' WHEN 'CHARACTER VARYING' THEN 'CV' WHEN 'BINARY' THEN 'BF'"
			+ " WHEN 'BINARY VARYING' THEN 'BV' WHEN 'DATE' THEN 'DA' WHEN 'TIME' THEN 'AT' WHEN 'TIMESTAMP' THEN 'TS'"
			+ " WHEN 'TIME WITH TIME ZONE' THEN 'TZ' WHEN 'TIMESTAMP WITH TIME ZONE' THEN 'SZ' ELSE DATA_TYPE END,"
			+ " NULL, NULL, NULL, NULL, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION,"
			+ " COALESCE(NUMERIC_SCALE, DATETIME_PRECISION), NULL, NULL, NULL, NULL, NULL,"
			+ " CASE WHEN DATA_TYPE IN ('CHARACTER', 'CHARACTER VARYING') THEN 2 END"
			+ " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION";

	static {
		try {
			DriverManager.registerDriver(new TeraDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		// The host's first label picks a local H2 file. Unlike Teradata's driver, this never
		// reaches a system over the network.
		String system = url.substring(URL_PREFIX.length()).split("[./]")[0];
		File database = new File(System.getProperty("teradata.standin.dir", "target/teradata"), system);
		Connection h2 = new org.h2.Driver().connect("jdbc:h2:" + database.getAbsolutePath(), info);
		return (Connection) wrap(Connection.class, h2, h2);
	}

	// Hands each call on to H2's object, answering first what Teradata knows and H2 doesn't
	private static Object wrap(Class<?> type, Object target, Connection h2) {
		return Proxy.newProxyInstance(TeraDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			String sql = method.getName().startsWith("execute") && args != null && args[0] instanceof String
					? (String) args[0] : "";
			// The query band is acknowledged and dropped, whereas Teradata sets it for the
			// session.
			if (QUERY_BAND.matcher(sql).matches())
				return false;
			Matcher help = HELP_TABLE.matcher(sql);
			if (help.matches())
				return helpTable(h2, help.group(1), help.group(2));
			Matcher export = EXPORT.matcher(sql);
			Matcher load = IMPORT.matcher(sql);
			if (export.matches() || load.matches()) {
				try {
					if (export.matches())
						exportRows(h2, export.group(1), using(export.group(2)));
					else
						importRows(h2, load.group(1), using(load.group(2)));
				} catch (IOException e) {
					throw new SQLException(e.getMessage(), e);
				}
				// Here both operators run on local files and answer an empty result set, whereas
				// on Teradata the database runs them.
				return h2.createStatement().executeQuery("SELECT 1 WHERE FALSE");
			}
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (method.getName().equals("getColumnTypeName"))
				return TYPE_NAMES.getOrDefault(result, (String) result);
			if (result instanceof Statement || result instanceof ResultSetMetaData)
				return wrap(method.getReturnType(), result, h2);
			return result;
		});
	}

	private static ResultSet helpTable(Connection h2, String database, String table) throws SQLException {
		h2.prepareStatement("SELECT * FROM " + database + "." + table).close(); // H2's error for a table that doesn't exist
		PreparedStatement help = h2.prepareStatement(HELP_TABLE_SQL);
		help.setString(1, database.toUpperCase());
		help.setString(2, table.toUpperCase());
		return help.executeQuery();
	}

	private static Map<String, String> using(String items) {
		Map<String, String> using = new HashMap<String, String>();
		Matcher item = USING_ITEM.matcher(items);
		while (item.find())
			using.put(item.group(1), item.group(2) != null ? item.group(2).replace("''", "'") : item.group(3));
		return using;
	}

	// The delimiter or the null string: a character code, else the string, else Teradata's default
	private static String text(Map<String, String> using, String code, String string, String otherwise) {
		if (using.containsKey(code))
			return String.valueOf((char) Integer.parseInt(using.get(code)));
		return using.getOrDefault(string, otherwise);
	}

	private static void exportRows(Connection h2, String select, Map<String, String> using) throws SQLException, IOException {
		String delimiter = text(using, "delimiterCharCode", "delimiter", "|");
		String nullText = text(using, "nullCharCode", "null", "?");
		File file = new File(using.get("dataPath") + "_0").getAbsoluteFile();
		file.getParentFile().mkdirs();
		try (ResultSet rows = h2.createStatement().executeQuery(select); PrintWriter out = new PrintWriter(file, "UTF-8")) {
			int columns = rows.getMetaData().getColumnCount();
			while (rows.next()) {
				StringJoiner line = new StringJoiner(delimiter);
				for (int i = 1; i <= columns; i++)
					line.add(rows.getString(i) == null ? nullText : rows.getString(i));
				out.print(line + "\n");
			}
		}
	}

	private static void importRows(Connection h2, String table, Map<String, String> using) throws SQLException, IOException {
		String delimiter = text(using, "delimiterCharCode", "delimiter", "|");
		String nullText = text(using, "nullCharCode", "null", "?");
		File dataPath = new File(using.get("dataPath")).getAbsoluteFile();
		File[] files = dataPath.getParentFile().listFiles((folder, name) -> name.startsWith(dataPath.getName()));
		if (files == null)
			files = new File[0];
		if (files.length == 0 && !"false".equals(using.get("failOnNoImportFiles")))
			throw new SQLException("No import files found at dataPath " + using.get("dataPath"));
		Arrays.sort(files);
		int columns = h2.prepareStatement("SELECT * FROM " + table).getMetaData().getColumnCount();
		PreparedStatement insert = h2.prepareStatement("INSERT INTO " + table + " VALUES (?" + ", ?".repeat(columns - 1) + ")");
		for (File file : files)
			for (String line : Files.readAllLines(file.toPath())) {
				String[] fields = line.split(Pattern.quote(delimiter), -1);
				if (fields.length < columns || fields.length > columns && !"true".equals(using.get("ignoreTrailingColumns")))
					throw new SQLException(file + " has " + fields.length + " fields for " + columns + " columns: " + line);
				for (int i = 0; i < columns; i++)
					insert.setString(i + 1, fields[i].equals(nullText) ? null : fields[i]);
				insert.addBatch();
			}
		insert.executeBatch();
	}

	public boolean acceptsURL(String url) {
		return url.startsWith(URL_PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		// This version is fixed, whatever driver release would otherwise be in use.
		return 17;
	}

	public int getMinorVersion() {
		return 20;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
