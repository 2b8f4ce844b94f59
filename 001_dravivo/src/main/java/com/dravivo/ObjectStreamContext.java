/*
 * A Change that carries a stream to be written for one object under a name. It also holds the
 * connection, id, dirty flag, size and index that are set while the stream is processed. The
 * object, name and stream are fixed at construction. The Change methods about object lists, mode
 * and tables do nothing here or return null or false, so this type holds none of them.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.io.InputStream;
import java.sql.Connection;
import java.util.List;

public class ObjectStreamContext implements Change
{
	private final IDravivoObject object;

	private final String name;

	private final InputStream stream;

	/**
	 * Stays null until setId is called.
	 */
	private Long id;

	private boolean dirty;

	/**
	 * Supplied from outside through setConnection; this class never opens it.
	 */
	private Connection connection;

	private int index;
	/**
	 * Starts at -1, meaning unknown, until setSize is called.
	 */
	private long size = -1;

	public ObjectStreamContext(IDravivoObject object, String name, InputStream stream) 
	{
		this.object = object;
		this.name = name;
		this.stream = stream;
	}

	public IDravivoObject getObject()
	{
		return object;
	}

	public String getName()
	{
		return name;
	}

	public InputStream getStream()
	{
		return stream;
	}

	public Long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	@Override
	public final boolean isDirty()
	{
		return dirty;
	}

	public final void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	@Override
	public final Connection getConnection()
	{
		return connection;
	}

	@Override
	public final void setConnection(Connection connection)
	{
		this.connection = connection;
	}

	@Override
	public void addObject(IDravivoObject object)
	{
	}

	@Override
	public void finish()
	{
	}

	@Override
	public List<IDravivoObject> getObjects()
	{
		// No object list is kept, so callers get null here, not an empty list.
		return null;
	}

	@Override
	public CrudOperation getMode()
	{
		return null;
	}

	@Override
	public boolean containsObject(IDravivoObject object)
	{
		return false;
	}

	@Override
	public IDataTable getTable()
	{
		return null;
	}

	@Override
	public void setTable(IDataTable table)
	{
	}

	/**
	 * The stream is written on the connection of the running transaction, without a timeout.
	 */
	@Override
	public int getTimeout()
	{
		return 0;
	}

	@Override
	public boolean isSeparateConnection()
	{
		return false;
	}

	/**
	 * The length of the stream, or -1 when it is not known.
	 */
	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	@Override
	public int getIndex()
	{
		return index;
	}
	
	@Override
	public void setIndex(int index)
	{
		this.index = index;
	}

}
