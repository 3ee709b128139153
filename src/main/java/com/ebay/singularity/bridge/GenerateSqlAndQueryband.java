/*
 * Turns one request's parameters into a session query band statement and a parallel import or
 * export SQL statement, and stores both on the response without running them. doProcess reads the
 * parameters and checks that a table or query and a data path are present. It then calls
 * setupConfig, which fills the configserver and configname fields that every builder reads, so it
 * has to run before either handler. Next it dispatches on the type parameter to handleExport or
 * handleImport. On import, buildOutputCols also runs HELP TABLE on the connection to derive the
 * column list, and every failure is reported through the response as error 500.
 */
package com.ebay.singularity.bridge;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

public class GenerateSqlAndQueryband {
	/**
	 * Port appended to every config server host chosen in setupConfig, giving host:1025.
	 */
	private static final String configserver_port = "1025";
	private String ru = null;
	/**
	 * Set by setupConfig and left unchanged until the next request; the builders only read
	 * configserver and configname.
	 */
	private String tdSystem;
	private String configname;
	private String configserver;
	
	public void setRU(String ru) {
		this.ru = ru;
	}

	/**
	 * Builds the import answer: a query band carrying the child thread count, and an INSERT into
	 * the target table fed by a parallel_import call. The whole statement is only built and stored
	 * here, never executed.
	 */
	private void handleImport(ResponseParcel resp, Connection con, String sockTimeout, String dbUser,
			String teradata_system, String databaseTable, String hadoopTargetType, String hadoopSystem, String dataPath, 
			String childThreadCount, String delimiterCharacter, String delimiterCharacterCode,
			String nullCharacter, String nullCharacterCode, String fileErrorLimit, 
			String failOnNoImportFiles, String avroSchemaPath, String ignoreTrailingColumns)
					throws Exception {

		StringBuilder queryBand = new StringBuilder();
		// parseInt makes a missing or non-numeric count throw, and doProcess reports it as error
		// 500; "8" gives set query_band = 'childThreadCount=8;' for session;
		queryBand.append("set query_band = 'childThreadCount=" + Integer.parseInt(childThreadCount) + ";");
		queryBand.append("' for session;");

		// The builder's text starts with a newline, so the SELECT begins on its own line after
		// INSERT INTO table.
		String sql = "INSERT INTO " + databaseTable + " ";
		sql += buildImportSqlFor1410(con, databaseTable, hadoopTargetType, dataPath, sockTimeout, 
				delimiterCharacterCode, delimiterCharacter, nullCharacterCode, nullCharacter, fileErrorLimit, 
				failOnNoImportFiles, avroSchemaPath, ignoreTrailingColumns);

		buildAnswer(resp, queryBand.toString(), sql);
	}

	/**
	 * Assembles the parallel_import table call in a fixed order. First come the config server,
	 * config name, data path, EOF response flag and socket timeout, then the sink chosen by target
	 * type and the optional delimiter, null and import options. It ends with output_cols, which is
	 * read from the live connection, so this method performs a query.
	 */
	private String buildImportSqlFor1410(Connection con, String databaseTable, String hadoopTargetType, String dataPath,
			String soctimeout, String delimiterCharacterCode, String delimiterCharacter, 
			String nullCharacterCode, String nullCharacter, String fileErrorLimit, 
			String failOnNoImportFiles, String avroSchemaPath, String ignoreTrailingColumns) 
					throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("\n");
		sql.append("SELECT bridgeimport.* from parallel_import( \n");
		sql.append(" USING configserver('" + configserver + "')\n");
		sql.append("       configname('" + escape(configname) + "')\n");
		sql.append("       dataPath('" + escape(dataPath) + "')\n");
		sql.append("       recv_eofresponse(1)\n");
		sql.append("       sock_timeout(" + Integer.parseInt(soctimeout) + ")\n");
		// A target type not named here or in the two branches below adds no sinkClass clause at
		// all. Avro import reads AvroRow and produces IndicatorRow, which is the reverse of
		// export.
		if (hadoopTargetType.compareTo("hdfs_text_file") == 0 || hadoopTargetType.compareTo("hdfs_gzip_text_file") == 0
				|| hadoopTargetType.compareTo("hdfs_sequence_file") == 0
				|| hadoopTargetType.compareTo("hdfs_avro_text_file") == 0) {
			if (hadoopTargetType.compareTo("hdfs_text_file") == 0) {
				sql.append("       sinkClass('HDFSTextFileSink')\n");
			} else if (hadoopTargetType.compareTo("hdfs_gzip_text_file") == 0) {
				sql.append("       sinkClass('HDFSGzipTextFileSink')\n");
			} else if (hadoopTargetType.compareTo("hdfs_sequence_file") == 0) {
				sql.append("       sinkClass('HDFSSequenceFileSink')\n");
			} else if (hadoopTargetType.compareTo("hdfs_avro_text_file") == 0) {
				sql.append("       sinkClass('HDFSAvroTextFileSink')\n");
				sql.append("       producerRowClass('AvroRow')\n");
				sql.append("       consumerRowClass('IndicatorRow')\n");
			}
		}

		else if (hadoopTargetType.compareTo("local_file") == 0) {
			sql.append("       sinkClass('LocalFileSink')\n");
		} else if (hadoopTargetType.compareTo("/dev/null") == 0) {
			sql.append("       sinkClass('NullSink')\n");
		}
		// A numeric code wins over a literal character, and empty strings count as absent; "9"
		// gives delimiterCharCode(9), and "|" with no code gives delimiter('|').
		if (delimiterCharacterCode != null && delimiterCharacterCode.length() != 0) {
			sql.append("       delimiterCharCode(" + Integer.parseInt(delimiterCharacterCode) + ")\n");
		} else if (delimiterCharacter != null && delimiterCharacter.length() != 0) {
			sql.append("       delimiter('" + escape(delimiterCharacter) + "')\n");
		}
		if (nullCharacterCode != null && nullCharacterCode.length() != 0) {
			sql.append("       nullCharCode(" + Integer.parseInt(nullCharacterCode) + ")\n");
		} else if (nullCharacter != null && nullCharacter.length() != 0) {
			sql.append("       null('" + escape(nullCharacter) + "')\n");
		}
		// Each of these four clauses is added whenever its parameter is present, even when it is
		// empty; fileErrorLimit goes in unquoted as given, the other three as escaped literals.
		if (fileErrorLimit != null) {
			sql.append("       fileErrorLimit(" + fileErrorLimit + ")\n");
		}
		if (failOnNoImportFiles != null) {
			sql.append("       failOnNoImportFiles('" + escape(failOnNoImportFiles) + "')\n");
		}
		if (avroSchemaPath != null) {
			sql.append("       avroSchemaPath('" + escape(avroSchemaPath) + "')\n");
		}
		if (ignoreTrailingColumns != null) {
			sql.append("       ignoreTrailingColumns('" + escape(ignoreTrailingColumns) + "')\n");
		}
		sql.append("          output_cols('").append(buildOutputCols(con, databaseTable)).append("')\n");
		sql.append(") bridgeimport ;");

		return sql.toString();
	}

	// Builds the output_cols column definitions from the table's HELP TABLE description
	private String buildOutputCols(Connection con, String databaseTable) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;

		try {
			// The name must be 3 to 61 characters long and contain no semicolon before it is
			// placed into the HELP TABLE statement; "db.t" with 4 characters passes.
			if (databaseTable.contains(";") || databaseTable.length() < 3 || databaseTable.length() > 61)
				throw new Exception("Invalid databaseTable: " + databaseTable);

			stmt = con.createStatement();
			rs = stmt.executeQuery("help table " + databaseTable + ";");

			List<String> outputCols = new LinkedList<String>();

			// Each row describes one column, read by position: 1 name, 2 type code, 7 length, 8
			// total digits, 9 fractional digits, 15 character set id.
			while (rs.next()) {
				String name = rs.getString(1).toUpperCase().trim();
				String type = rs.getString(2).toUpperCase().trim();
				int length = rs.getInt(7);
				int totalDigits = rs.getInt(8);
				int fractionalDigits = rs.getInt(9);
				int ccsid = rs.getInt(15);

				String outputCol = name + " ";
				// Type codes map to column definitions; for example "D" with 18 total and 2
				// fractional digits gives decimal(18,2).
				if (type.compareTo("I8") == 0) {
					outputCol += "bigint ";
				} else if (type.compareTo("BF") == 0) {
					outputCol += "byte(" + length + ") ";
				} else if (type.compareTo("BV") == 0) {
					outputCol += "varbyte(" + length + ") ";
				} else if (type.compareTo("I1") == 0) {
					outputCol += "byteint ";
				} else if (type.compareTo("CF") == 0) {
					// Character set id 1 selects latin, and any other value selects unicode; "CV"
					// with length 20 and id 1 gives varchar(20) character set latin.
					outputCol += "char(" + length + ") ";
					outputCol += (ccsid == 1 ? "character set latin " : "character set unicode ");
				} else if (type.compareTo("CV") == 0) {
					outputCol += "varchar(" + length + ") ";
					outputCol += (ccsid == 1 ? "character set latin " : "character set unicode ");
				} else if (type.compareTo("D") == 0) {
					outputCol += "decimal(" + totalDigits + "," + fractionalDigits + ") ";
				} else if (type.compareTo("DA") == 0) {
					outputCol += "date ";
				} else if (type.compareTo("F") == 0) {
					outputCol += "float ";
				} else if (type.compareTo("I") == 0) {
					outputCol += "int ";
				} else if (type.compareTo("I2") == 0) {
					outputCol += "smallint ";
				} else if (type.compareTo("AT") == 0) {
					outputCol += "time(" + fractionalDigits + ") ";
				} else if (type.compareTo("TS") == 0) {
					outputCol += "timestamp(" + fractionalDigits + ") ";
				} else if (type.compareTo("TZ") == 0) {
					outputCol += "time(" + fractionalDigits + ") with time zone ";
				} else if (type.compareTo("SZ") == 0) {
					outputCol += "timestamp(" + fractionalDigits + ") with time zone ";
				} else {
					throw new Exception("Un-supported type " + type + " for column " + name);
				}

				// Trimming removes the trailing space that each branch leaves after the type.
				outputCols.add(outputCol.trim());
			}

			// Gives, for example, "ID int, NAME varchar(20) character set latin"; when HELP TABLE
			// returns no rows the result is an empty string.
			return join(", ", outputCols.toArray(new String[0]));
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				stmt.close();
			} catch (Exception e) {
			}
		}
	}

	// A value as the text of an SQL string literal, each quote doubled
	private static String escape(String value) {
		// String.valueOf turns null into the text "null" instead of throwing; O'Brien becomes
		// O''Brien.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Puts the delimiter only between elements, so {"a","b"} with ", " gives "a, b", and an empty
	 * array gives "".
	 */
	private static String join(String delim, String[] elems) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < elems.length; i++) {
			out.append(elems[i]);
			if (i < (elems.length - 1)) {
				out.append(delim);
			}
		}

		return out.toString();
	}

	/**
	 * Builds the export answer with the same query band format as import. A non-empty selectSQL is
	 * exported as given, and otherwise the whole table is exported through SELECT * FROM
	 * databaseTable.
	 */
	private void handleExport(ResponseParcel resp, Connection con, String sockTimeout, String userName,
			String teradata_system, String databaseTable, String selectSQL, String hadoopTargetType, String hadoopSystem, 
			String dataPath, String childThreadCount, String delimiterCharacter, String delimiterCharacterCode,
			String nullCharacter, String nullCharacterCode,  
			String sequenceFileCompression, String compressionCodec, String avroSchemaName,
			String avroSchemaNamespace, String avroSchemaPath, String deleteEmptyExportFiles) throws Exception {

		StringBuilder queryBand = new StringBuilder();
		queryBand.append("set query_band = 'childThreadCount=" + Integer.parseInt(childThreadCount) + ";");
		queryBand.append("' for session;");

		String sql;
		if (selectSQL != null && selectSQL.length() > 0) {
			sql = buildSQLExportSqlFor1410(con, selectSQL, sockTimeout, userName, teradata_system, databaseTable,
					hadoopTargetType, hadoopSystem, dataPath, childThreadCount, delimiterCharacter,
					delimiterCharacterCode, nullCharacter, nullCharacterCode,
					sequenceFileCompression, compressionCodec, avroSchemaName, avroSchemaNamespace, 
					avroSchemaPath, deleteEmptyExportFiles);
		} else {
			sql = buildSQLExportSqlFor1410(con, "SELECT * FROM " + databaseTable, sockTimeout, userName, teradata_system,
					databaseTable, hadoopTargetType, hadoopSystem, dataPath, childThreadCount, delimiterCharacter, 
			        delimiterCharacterCode, nullCharacter, nullCharacterCode, sequenceFileCompression, 
			        compressionCodec, avroSchemaName, avroSchemaNamespace, avroSchemaPath, deleteEmptyExportFiles);
		}

		buildAnswer(resp, queryBand.toString(), sql);
	}

	/**
	 * Wraps the source query in parentheses as the ON input of parallel_export, under a LOCK ROW
	 * FOR ACCESS modifier. The USING clauses follow the same order as import, and unlike import no
	 * query runs against the connection here.
	 */
	private String buildSQLExportSqlFor1410(Connection con, String selectSQL, String soctimeout, String dbuser, String teradata_system,
			String databaseTable, String hadoopTargetType, String hadoopSystem, String dataPath,
			String childThreadCount, String delimiterCharacter, String delimiterCharacterCode,
			String nullCharacter, String nullCharacterCode, String sequenceFileCompression, 
			String compressionCodec, String avroSchemaName, String avroSchemaNamespace, 
			String avroSchemaPath, String deleteEmptyExportFiles) {
		StringBuilder sql = new StringBuilder();
		sql.append("LOCK ROW FOR ACCESS\n");
		sql.append("SELECT bridgeexport.* FROM parallel_export ( ON \n");
		sql.append("( " + selectSQL + " )\n");
		sql.append("   USING \n");
		sql.append("         configserver('" + configserver + "')\n");
		sql.append("         configname('" + escape(configname) + "')\n");
		sql.append("         dataPath('" + escape(dataPath) + "')\n");
		sql.append("         recv_eofresponse(1)\n");
		sql.append("         sock_timeout(" + Integer.parseInt(soctimeout) + ")\n");
		if (hadoopTargetType.compareTo("hdfs_text_file") == 0 || hadoopTargetType.compareTo("hdfs_gzip_text_file") == 0
				|| hadoopTargetType.compareTo("hdfs_sequence_file") == 0 
				|| hadoopTargetType.compareTo("hdfs_avro_text_file") == 0) {
			if (hadoopTargetType.compareTo("hdfs_text_file") == 0)
				sql.append("         sinkClass('HDFSTextFileSink')\n");
			else if (hadoopTargetType.compareTo("hdfs_gzip_text_file") == 0) {
				sql.append("         sinkClass('HDFSGzipTextFileSink')\n");
			} else if (hadoopTargetType.compareTo("hdfs_sequence_file") == 0) {
				sql.append("         sinkClass('HDFSSequenceFileSink')\n");
				// Compression clauses apply only to sequence files, and only when a compression
				// other than "NONE" and a codec are both given; the two are always added together.
				if (sequenceFileCompression != null 
					&& sequenceFileCompression.compareTo("NONE") != 0 
					&& compressionCodec != null) {
					sql.append("         sequenceFileCompression('" + escape(sequenceFileCompression) + "')\n");
					sql.append("         compressionCodec('" + escape(compressionCodec) + "')\n");
				}
			} else if (hadoopTargetType.compareTo("hdfs_avro_text_file") == 0) {
				sql.append("         sinkClass('HDFSAvroTextFileSink')\n");
				sql.append("         producerRowClass('IndicatorRow')\n");
				sql.append("         consumerRowClass('AvroRow')\n");
				// An explicit schema path takes precedence, and schema name and namespace are
				// added only when no path is given; each is added independently.
				if (avroSchemaPath != null) {
					sql.append("         avroSchemaPath('" + escape(avroSchemaPath) + "')\n");
				}
				else {
					if (avroSchemaName != null) {
						sql.append("         avroSchemaName('" + escape(avroSchemaName) + "')\n");
					}
					if (avroSchemaNamespace != null) {
						sql.append("         avroSchemaNamespace('" + escape(avroSchemaNamespace) + "')\n");
					}
				}
			}
		}

		else if (hadoopTargetType.compareTo("local_file") == 0) {
			sql.append("         sinkClass('LocalFileSink')\n");
		} else if (hadoopTargetType.compareTo("/dev/null") == 0) {
			sql.append("         sinkClass('NullSink')\n");
		}
		
		// Only the exact lowercase string "true" turns this on, so "TRUE" or "yes" leave the
		// clause out.
		if (deleteEmptyExportFiles != null 
				&& deleteEmptyExportFiles.compareTo("true") == 0) {
			sql.append("         deleteEmptyExportFiles(TRUE)\n");
		}

		// Same precedence as on import: a non-empty code wins over a non-empty character.
		if (delimiterCharacterCode != null && delimiterCharacterCode.length() != 0) {
			sql.append("         delimiterCharCode(" + Integer.parseInt(delimiterCharacterCode) + ")\n");
		} else if (delimiterCharacter != null && delimiterCharacter.length() != 0) {
			sql.append("         delimiter('" + escape(delimiterCharacter) + "')\n");
		}

		if (nullCharacterCode != null && nullCharacterCode.length() != 0) {
			sql.append("         nullCharCode(" + Integer.parseInt(nullCharacterCode) + ")\n");
		} else if (nullCharacter != null && nullCharacter.length() != 0) {
			sql.append("         null('" + escape(nullCharacter) + "')\n");
		}

		sql.append(") bridgeexport ;\n");

		return sql.toString();
	}

	/**
	 * Picks the relay host and a config name prefix from the system name by exact match, and any
	 * unlisted name falls to the default branch. The Hadoop system name is then appended, so
	 * "davinci" with hadoop system "x" gives relay-two.example:1025 and dav_dm_x. The connection
	 * argument is not used here.
	 */
	private void setupConfig(String xTeradata_system, String hadoopSystem, Connection con) throws SQLException {
		tdSystem = xTeradata_system;
				
		if (tdSystem.compareTo("oscar") == 0 || tdSystem.compareTo("bach") == 0 || tdSystem.compareTo("vultan") == 0
			|| tdSystem.compareTo("mongo3") == 0) {
			configserver = "relay-one.example" + ":" + configserver_port;
			configname = "lvs4fe_dm_";
		} else if (tdSystem.compareTo("oscar2") == 0 || tdSystem.compareTo("sandcat3") == 0
			|| tdSystem.compareTo("sandcat2") == 0 || tdSystem.compareTo("gatoloco") == 0) {
			configserver = "relay-one.example" + ":" + configserver_port;
			configname = "lvs4be_dm_";
		} else if(tdSystem.compareTo("davinci") == 0) {
			configserver = "relay-two.example" + ":" + configserver_port;
			configname = "dav_dm_";
		} else if(tdSystem.compareTo("mozart") == 0) {
			configserver = "relay-three.example" + ":" + configserver_port;
			configname = "mzt_dm_";
		} else if(tdSystem.compareTo("hopper") == 0) {
			configserver = "relay-four.example" + ":" + configserver_port;
			configname = "hop_dm_";
		} else {
			configserver = "relay-one.example" + ":" + configserver_port;
			configname = "lvs_dm_";
		} 	
		// Appended after every branch, so the config name is always prefix plus Hadoop system.
		configname += hadoopSystem;
	}

	/**
	 * Entry point for one request: gathers the parameters, validates them, configures the relay
	 * and dispatches. Failures only set error code 500 on the response and print a message; on
	 * success the query band and SQL are stored and the error code stays 0.
	 */
	public void doProcess(RequestParcel reqParcel, Connection connection, ResponseParcel response) {

		String teradata_system = reqParcel.getParameter("teradata_system");
		String sockTimeout = reqParcel.getParameter("sock_timeout");
		String databaseTable = reqParcel.getParameter("tableName");
		String selectSQL = reqParcel.getParameter("selectSQL");
		String sequenceFileCompression = reqParcel.getParameter("sequence_file_compression");
		String compressionCodec = reqParcel.getParameter("compression_codec");
		String hadoopTargetType = reqParcel.getParameter("export_destination");
		String hadoopSystem = reqParcel.getParameter("hadoop_system");
		String dataPath = reqParcel.getParameter("dataPath");
		String childThreadCount = reqParcel.getParameter("childThreadCount");
		String delimiterCharacter = reqParcel.getParameter("delimiterCharacter");
		String delimiterCharacterCode = reqParcel.getParameter("delimiterCharacterCode");
		String nullCharacter = reqParcel.getParameter("nullCharacter");
		String nullCharacterCode = reqParcel.getParameter("nullCharacterCode");
		String type = reqParcel.getParameter("type");
		String avroSchemaName  = reqParcel.getParameter("avroSchemaName");
		String avroSchemaNamespace  = reqParcel.getParameter("avroSchemaNamespace");
		String avroSchemaPath  = reqParcel.getParameter("avroSchemaPath");
		String fileErrorLimit = reqParcel.getParameter("fileErrorLimit");
		String failOnNoImportFiles = reqParcel.getParameter("failOnNoImportFiles");
		String ignoreTrailingColumns = reqParcel.getParameter("ignoreTrailingColumns");
		String deleteEmptyExportFiles = reqParcel.getParameter("deleteEmptyExportFiles");

		String user = reqParcel.getParameter("user");

		// Rejects the request only when both are missing, since either a table or a query is
		// enough to build an export.
		if ((databaseTable == null || databaseTable.length() == 0)
				&& (selectSQL == null || selectSQL.length() == 0)) {
			response.sendError(500, "tableName / sql not specified");
			return;
		}

		// "/dev/null" is the only target allowed to have no data path.
		if (hadoopTargetType.compareTo("/dev/null") != 0 && (dataPath == null || dataPath.length() == 0)) {
			response.sendError(500, "data path not specified");
			return;
		}

		// When setupConfig throws, the error is recorded, and the code still goes on to the
		// dispatch below.
		try {
			setupConfig(teradata_system, hadoopSystem, connection);
		} catch (SQLException e) {
			response.sendError(500, "Unable to setup td version and config");
		}

		try {
			// The match ignores case, so "export" and "Export" both select export.
			if (type.compareToIgnoreCase("EXPORT") == 0) {
				handleExport(response, connection, sockTimeout, user, teradata_system, databaseTable,
							selectSQL, hadoopTargetType, hadoopSystem, dataPath, childThreadCount, delimiterCharacter, 
							delimiterCharacterCode, nullCharacter, nullCharacterCode, sequenceFileCompression, 
							compressionCodec, avroSchemaName, avroSchemaNamespace, avroSchemaPath, deleteEmptyExportFiles);
			}
			else if (type.compareToIgnoreCase("IMPORT") == 0) {
				handleImport(response, connection, sockTimeout, user, teradata_system, databaseTable,
							hadoopTargetType, hadoopSystem, dataPath, childThreadCount, 
						    delimiterCharacter, delimiterCharacterCode, nullCharacter, 
						    nullCharacterCode, fileErrorLimit, failOnNoImportFiles, avroSchemaPath, 
						    ignoreTrailingColumns);
			}
			else {
				response.sendError(500, 
						"Unable to determine if requesting IMPORT or EXPORT");
			}
		} catch (Exception e) {
			e.printStackTrace();
			response.sendError(500, "Unable to process request: " 
					+ e.getMessage());
		}
	}

	/**
	 * Stores both strings on the response, and the caller is left to run them.
	 */
	private void buildAnswer(ResponseParcel response, String queryband, String sql) throws Exception {
		response.setQueryBand(queryband);
		response.setSQL(sql);
	}

}
