package com.dravivo.systemwideinterfaces.connectionbus.data;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess;

import java.util.List;

public interface IDataRow {
	/**
	 * The result is cast to whatever type the caller assigns it to, so a wrong target type fails
	 * with a ClassCastException at the call site.
	 */
	public <T> T getValue(IContext ctx, String columnName);
	public <T> T getValue(IContext ctx, int columnIndex);
	public <T> T getValue(IContext ctx, IDataColumnSchema column);
	
	public boolean hasColumn(String name);
	public int getColumnIndex(String name);
	
	public IDataTableSchema getSchema();
	
	public boolean hasReadAccess(int columnIndex);
	public boolean hasWriteAccess(int columnIndex);
	
	public IDataTable getDataTable();

	/**
	 * Value of the row's primary key column (the object id).
	 */
	public <T> T getPrimaryKeyValue();

	/**
	 * Name of the entity whose object this row holds (the specialization where the row is of one).
	 */
	public String getSpecificTableName();
	public void setSpecificTableName(String specificTableName);

	/**
	 * Access rules retrieved with this row for its object; null when none were retrieved.
	 */
	public List<IMetaObjectAccess> getMetaObjectAccessList();
}
