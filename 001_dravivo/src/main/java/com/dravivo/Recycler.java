package com.dravivo;

import com.dravivo.core.component.ICore;
import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Closes released JDBC resources on a background thread, so that a request does not wait for it.
 * Closing a connection hands it back to the pool; a connection that fails to close is invalidated
 * in the pool.
 */
public abstract class Recycler<T> implements Runnable {
	protected final ILogNode log;
	private final ConnectionManager connectionProvider;
	private final BlockingQueue<T> queue = new LinkedBlockingQueue<T>();
	private final String threadName;
	private volatile boolean running;
	private Thread thread;

	protected Recycler(ICore core, ConnectionManager connectionProvider, String threadName) {
		this.log = core.getLogger("ConnectionBus");
		this.connectionProvider = connectionProvider;
		this.threadName = threadName;
	}

	protected abstract void close(T item);

	public synchronized void start() {
		if (thread != null) {
			return;
		}
		running = true;
		thread = new Thread(this, threadName);
		thread.setDaemon(true);
		thread.start();
	}

	public void recycle(T item) {
		if (item == null) {
			return;
		}
		if (running) {
			queue.add(item);
			if (!running) {
				drain();
			}
		} else {
			close(item);
		}
	}

	@Override
	public void run() {
		while (running || !queue.isEmpty()) {
			try {
				close(queue.take());
			} catch (InterruptedException e) {
				// shutdown: the rest of the queue is closed below
				running = false;
			}
		}
		drain();
	}

	private void drain() {
		T item;
		while ((item = queue.poll()) != null) {
			close(item);
		}
	}

	protected void closeConnection(Connection connection) {
		try {
			connection.close();
		} catch (SQLException e) {
			connectionProvider.invalidateConnection(connection);
			log.error("Error on closing JDBC connection. " + e.getLocalizedMessage());
		}
	}

	/**
	 * Stops the thread; what is still queued is closed.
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
