/*
 * Carries one SQL statement with positional parameters and the flags ConnectionBusExecutor reads:
 * runSeparately, usesNewConnection, exclusive, timeout and commitAfter. All of them default to
 * false or 0, so a plain command joins the shared transaction. It is also a CommandNode with its
 * own child list.
 */
package com.dravivo;

import com.google.common.collect.Lists;

import java.util.List;

public class SqlCommand implements CommandNode {
	private String sql;
	private String description;
	/**
	 * Bound 1-based in list order by the executor; an empty list makes the executor use a plain
	 * Statement.
	 */
	private List<Object> parameters = Lists.newArrayList();
	private List<CommandNode> children = Lists.newArrayList();

	/**
	 * -- do not use connection by the schema-handler
	 */
	private boolean usesNewConnection;
	/**
	 * -- run the command as a separate task, outside the main transaction
	 */
	private boolean runSeparately;
	/**
	 * -- require the command to be on a connection which is the only connection to the database.
	 */
	private boolean exclusive;
	/**
	 * -- milliseconds
	 */
	private int timeout;
	private boolean commitAfter;

	public SqlCommand(String sql) {
		this.sql = sql;
	}

	public SqlCommand(String sql, String description) {
		this(sql);
		this.description = description;
	}

	/**
	 * Takes the rendered SQL and the builder's parameter values in the same order, keeping
	 * placeholders and values aligned.
	 */
	public SqlCommand(SqlBuilder builder) {
		this(builder.toString());
		for (ObjectValue next : builder.getParameters()) {
			parameters.add(next.getValue());
		}
	}

	public String getSql() {
		return this.sql;
	}

	public List<Object> getParameters() {
		return this.parameters;
	}

	/**
	 * Replaces the live list; the executor treats null the same as no parameters.
	 */
	public void setParameters(List<Object> parameters) {
		this.parameters = parameters;
	}

	public void addParameter(Object param) {
		this.parameters.add(param);
	}

	public boolean isExclusive() {
		return exclusive;
	}

	public boolean isUsesNewConnection() {
		return usesNewConnection;
	}

	public boolean isRunSeparately() {
		return runSeparately;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setExclusive(boolean exclusive) {
		this.exclusive = exclusive;
	}

	public void setUsesNewConnection(boolean usesNewConnection) {
		this.usesNewConnection = usesNewConnection;
	}

	/**
	 * Despite the parameter name, this sets runSeparately.
	 */
	public void setRunSeparately(boolean newTransaction) {
		this.runSeparately = newTransaction;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean isCommitAfter() {
		return commitAfter;
	}

	public void setCommitAfter(boolean commitAfter) {
		this.commitAfter = commitAfter;
	}

	/**
	 * The executor appends this to error messages when it is non-null.
	 */
	public Object getDetails() {
		return null;
	}

	public List<CommandNode> getChildren() {
		return children;
	}

	@Override
	public void addChild(CommandNode node) {
		children.add(node);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		// Returns only the SQL, which the executor uses in logs, error text and CurrentSQLCommand;
		// parameters are not included.
		return this.sql;
	}
}
