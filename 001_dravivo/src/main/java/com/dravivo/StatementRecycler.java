package com.dravivo;

import com.dravivo.core.component.ICore;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Closes released statements and then their connections (which hands them back to the pool) on a
 * background thread.
 */
public class StatementRecycler extends Recycler<Statement> {

	public StatementRecycler(ICore core, ConnectionManager connectionProvider) {
		super(core, connectionProvider, "ConnectionBus statement recycler");
	}

	@Override
	protected void close(Statement statement) {
		Connection connection = null;
		try {
			connection = statement.getConnection();
			statement.close();
		} catch (SQLException e) {
			log.error("Error on closing JDBC statement. " + e.getLocalizedMessage());
		}
		if (connection != null) {
			closeConnection(connection);
		}
	}
}
