package com.dravivo;

import com.dravivo.core.component.ICore;
import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Closes released connections (which hands them back to the pool) on a background thread, so that
 * a request does not wait for it. A connection that fails to close is invalidated in the pool.
 */
public class ConnectionRecycler implements Runnable {
	private final ILogNode log;
	private final ConnectionManager connectionProvider;
	private final BlockingQueue<Connection> queue = new LinkedBlockingQueue<Connection>();
	private volatile boolean running;
	private Thread thread;

	public ConnectionRecycler(ICore core, ConnectionManager connectionProvider) {
		this.log = core.getLogger("ConnectionBus");
		this.connectionProvider = connectionProvider;
	}

	public synchronized void start() {
		if (thread != null) {
			return;
		}
		running = true;
		thread = new Thread(this, "ConnectionBus connection recycler");
		thread.setDaemon(true);
		thread.start();
	}

	public void recycle(Connection connection) {
		if (connection == null) {
			return;
		}
		if (running) {
			queue.add(connection);
		} else {
			close(connection);
		}
	}

	@Override
	public void run() {
		while (running || !queue.isEmpty()) {
			try {
				Connection connection = queue.take();
				close(connection);
			} catch (InterruptedException e) {
				// shutdown: the rest of the queue is closed below
				running = false;
			}
		}
		drain();
	}

	private void drain() {
		Connection connection;
		while ((connection = queue.poll()) != null) {
			close(connection);
		}
	}

	private void close(Connection connection) {
		try {
			connection.close();
		} catch (SQLException e) {
			connectionProvider.invalidateConnection(connection);
			log.error("Error on closing JDBC connection. " + e.getLocalizedMessage());
		}
	}

	/**
	 * Stops the thread; connections still queued are closed.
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
