package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.StoreType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IStoreRequest;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Represents the request for data storage. Can either be a a batch of dravivo objects or custom {@link DataTable} to pass through.
 */
public class StoreRequest implements DataBatch, IStoreRequest
{
	private final CrudOperation operation;
	private final List<IDravivoObject> objects;
	/**
	 * The pass-through table; the storer looks at it only when the objects list is empty.
	 */
	private IDataTable dataTable;
	private boolean ownTransaction;
	private Connection connection;
	private int statementTimeout;
	
	public StoreRequest(CrudOperation operation) 
	{
		this.operation = operation;
		this.objects = new ArrayList<>();
	}

	@Override
	public CrudOperation getOperation() 
	{
		return operation;
	}

	@Override
	public void addObject(IDravivoObject object) 
	{
		objects.add(object);
	}

	@Override
	public void clear() 
	{
		objects.clear();
	}
	
	@Override
	public List<IDravivoObject> getObjects() 
	{
		return objects;
	}

	@Override
	public boolean removeObject(IDravivoObject object) 
	{
		return objects.remove(object);
	}

	/**
	 * The null check on objects comes after objects.size() has already been called; the list is
	 * never null because the constructor always sets it.
	 */
	@Override
	public String toString() 
	{
		final StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append(" type: ");
		sb.append(this.operation);
		sb.append(", size: ");
		sb.append(this.objects.size());
		sb.append(" object(s)");

		if (this.objects != null) 
		{
			// Build set of names.
			sb.append(" Object types: [");
			Set<String> objectTypes = new HashSet<String>();
			for (IDravivoObject object : this.objects) 
				objectTypes.add(object.getType());
			
			sb.append( StringUtils.join(objectTypes.toArray(), ','));
			sb.append( "]" );
		}
		return sb.toString();
	}

	/**
	 * For debugging purposes only. Describes this object.
	 */
	public String describe() 
	{
		final StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append(" (type = ");
		sb.append(this.getOperation());
		sb.append(")");

		sb.append(SystemUtils.LINE_SEPARATOR);
		sb.append('{');

		if (this.getObjects() != null) 
		{
			for (IDravivoObject obj : this.getObjects()) 
			{
				sb.append(SystemUtils.LINE_SEPARATOR);
				sb.append("\t" );
				sb.append(obj.getId());
			}
		}

		sb.append(SystemUtils.LINE_SEPARATOR);
		sb.append('}');

		return sb.toString();
	}

	/**
	 * EntityStorer hands the own-transaction flag on to the next request in the batch.
	 */
	@Override
	public final boolean isOwnTransaction() 
	{
		return ownTransaction;
	}

	public final void setOwnTransaction(boolean ownTransaction) 
	{
		this.ownTransaction = ownTransaction;
	}

	/**
	 * Optional connection of the source item.
	 */
	@Override
	public final Connection getConnection() 
	{
		return connection;
	}

	/**
	 * EntityStorer moves the connection from request to request and clears it on the request it
	 * was taken from.
	 */
	@Override
	public final void setConnection(Connection connection) 
	{
		this.connection = connection;
	}

	@Override
	public IDataTable getDataTable() 
	{
		return this.dataTable;
	}
	
	@Override
	public void setDataTable(IDataTable dataTable)
	{
		this.dataTable = dataTable;
	}
	
	@Override
	public int getStatementTimeout()
	{
		return statementTimeout;
	}
	
	@Override
	public void setStatementTimeout(int statementTimeout)
	{
		this.statementTimeout = statementTimeout;
	}

	// IStoreRequest, the runtime's view of this request: the store type is the operation, the
	// own-transaction flag the transaction, the statement timeout the query timeout.

	@Override
	public StoreType getStoreType()
	{
		return StoreType.valueOf(operation.name());
	}

	@Override
	public void clearObjects()
	{
		clear();
	}

	@Override
	public boolean mustUseTransaction()
	{
		return isOwnTransaction();
	}

	@Override
	public int getQueryTimeout()
	{
		return getStatementTimeout();
	}

	@Override
	public void setQueryTimeout(int queryTimeout)
	{
		setStatementTimeout(queryTimeout);
	}
}
