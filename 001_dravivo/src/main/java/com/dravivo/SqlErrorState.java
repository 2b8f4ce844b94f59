package com.dravivo;

/**
 * A database error as the JDBC driver reports it: the vendor error code and the SQLSTATE. A null
 * state matches on the code alone.
 */
public class SqlErrorState {
	public final int errorCode;
	public final String sqlState;

	public SqlErrorState(int errorCode, String sqlState) {
		this.errorCode = errorCode;
		this.sqlState = sqlState;
	}

	public boolean matches(int code, String state) {
		return errorCode == code && (sqlState == null || sqlState.equals(state));
	}

	@Override
	public String toString() {
		return "SQLState " + sqlState + ", error code " + errorCode;
	}
}
