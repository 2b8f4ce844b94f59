/*
 * Stores a sequence of DataBatch items in order. Each StoreRequest has its objects grouped by
 * type, turned into a DataSetImpl by the insert, change or delete builder, and handed to the data
 * store; each FileObjectHolder becomes a single-row binary update. A JDBC connection is passed
 * from one StoreRequest to the next and committed once, either when a binary item follows or after
 * the last item. The own-transaction flag is set when the batch has more than one item, a request
 * holds several object types, or a data set has several tables, and it is carried forward to later
 * requests.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.MultiValueMap;

public class EntityStorer 
{
	private final ILogNode logger;
	private final ConnectionBus bus;
	private final ICore core;
	
	public EntityStorer(ConnectionBus bus) 
	{
		this.bus = bus;
		this.core = bus.getComponent().core();
		this.logger = core.getLogger("ConnectionBus_Update");
	}
	
	/**
	 * Items are handled in array order, and previous always holds the last StoreRequest or
	 * FileObjectHolder seen. In a batch of three requests, the first gets the own-transaction flag
	 * because len is 3. The second copies that flag and takes over the first one's connection, and
	 * the third does the same from the second, so only the last holder's connection is committed
	 * at the end.
	 */
	public void storeRequests(IContext context, DataBatch[] items) throws ConnectionBusException 
	{
		DataBatch previous = null;
		for (int i = 0, len = items.length; i != len; i++) 
		{
			DataBatch item = items[i];
			
			if (item instanceof StoreRequest) {
				StoreRequest storeRequest = (StoreRequest)item;
				if (logger.isDebugEnabled())
					logger.debug("EntityStorer: Incoming StoreRequest: " + storeRequest.toString());

				if (logger.isTraceEnabled())
					logger.trace("EntityStorer: Incoming StoreRequest info: " + storeRequest.describe());

				if (i == 0)
				{
					// More than one item in the batch: use an own transaction
					if (len != 1)
						storeRequest.setOwnTransaction(true);
				}
				else if (previous != null)
				{
					storeRequest.setOwnTransaction(previous.isOwnTransaction());
					
					// Hand the connection over from the previous item.
					storeRequest.setConnection(previous.getConnection());
					// The previous item drops its reference so that the same connection is never
					// committed twice.
					previous.setConnection(null);
				}
				
				previous = storeRequest;
				// A request with neither objects nor a table still becomes previous, so its
				// connection and flag still pass on.
				if (storeRequest.getObjects() != null || storeRequest.getDataTable() != null)
				{
					storeRequest(context, storeRequest);
				}
			} 
			else if (item instanceof FileObjectHolder) 
			{
				// A binary update takes part in the connection hand-over, but it is not given a
				// connection here; the connection of the previous item is committed first.
				if (previous != null)
					commitConnection(context, previous);
				previous = item;
				storeBinaryUpdate(context, (FileObjectHolder)item);
			}
		}
		
		// Commits whatever connection the last item holds. An empty batch leaves previous null and
		// has nothing to commit.
		if (previous != null)
			commitConnection(context, previous);
	}
	
	/**
	 * Writes one stream into a two-column UPDATE table made of the id and the column mapped from
	 * the holder's named primitive. When holder.getId() is set, the stream is wrapped in a
	 * LengthInputStream together with that value.
	 */
	private void storeBinaryUpdate(IContext context, FileObjectHolder holder) throws ConnectionBusException 
	{
		IDravivoObject object = holder.getObject();
		IMetaObject metaObject = MetaLookup.findMetaObject(this.core, object.getType());
		SqlNameMapper mapper = bus.getDataStore().getNameMapper();
    	String tableName = mapper.findTableName(metaObject);
		DataTableSchema schema = new DataTableSchema(tableName);
		schema.setDescription(metaObject.getName());
		schema.addColumn("id", true);
		schema.addColumn(mapper.getColumnName(metaObject.getMetaPrimitive(holder.getName())));
		
		InputStream stream;
		if (holder.getId() == null) 
			stream = holder.getStream();
		else 
			stream = new LengthInputStream(holder.getStream(), holder.getId());

		DataTable dataTable = new DataTable(schema, CrudOperation.UPDATE);
		long id = object.getId().toLong();
		DataRowImpl row = dataTable.newDataRow();
		dataTable.addRow(row);
		row.setValueAt(0, Long.valueOf(id));
		row.setValueAt(1, stream);
		
		DataSetImpl ds = new DataSetImpl();
		ds.addTables(new DataTable[]{dataTable});
		bus.getDataStore().storeTables(context, holder, ds);
	}
	
	/**
	 * Clears the batch's connection before committing, so a later hand-over cannot pick it up. If
	 * the commit fails, the connection is rolled back, a failed rollback is only logged, and the
	 * commit error is rethrown unchecked. A batch without a connection is left alone.
	 */
	private void commitConnection(IContext context, DataBatch batch) 
	{
		Connection connection = batch.getConnection();
		if (connection != null) 
		{
			batch.setConnection(null);
			try 
			{
				bus.getDataStore().commitAndRelease(context, connection);
			} 
			catch (SQLException e) 
			{
				try 
				{
					connection.rollback();
				} 
				catch (SQLException err) 
				{
					logger.error("Error on rollback JDBC transaction.", err);
				}
				throw new ConnectionBusRuntimeException(e);
			}	
		}
	}
	
	
	/**
	 * A non-empty objects list takes precedence over the data table. Creates, updates and deletes
	 * run with the sudo context, and READ is rejected on both paths.
	 */
	private void storeRequest(IContext context, StoreRequest storeRequest) throws ConnectionBusException 
	{
		final List<IDravivoObject> objects = storeRequest.getObjects();

		if (objects != null && objects.size() > 0) 
		{
			switch (storeRequest.getOperation()) 
			{
			case CREATE:
				storeCreates(context.getSudoContext(), storeRequest, objects);
				break;

			case UPDATE:
				storeUpdates(context.getSudoContext(), storeRequest, objects);
				break;
				
			case DELETE:
				storeDeletes(context.getSudoContext(), storeRequest, objects);
				break;
				
			case READ:
				throw new ConnectionBusRuntimeException("READ store type not allowed here.");
			}
		} 
		else if (storeRequest.getDataTable() != null) 
		{
			switch (storeRequest.getOperation()) 
			{
			case CREATE:
				throw new UnsupportedOperationException();
			case UPDATE:
				throw new UnsupportedOperationException();
			case DELETE:
				throw new UnsupportedOperationException();
			case READ:
				throw new ConnectionBusRuntimeException("READ store type not allowed here.");
			}
		}
	}
	
	private void storeCreates(IContext context, StoreRequest request, List<IDravivoObject> objects) throws ConnectionBusException 
	{
		for (Map.Entry<String, Collection<IDravivoObject>> entry : groupByType(request, objects)) 
		{
			String objectType = entry.getKey();
			IMetaObject metaObject = MetaLookup.findMetaObject(this.core, objectType);
			DataSetImpl dataSet = new InsertRequestBuilder(context, metaObject, entry.getValue(), bus).build();
			executeBatch(context, request, dataSet);
		}
	}
	
	private void storeUpdates(IContext context, StoreRequest request, List<IDravivoObject> objects) throws ConnectionBusException 
	{
		for (Map.Entry<String, Collection<IDravivoObject>> entry : groupByType(request, objects)) 
		{
			String objectType = entry.getKey();
			IMetaObject metaObject = MetaLookup.findMetaObject(this.core, objectType);
			DataSetImpl dataSet = new DravivoObjectChangeBuilder(context, metaObject, entry.getValue(), bus).buildChanges();
			executeBatch(context, request, dataSet);
		}
	}
	
	private void storeDeletes(IContext context, StoreRequest request, List<IDravivoObject> objects) throws ConnectionBusException 
	{
		for (Map.Entry<String, Collection<IDravivoObject>> entry : groupByType(request, objects)) 
		{
			String objectType = entry.getKey();
			IMetaObject metaObject = MetaLookup.findMetaObject(this.core, objectType);
			// The grouped collection is cast to List because DeleteRequestBuilder needs indexed
			// access.
			DataSetImpl dataSet = new DeleteRequestBuilder(metaObject, (List<IDravivoObject>)entry.getValue(), bus, this.core).build(context);
			executeBatch(context, request, dataSet);
		}
	}
	
	/**
	 * Groups the objects by the type taken from each id. For example, objects of types A, A and B
	 * give two entries, which sets the own-transaction flag on the request.
	 */
	private Set<Map.Entry<String, Collection<IDravivoObject>>> groupByType(StoreRequest storeRequest, List<IDravivoObject> objects) 
	{
		MultiValueMap map = new MultiValueMap();
		for (IDravivoObject object : objects) 
			map.put(object.getId().getObjectType(), object);
			
		Set<Map.Entry<String, Collection<IDravivoObject>>> entries = map.entrySet();
		if (entries.size() > 1) 
			storeRequest.setOwnTransaction(true);
		
		return entries;
	}
	
	/**
	 * A data set with several tables, for example a subtype table plus its super-object tables, is
	 * stored with the own-transaction flag set.
	 */
	private void executeBatch(IContext context, StoreRequest request, DataSetImpl dataSet) throws ConnectionBusException
	{
		if (dataSet.getTables().size() > 1)
			request.setOwnTransaction(true);
		
		bus.getDataStore().storeTables(context, request, dataSet);
	}
}
