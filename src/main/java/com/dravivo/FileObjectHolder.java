/*
 * Carries one file, made of its owning object, a name and an input stream, and implements
 * DataBatch so it can be passed where a batch is expected. Besides the id set through setId, only
 * the connection, the own-transaction flag and the statement timeout keep state. The object-list
 * and data-table members of the interface hold nothing.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.io.InputStream;
import java.sql.Connection;
import java.util.List;

public class FileObjectHolder implements DataBatch {
    private final IDravivoObject object;
    private final String name;
    /**
     * The stream is kept as given; this class neither reads nor closes it.
     */
    private final InputStream stream;
    /**
     * The id is a boxed Long, so getId returns null until setId is called, even though setId takes
     * a primitive long.
     */
    private Long id;
    private boolean ownTransaction;
    private Connection connection;
	/**
	 * Stays 0 until setStatementTimeout is called.
	 */
	private int statementTimeout;

    public FileObjectHolder(IDravivoObject object, String name, InputStream stream) {
        this.object = object;
        this.name = name;
        this.stream = stream;
    }

    public IDravivoObject getObject() {
        return object;
    }

    public String getName() {
        return name;
    }

    public InputStream getStream() {
        return stream;
    }

    public Long getId() {
        return id;
    }
    
    public void setId(long id) {
        this.id = id;
    }

	/**
	 * No object list is kept, so this returns null rather than an empty list.
	 */
	@Override
	public List<IDravivoObject> getObjects() {
		return null;
	}

	@Override
	public void addObject(IDravivoObject object) {
	}

	@Override
	public boolean removeObject(IDravivoObject object) {
		return false;
	}

	@Override
	public IDataTable getDataTable() {
		return null;
	}

	@Override
	public void setDataTable(IDataTable dataTable) {
	}

	@Override
	public CrudOperation getOperation() {
		return null;
	}
    
	@Override
	public void clear() {
		// No list to be cleared.
	}

	/**
	 * Reports the flag set through setOwnTransaction; it stays false unless set.
	 */
	@Override
	public final boolean isOwnTransaction() {
		return ownTransaction;
	}
	
	public final void setOwnTransaction(boolean ownTransaction) {
		this.ownTransaction = ownTransaction;
	}

	@Override
	public final Connection getConnection() {
		return connection;
	}

	@Override
	public final void setConnection(Connection connection) {
		this.connection = connection;
	}

	@Override
	public int getStatementTimeout() {
		return statementTimeout;
	}

	@Override
	public void setStatementTimeout(int statementTimeout) {
		this.statementTimeout = statementTimeout;
	}
}
