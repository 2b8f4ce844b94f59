package com.dravivo;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;

import org.apache.commons.io.input.ProxyInputStream;

/**
 * Automatically closes JDBC connections and statements when closing a binary stream. Unfortunately
 * it is not possible to ask the Connection or Statement whether or not the InputStream depends on it.
 * 
 * A small constant cost is associated with using this type of proxy. 
 */
public class ClosingInputStream extends ProxyInputStream
{
	/**
	 * Implementations release the connection and statement that back the stream.
	 */
	interface ResourceCloser {
		void closeConnection(IContext context, Connection connection);
		void closeConnectionAndStatement(IContext context, Connection connection, Statement statement);
	}
	
	private IContext context;
	private Connection connection;
	private Statement statement;
	private ResourceCloser closer;
	
	public ClosingInputStream(IContext context, InputStream in, ResourceCloser closer, Connection connection, Statement statement)
	{
		super(in);
		this.context = context;
		this.closer = closer;
		this.connection = connection;
		this.statement = statement;
	}

	@Override
	public void close() throws IOException
	{
		// Closes the stream before releasing its statement and connection, which the stream may
		// still read from.
		super.close();
		if (closer != null)
			closer.closeConnectionAndStatement(context, connection, statement);
		
		// remove references
		closer = null;
		connection = null;
		statement = null;
		context = null;
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Safety net for streams never closed; errors are ignored because finalize cannot report
		// them.
		if (closer != null)
			try {
				close();
			} catch (Throwable t) {
				// ignore
			}
		
		super.finalize();
	}
}
