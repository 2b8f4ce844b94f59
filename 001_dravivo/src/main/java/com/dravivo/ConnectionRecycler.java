package com.dravivo;

import com.dravivo.core.component.ICore;

import java.sql.Connection;

/**
 * Closes released connections (which hands them back to the pool) on a background thread.
 */
public class ConnectionRecycler extends Recycler<Connection> {

	public ConnectionRecycler(ICore core, ConnectionManager connectionProvider) {
		super(core, connectionProvider, "ConnectionBus connection recycler");
	}

	@Override
	protected void close(Connection connection) {
		closeConnection(connection);
	}
}
