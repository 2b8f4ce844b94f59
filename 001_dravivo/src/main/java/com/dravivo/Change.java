package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.sql.Connection;
import java.util.List;

/**
 * One write request to the connection bus: the objects it writes and how (its mode), the table
 * of rows it becomes, and the JDBC connection it runs on. A change with a separate connection
 * keeps that connection across its statements until it is committed.
 */
public interface Change {

	CrudOperation getMode();

	void addObject(IDravivoObject object);

	boolean containsObject(IDravivoObject object);

	List<IDravivoObject> getObjects();

	IDataTable getTable();

	void setTable(IDataTable table);

	int getIndex();

	void setIndex(int index);

	boolean isDirty();

	/**
	 * Query timeout of the statements of this change in seconds; 0 for none.
	 */
	int getTimeout();

	boolean isSeparateConnection();

	Connection getConnection();

	void setConnection(Connection connection);

	/**
	 * Called when all statements of the change ran.
	 */
	void finish();
}
