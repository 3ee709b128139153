/*
 * Maps JDBC result-set column metadata to type strings: getSourceType renders the column's type
 * with its size, precision or scale, and getHadoopType picks a target type name for it. Both
 * compare the type name exactly, so names in any other spelling or case fall through to the
 * default branch.
 */
package com.ebay.singularity.bridge;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ResultSetMetaDataConversion {

	/**
	 * The column index is 1-based as in JDBC; VARCHAR with display size 30 gives VARCHAR(30), and
	 * unlisted types return the bare type name.
	 */
	public static String getSourceType(ResultSetMetaData rsmd, int i)
			throws SQLException {
		if (rsmd.getColumnTypeName(i).compareTo("CHAR") == 0) {
			return "CHAR("
					+ rsmd.getColumnDisplaySize(i)
					+ ")";
		} else if (rsmd.getColumnTypeName(i).compareTo("VARCHAR") == 0) {
			return "VARCHAR("
					+ rsmd.getColumnDisplaySize(i)
					+ ")";
		} else if (rsmd.getColumnTypeName(i).compareTo("DECIMAL") == 0) {
			return "DECIMAL("
					+ rsmd.getPrecision(i)
					+ ","
					+ rsmd.getScale(i)
					+ ")";
		} else if (rsmd.getColumnTypeName(i).compareTo("TIMESTAMP") == 0) {
			// TIMESTAMP and TIME take their fractional-second digits from the scale, so scale 6
			// gives TIMESTAMP(6).
			return "TIMESTAMP("
					+ rsmd.getScale(i)
					+ ")";
		} else if (rsmd.getColumnTypeName(i).compareTo("TIME") == 0) {
			return "TIME("
					+ rsmd.getScale(i)
					+ ")";
		} else {
			return rsmd.getColumnTypeName(i);
		}
	}

	public static String getHadoopType(ResultSetMetaData rsmd, int i)
			throws SQLException {
		if (rsmd.getColumnTypeName(i).compareTo("CHAR") == 0
				|| rsmd.getColumnTypeName(i).compareTo("VARCHAR") == 0) {
			return "string";
		} else if (rsmd.getColumnTypeName(i).compareTo("BIGINT") == 0) {
			return "long";
		} else if (rsmd.getColumnTypeName(i).compareTo("DECIMAL") == 0
				&& rsmd.getScale(i) == 0 && rsmd.getPrecision(i) <= 18) {
			return "long";
		} else if (rsmd.getColumnTypeName(i).compareTo("DECIMAL") == 0) {
			return "decimal";
		} else if (rsmd.getColumnTypeName(i).compareTo("FLOAT") == 0) {
			return "double";
		} else if (rsmd.getColumnTypeName(i).compareTo("INTEGER") == 0) {
			return "int";
		} else if (rsmd.getColumnTypeName(i).compareTo("SMALLINT") == 0) {
			return "short";
		} else if (rsmd.getColumnTypeName(i).compareTo("BYTEINT") == 0) {
			return "byte";
		} else if (rsmd.getColumnTypeName(i).compareTo("TIMESTAMP") == 0) {
			return "timestamp";
		} else if (rsmd.getColumnTypeName(i).compareTo("DATE") == 0) {
			return "date";
		} else if (rsmd.getColumnTypeName(i).compareTo("TIME") == 0) {
			return "time";
		} else {
			return "string";
		}
	}
}
