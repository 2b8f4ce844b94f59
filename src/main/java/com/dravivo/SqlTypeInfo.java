package com.dravivo;

/**
 * Vendor error code paired with its SQLSTATE: the connection error a dialect reports for a given
 * case (for example a missing database).
 */
public class SqlTypeInfo {
	public int errorCode;
	public String sqlState;

	public SqlTypeInfo(int errorCode, String sqlState) {
		this.errorCode = errorCode;
		this.sqlState = sqlState;
	}
}
