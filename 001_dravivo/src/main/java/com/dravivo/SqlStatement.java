package com.dravivo;

import java.util.ArrayList;
import java.util.List;

/**
 * One SQL statement of a DDL or migration script with the values of its "?" placeholders.
 */
public class SqlStatement {
	private final String sql;
	private final List<Object> parameters;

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

	@Override
	public String toString() {
		return sql;
	}
}
