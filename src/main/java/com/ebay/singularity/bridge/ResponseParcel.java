/*
 * Collects the result of one request: the query band and SQL strings set by the generator. It also
 * keeps an error code that stays 0 until sendError records a code and prints its message to
 * standard error.
 */
package com.ebay.singularity.bridge;

import java.io.PrintWriter;

public class ResponseParcel {
	private String queryband;
	private String sql;
	private int errCode = 0;
	public int getErrorCode() {
		return errCode;
	}
	public void sendError(int errcode, String msg) {
		errCode = errcode;
		System.err.println(msg);
	}
	public PrintWriter getWriter() {
		// Returns a new auto-flushing writer over standard output on every call.
		return new PrintWriter(System.out, true);
	}
	public void setQueryBand(String queryBand) {
		this.queryband = queryBand;
	}
	public void setSQL(String sql) {
		this.sql = sql;
	}
	public String getQueryBand() {
		return queryband;
	}
	public String getSQL() {
		return sql;
	}
}
