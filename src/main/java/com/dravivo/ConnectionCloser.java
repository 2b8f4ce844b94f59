package com.dravivo;

import com.dravivo.core.component.ICore;
import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A background thread which closes JDBC connections. Use this when the caller should not block while connections
 * are being closed and the caller wants to be sure all connections will be closed. In this case thread-safe access
 * to the queue is needed.
 */
class ConnectionCloser implements Runnable
{
	private final ConnectionManager connectionManager;

	private final BlockingQueue<Connection> queue = new LinkedBlockingQueue<Connection>();

	private Thread thread;

	private final AtomicBoolean stopRequested = new AtomicBoolean();

	private final AtomicBoolean waiting = new AtomicBoolean();

	private final ILogNode logger;
	
	public ConnectionCloser(ICore core, ConnectionManager connectionManager)
	{
		super();
		this.connectionManager = connectionManager;
		this.logger = core.getLogger("ConnectionBus");
	}

	public void start()
	{
		// The thread is created once; calling start again on an already started thread throws
		// IllegalThreadStateException.
		if (thread == null)
			thread = new Thread(this, "CB-JDBC-CloseConnections");

		thread.start();
	}

	public void stop()
	{
		if (thread != null)
		{
			stopRequested.set(true);
			// Only interrupt while blocked in take, so a close in progress is not interrupted
			// midway.
			if (waiting.get())
				thread.interrupt();
		}
	}

	@Override
	public void run()
	{
		while (true)
		{
			try
			{
				// Set before the stop check so that stop, seeing waiting true, interrupts a thread
				// about to block in take.
				waiting.set(true);
				if (stopRequested.get() && queue.isEmpty())
					return;

				Connection connection = queue.take();

				waiting.set(false);

				close(connection);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the thread, unless stop was requested while connections are still queued.
				if (!stopRequested.get() || queue.isEmpty())
					return;
			}
			catch (Throwable t)
			{
				logger.error("Error on closing JDBC connection.", t);
				try
				{
					// sleep for a second to prevent this thread from looping and consuming all I/O
					Thread.sleep(1000);
				}
				catch (InterruptedException ignore)
				{
				}
			}
		}
	}

	public void enqueue(Connection connection)
	{
		// Null connections are dropped; LinkedBlockingQueue rejects null with an exception.
		if (connection == null)
			return;

		this.queue.add(connection);
		// A connection queued after the worker stopped is closed by the thread that queued it.
		if (stopRequested.get() && this.queue.remove(connection))
			close(connection);
	}

	private void close(Connection connection)
	{
		try
		{
			// Restores autocommit before the connection goes back to the pool, so the next
			// borrower does not inherit an open transaction.
			connection.setAutoCommit(true);
			connection.close();
		}
		catch (Throwable e)
		{
			// typically when this fails, the connection isn't closed.
			connectionManager.invalidateConnection(connection);
			logger.error("Error on closing JDBC connection. " + e.getLocalizedMessage(), e);
		}
	}
}
