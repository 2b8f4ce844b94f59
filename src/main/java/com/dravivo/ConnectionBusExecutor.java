/*
 * Runs a list of SqlCommands against the database through a ConnectionManager. execute hands the
 * list to executeCommands, which runs ordinary commands in one transaction on a lazily opened
 * connection, commits at the end and rolls back on SQLException. Commands flagged runSeparately go
 * through a Callable, optionally on a new thread with a timeout, and their failures are only
 * logged. Commands flagged usesNewConnection run on an alternate connection of their own.
 * currentCommand is updated per command so progress can be read, and on failure execute turns the
 * SQLException chain plus the failing SQL into a ConnectionBusException.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.CurrentSQLCommand;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.SystemUtils;

/**
 * Executes {@link SqlCommand}s on the database.
 */
public class ConnectionBusExecutor {
	private final ILogNode log = MxRuntimeImpl.getInstance().getLogger("ConnectionBus_Validation");
	/**
	 * Position and SQL text of the command now running, for getCurrentCommand; reset to null in
	 * execute's finally block.
	 */
	private CurrentSQLCommand currentCommand;
	private final ConnectionManager connections;

	public ConnectionBusExecutor(ConnectionManager connections) {
		this.connections = connections;
	}


	public void execute(List<SqlCommand> commands) throws ConnectionBusException {
		// A null or empty list is a no-op, and currentCommand is left as it was because the try
		// block is never entered.
		if (commands == null || commands.size() <= 0)
			return;
		// Filled by executeCommands with the SQL and details of the command that failed, then used
		// in the error message.
		StringBuilder builder = new StringBuilder();
		try {
			executeCommands(commands, builder);
		} catch (SQLException e) {
			// cleanup is not needed here (connection is closed already, transaction is in correct state)
			StringBuilder mBuilder = new StringBuilder();
			boolean main = true;
			// SQLException is iterable over itself and its chained causes; the first element is e
			// itself, so main marks the headline and later elements become "Caused by" lines.
			for (Throwable current : e) {
				StringBuilder sb = new StringBuilder();

				if (current instanceof SQLException) {
					SQLException sqle = (SQLException) current;
					sb.append("(SQL State: ");
					sb.append(sqle.getSQLState());
					sb.append(", Error Code: ");
					sb.append(sqle.getErrorCode());
					sb.append(')');
				}
				// Example: an SQLException with SQL state 42000 and error code 1 gives "Error (SQL
				// State: 42000, Error Code: 1) on executing:", then two line breaks and the
				// failing SQL.
				if (main) {
					main = false;
					mBuilder.append("Error ");
					mBuilder.append(sb);
					mBuilder.append(" on executing:");
					mBuilder.append(SystemUtils.LINE_SEPARATOR);
					mBuilder.append(SystemUtils.LINE_SEPARATOR);
					mBuilder.append(builder);
				} else if (sb.length() > 0) {
					mBuilder.append(SystemUtils.LINE_SEPARATOR);
					mBuilder.append("Caused by: ");
					mBuilder.append(sb);
				}
			}
			mBuilder.append(SystemUtils.LINE_SEPARATOR);
			mBuilder.append(SystemUtils.LINE_SEPARATOR);
			mBuilder.append("All changes are rolled back.");
			throw new ConnectionBusException(mBuilder.toString(), e);
		} finally {
			// Runs on both success and failure, so getCurrentCommand returns null once execute
			// returns or throws.
			currentCommand = null;
		}
	}

	/**
	 * Executes the commands in one transaction. Commands that run separately or use a new connection are executed on their own
	 * connections. On error the transaction is rolled back.
	 */
	private void executeCommands(List<SqlCommand> commands, StringBuilder builder) throws SQLException {
		// Passed to separately run commands so an exclusive command can tell that the main
		// transactional connection is already open.
		boolean hasConnection = false;
		Connection connection = null;
		Statement statement = null;
		try {
			int size = commands.size();
			int i = 0;
			for (SqlCommand command : commands) {
				++i;
				// i is 1-based, matching the "command i of size" debug message.
				currentCommand = new CurrentSQLCommand(i, command.toString());
				logExecution(i, size, command);
				List<Object> parameters = command.getParameters();
				boolean hasParameters = parameters != null && parameters.size() > 0;
				try {
					// Flag order matters: runSeparately is checked before usesNewConnection, and
					// only commands with neither flag join the shared transaction.
					if (command.isRunSeparately()) {
						executeCommand(command, parameters, hasParameters, hasConnection);
					} else if (command.isUsesNewConnection()) {
						executeOnNewConnection(command, parameters, hasParameters);
					} else {
						// The main connection is opened on the first transactional command with
						// auto-commit off, so all such commands share one transaction.
						if (connection == null) {
							connection = connections.getConnection();
							connection.setAutoCommit(false);
							hasConnection = true;
						}
						if (hasParameters) {
							executePrepared(connection, command, parameters);
						} else {
							// One plain Statement is reused for every parameterless command; each
							// parameterized command gets its own PreparedStatement.
							if (statement == null) {
								statement = connection.createStatement();
							}
							statement.execute(command.getSql());
						}
						if (command.isCommitAfter()) {
							// Commits the work done so far; a later rollback cannot undo it.
							connection.commit();
						}
					}
				} catch (SQLException e) {
					// Records the failing command for the message; executeCommand never throws,
					// since it logs its own errors.
					appendCommandInfo(builder, command);
					throw e;
				}
			}
			// Commits only if some command used the main connection; a failure in commit is rolled
			// back like any other SQLException.
			if (connection != null) {
				connection.commit();
			}
		} catch (SQLException e) {
			// rollbackConnection and closeConnection ignore a null connection, which is the case
			// when every command ran separately or on a new connection.
			rollbackConnection(connection);
			throw e;
		} finally {
			// Auto-commit is switched back on before close, and errors there are only logged.
			closeConnection(connection);
		}
	}

	/**
	 * Appends the command's SQL (its toString) and, when present, its details, each followed by
	 * two line breaks.
	 */
	private void appendCommandInfo(StringBuilder builder, SqlCommand command) {
		builder.append(command);
		builder.append(SystemUtils.LINE_SEPARATOR);
		builder.append(SystemUtils.LINE_SEPARATOR);
		if (command.getDetails() != null) {
			builder.append(command.getDetails());
		}
	}

	private void closeConnection(Connection connection) {
		if (connection != null) {
			try {
				connection.setAutoCommit(true);
				connection.close();
			} catch (Exception e) {
				log.error("Error occurred on closing database connection: " + e.getLocalizedMessage());
			}
		}
	}

	private void logExecution(int i, int size, SqlCommand command) {
		// The message is built only when debug logging is on.
		if (log.isDebugEnabled()) {
			StringBuilder builder = new StringBuilder();
			builder.append("Executing command ");
			builder.append(i);
			builder.append(" of ");
			builder.append(size);
			log.debug(builder + " - " + command);
		}
	}

	private void rollbackConnection(Connection connection) {
		if (connection != null) {
			try {
				connection.rollback();
			} catch (Exception e2) {
				log.error("Exception occurred, but rollback also not succeeded: " + e2.getLocalizedMessage());
			}
		}
	}

	/**
	 * The connection is closed whether or not execution succeeds; an SQLException
	 * propagates.
	 */
	private void executeOnNewConnection(SqlCommand command, List<Object> parameters, boolean hasParameters) throws SQLException {
		// The alternate connection keeps this command outside the main transaction; no commit or
		// auto-commit change is made here.
		Connection newConnection = connections.getAlternateConnection();

		try {
			Statement newStatement;
			if (hasParameters) {
				executePrepared(newConnection, command, parameters);
			} else {
				newStatement = newConnection.createStatement();
				newStatement.execute(command.getSql());
				newStatement.close();
			}
		} finally {
			newConnection.close();
		}
	}

	/**
	 * Runs a runSeparately command and catches every Throwable, logging it with the SQL, so the
	 * loop in executeCommands carries on.
	 */
	private void executeCommand(SqlCommand command, List<Object> parameters, boolean hasParameters, boolean hasConnection) {
		Callable<Boolean> c = createCommandTask(command, parameters, hasParameters, hasConnection);

		// with a timeout set, the command runs in a new thread
		try {
			// Timeout is in milliseconds; zero or a negative value calls the task on the current
			// thread with no limit.
			if (command.getTimeout() > 0) {
				callWithTimeout(c, command);
			} else {
				c.call();
			}
		} catch (Throwable e) {
			StringBuilder builder = new StringBuilder();
			builder.append("Error on executing:");
			builder.append(SystemUtils.LINE_SEPARATOR);
			builder.append(SystemUtils.LINE_SEPARATOR);
			builder.append(command);
			builder.append(SystemUtils.LINE_SEPARATOR);
			builder.append(SystemUtils.LINE_SEPARATOR);
			builder.append("The following error occurred: " + e.getLocalizedMessage());
			log.error(builder.toString());
		}
	}

	/**
	 * Calls the task with timeout in a separate thread
	 */
	private void callWithTimeout(Callable<Boolean> task, SqlCommand command) throws InterruptedException, Throwable, TimeoutException {
		// On timeout, get only stops waiting; the started thread is not interrupted and the
		// command may keep running.
		FutureTask<Boolean> futureTask = new FutureTask<Boolean>(task);
		new Thread(futureTask).start();
		try {
			futureTask.get(command.getTimeout(), TimeUnit.MILLISECONDS);
		} catch (ExecutionException e) {
			// Unwraps so the task's own exception, such as an SQLException or the
			// exclusive-connection ConnectionBusException, reaches the log in executeCommand.
			throw e.getCause();
		} catch (TimeoutException e) {
			// For exclusive commands a timeout is reported as other connections still being open.
			if (command.isExclusive()) {
				throw new TimeoutException("There are already other connections to the database. This command requires a connection which is the only connection to the database.");
			} else {
				throw new TimeoutException(TimeoutException.class.getName());
			}
		}
	}

	/**
	 * Creates a callable task from a command
	 */
	private Callable<Boolean> createCommandTask(final SqlCommand command, final List<Object> parameters, final boolean hasParameters, final boolean hasConnection) {
		return new Callable<Boolean>() {
			public Boolean execute() throws Exception {
				// An exclusive command fails if the main transaction already holds a connection;
				// otherwise connections.clearPool() is called before a connection is taken.
				if (command.isExclusive()) {
					if (hasConnection) {
						throw new ConnectionBusException("There are already other connections to the database. This command requires a connection which is the only connection to the database.");
					} else {
						connections.clearPool();
					}
				}
				Connection connection;
				// usesNewConnection still picks the connection here; either way the connection is
				// closed in finally and nothing is committed explicitly.
				if (command.isUsesNewConnection()) {
					connection = connections.getAlternateConnection();
				} else {
					connection = connections.getConnection();
				}
				try {
					Statement statement;
					if (hasParameters) {
						executePrepared(connection, command, parameters);
					} else {
						statement = connection.createStatement();
						statement.execute(command.getSql());
						statement.close();
					}
				} finally {
					connection.close();
				}
				// Callers ignore the value; only the exceptions matter.
				return true;
			}

			@Override
			public Boolean call() throws Exception {
				return execute();
			}
		};
	}

	/**
	 * Binds parameters 1-based in list order, using setTimestamp for Timestamps and setObject for
	 * everything else. Example: ["a", ts] binds "a" at 1 and ts at 2.
	 */
	private void executePrepared(Connection connection, SqlCommand command, List<Object> parameters) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(command.getSql());
		int counter = 0;
		for (Object parameter : parameters) {
			counter++;
			if (parameter instanceof Timestamp) {
				statement.setTimestamp(counter, (Timestamp) parameter);
			} else {
				statement.setObject(counter, parameter);
			}
		}
		statement.execute();
		statement.close();
	}

	/**
	 * Null outside a running execute call.
	 */
	public CurrentSQLCommand getCurrentCommand() {
		return currentCommand;
	}
}
