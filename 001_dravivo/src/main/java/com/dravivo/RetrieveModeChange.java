/*
 * Collects the objects for one create, update or delete write, along with the table, index,
 * timeout, connection and separate-connection flag that go with it. The objects list alone decides
 * whether the change is pending: isDirty is true from the first addObject until finish empties the
 * list.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * A change that writes the given objects in one mode (create, update or delete) on the
 * connection of the running transaction.
 */
public class RetrieveModeChange implements Change {
	private final CrudOperation mode;
	/**
	 * Objects stay in the order they were added. The same object can be added twice, because
	 * addObject does not check containsObject. getObjects returns this list itself, so changes a
	 * caller makes to it show up here.
	 */
	private final List<IDravivoObject> objects = new ArrayList<IDravivoObject>();
	private IDataTable table;
	private int index;
	private int timeout;
	private boolean separateConnection;
	private Connection connection;

	public RetrieveModeChange(CrudOperation mode) {
		this.mode = mode;
	}

	@Override
	public CrudOperation getMode() {
		return mode;
	}

	@Override
	public void addObject(IDravivoObject object) {
		objects.add(object);
	}

	@Override
	public boolean containsObject(IDravivoObject object) {
		return objects.contains(object);
	}

	@Override
	public List<IDravivoObject> getObjects() {
		return objects;
	}

	@Override
	public IDataTable getTable() {
		return table;
	}

	@Override
	public void setTable(IDataTable table) {
		this.table = table;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public boolean isDirty() {
		return !objects.isEmpty();
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public boolean isSeparateConnection() {
		return separateConnection;
	}

	public void setSeparateConnection(boolean separateConnection) {
		this.separateConnection = separateConnection;
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Only the objects are dropped; the table, index, timeout, connection and flag keep their
	 * values.
	 */
	@Override
	public void finish() {
		objects.clear();
	}
}
