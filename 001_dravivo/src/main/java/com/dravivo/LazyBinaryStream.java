package com.dravivo;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;

/**
 * A binary column value read straight from an open result set. The statement and connection stay
 * open while the stream is read; closing the stream hands them back to the releaser (once).
 */
public class LazyBinaryStream extends FilterInputStream {

	/**
	 * Takes back the JDBC resources a stream held.
	 */
	public interface Releaser {

		void releaseResources(IContext context, Connection connection, Statement statement);

		void releaseConnection(IContext context, Connection connection);
	}

	private final IContext context;
	private final Releaser releaser;
	private final Connection connection;
	private final Statement statement;
	private boolean released;

	public LazyBinaryStream(IContext context, InputStream stream, Releaser releaser, Connection connection, Statement statement) {
		super(stream);
		this.context = context;
		this.releaser = releaser;
		this.connection = connection;
		this.statement = statement;
	}

	@Override
	public void close() throws IOException {
		try {
			if (in != null) {
				super.close();
			}
		} finally {
			release();
		}
	}

	private synchronized void release() {
		if (!released) {
			released = true;
			if (statement != null) {
				releaser.releaseResources(context, connection, statement);
			} else {
				releaser.releaseConnection(context, connection);
			}
		}
	}
}
