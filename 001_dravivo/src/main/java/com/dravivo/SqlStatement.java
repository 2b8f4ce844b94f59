package com.dravivo;

import java.util.ArrayList;
import java.util.List;

/**
 * One SQL statement of a DDL or migration script with the values of its "?" placeholders.
 */
public class SqlStatement {
	private final String sql;
	private final List<Object> parameters;
	private boolean flushAfter;

	public SqlStatement(String sql) {
		this.sql = sql;
		this.parameters = new ArrayList<Object>();
	}

	public SqlStatement(ParameterizedSql sql) {
		this.sql = sql.toString();
		this.parameters = new ArrayList<Object>(sql.getParameters());
	}

	public String getSql() {
		return sql;
	}

	public List<Object> getParameters() {
		return parameters;
	}

	/**
	 * Whether the statements so far are to be committed after this one, so that later steps of a
	 * script read what they wrote.
	 */
	public boolean isFlushAfter() {
		return flushAfter;
	}

	public void setFlushAfter(boolean flushAfter) {
		this.flushAfter = flushAfter;
	}

	@Override
	public String toString() {
		return sql;
	}
}
