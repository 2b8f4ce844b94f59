package com.dravivo;

import com.dravivo.core.component.ICore;
import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A background thread which closes JDBC statements (and connections if created privately for statements with streams). 
 * Use this when the caller should not block while connections
 * are being closed and the caller wants to be sure all connections will be closed. 
 * In this case thread-safe access to the queue is needed.
 */
public class StatementCloser implements Runnable
{
	private final ConnectionManager connectionManager;

	private final BlockingQueue<Statement> queue = new LinkedBlockingQueue<Statement>();

	private Thread thread;

	private final AtomicBoolean stopRequested = new AtomicBoolean();

	private final AtomicBoolean waiting = new AtomicBoolean();

	private final ILogNode logger;
	
	public StatementCloser(ICore core, ConnectionManager connectionManager)
	{
		super();
		this.connectionManager = connectionManager;
		this.logger = core.getLogger("ConnectionBus");
	}

	public void start()
	{
		if (thread == null)
			thread = new Thread(this, "CB-JDBC-CloseStatementsAndConnections");

		thread.start();
	}

	public void stop()
	{
		if (thread != null)
		{
			stopRequested.set(true);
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
				waiting.set(true);
				if (stopRequested.get() && queue.isEmpty())
					return;

				// Blocks until a statement arrives; the interrupt from stop ends the loop here once the queue is drained.
				Statement statement = queue.take();

				waiting.set(false);

				close(statement);
			}
			catch (InterruptedException e)
			{
				if (queue.isEmpty())
					return;
			}
			catch (Throwable t)
			{
				logger.error("Error on closing JDBC statement and connection: " + t.getMessage());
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

	public void enqueue(Statement statement)
	{
		if (statement == null)
			return;

		this.queue.add(statement);
		// A statement queued after the worker stopped is closed by the thread that queued it.
		if (stopRequested.get() && this.queue.remove(statement))
			close(statement);
	}

	private void close(Statement statement)
	{
		Connection connection = null;
		
		
		try
		{
			// The connection is read before closing, since a closed statement may refuse
			// getConnection.
			connection = statement.getConnection();
			statement.close();
		}
		catch (Throwable e)
		{
			logger.error("Error on closing JDBC statement: " + e.getMessage());
		}
		
		// Closes the statement's connection too; if getConnection failed, the connection
		// stays open.
		if (connection != null) {
			try
			{
				// Autocommit is reset so the pooled connection is returned without an open
				// transaction.
				connection.setAutoCommit(true);
				connection.close();
			}
			catch (Throwable e)
			{
				// typically when this fails, the connection isn't closed.
				connectionManager.invalidateConnection(connection);
				logger.error("Error on closing JDBC connection: " + e.getMessage());
			}
		}
	}


}
