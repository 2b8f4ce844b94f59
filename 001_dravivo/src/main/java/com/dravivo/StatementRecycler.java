package com.dravivo;

import com.dravivo.core.component.ICore;
import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Closes released statements and then their connections (which hands them back to the pool) on a
 * background thread, so that a request does not wait for it.
 */
public class StatementRecycler implements Runnable {
	private final ILogNode log;
	private final ConnectionManager connectionProvider;
	private final BlockingQueue<Statement> queue = new LinkedBlockingQueue<Statement>();
	private volatile boolean running;
	private Thread thread;

	public StatementRecycler(ICore core, ConnectionManager connectionProvider) {
		this.log = core.getLogger("ConnectionBus");
		this.connectionProvider = connectionProvider;
	}

	public synchronized void start() {
		if (thread != null) {
			return;
		}
		running = true;
		thread = new Thread(this, "ConnectionBus statement recycler");
		thread.setDaemon(true);
		thread.start();
	}

	public void recycle(Statement statement) {
		if (statement == null) {
			return;
		}
		if (running) {
			queue.add(statement);
		} else {
			close(statement);
		}
	}

	@Override
	public void run() {
		while (running || !queue.isEmpty()) {
			try {
				Statement statement = queue.take();
				close(statement);
			} catch (InterruptedException e) {
				// shutdown: the rest of the queue is closed below
				running = false;
			}
		}
		drain();
	}

	private void drain() {
		Statement statement;
		while ((statement = queue.poll()) != null) {
			close(statement);
		}
	}

	private void close(Statement statement) {
		Connection connection = null;
		try {
			connection = statement.getConnection();
			statement.close();
		} catch (SQLException e) {
			log.error("Error on closing JDBC statement. " + e.getLocalizedMessage());
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				connectionProvider.invalidateConnection(connection);
				log.error("Error on closing JDBC connection. " + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Stops the thread; statements still queued are closed.
	 */
	public synchronized void shutdown() {
		running = false;
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			thread = null;
		}
		drain();
	}
}
