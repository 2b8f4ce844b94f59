package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds one DELETE data set for a batch of objects of one type: a row for each table of the type
 * and its super objects, plus link table deletes for every id.
 */
public class DeleteRequestBuilder 
{
	private final IMetaObject metaObject;
	private final List<IDravivoObject> objects;
	private final ConnectionBus bus;
	private final MappingRegistry tableCache;
	private final ICore core;
	
	public DeleteRequestBuilder(IMetaObject metaObject, List<IDravivoObject> objects, ConnectionBus bus, ICore core) 
	{
		this.metaObject = metaObject;
		this.objects = objects;
		this.bus = bus;
		this.core = core;
		this.tableCache = bus.getCache();
	}

	/**
	 * Iterates over the dravivo delete objects, compiling a list of associations to delete + ids of objects to actually delete
	 * 
	 * @return dataset representing the deletes to effectuate
	 * @throws ConnectionBusException if mapping fails.
	 */
	public DataSetImpl build(IContext context) throws ConnectionBusException 
	{
		// Build the (list of list of) delete tables for this meta object.
		List<DataTable> deleteTableCollection = buildDeleteTables(bus.getDataStore().getNameMapper(), metaObject);
		ArrayList<Long> ids = new ArrayList<>(objects.size());
		boolean isFileDocument = FileDocuments.isFileDocument(core, metaObject);
		
		// Add one data row for each dravivo object to delete.
		addKeyRows(context, objects, deleteTableCollection, ids, isFileDocument);
		
		// Add all delete tables for this dravivo object, including its super objects
		DataSetImpl dataSet = new DataSetImpl();
		dataSet.addTableCollection(deleteTableCollection);
		
		List<DataTable> associations = addAssociationDeletes(metaObject, ids, bus.getDataStore().getNameMapper());
		if (associations != null) 
			dataSet.addTableCollection(associations);
		
		return dataSet;
	}
	
	/**
	 * Each object gets one row in every entity table; the id is always in column 0, the only
	 * column of these schemas.
	 */
	private void addKeyRows(IContext context, List<IDravivoObject> objects, List<DataTable> tableCollection, List<Long> ids, boolean isFileDocument) 
	{
		for (int i = 0, len = objects.size(); i != len; i++) 
		{
			IDravivoObject object = objects.get(i);
			
			// The stored file is removed while rows are still being built, before any SQL runs, so
			// the file is gone even if the later delete fails.
			if (isFileDocument) 
				FileDocuments.deleteFileDocument(bus.getComponent(), context, object);
			
			long id = object.getId().toLong();
			ids.add(id);
			// Add a row for each table.
			for (int j = 0, size = tableCollection.size(); j != size; j++) 
			{
				DataTable table = tableCollection.get(j);
				DataRowImpl row = table.newDataRow();
				row.setValueAt(0, Long.valueOf(id));
				table.addRow(row);
			}
		}
	}

	private List<DataTable> buildDeleteTables(SqlNameMapper mapper, IMetaObject metaObject) throws ConnectionBusException 
	{
		List<DataTable> collection = new ArrayList<DataTable>();
		collection.add(getOrCreateDeleteTable(mapper, metaObject));

		List<? extends IMetaObject> superObjects = metaObject.getSuperObjects();
		// Parent tables are listed after the child table, so the child rows are deleted first.
		if (superObjects != null && superObjects.size() > 0) 
		{
			for (IMetaObject superObject : superObjects) 
				collection.add(getOrCreateDeleteTable(mapper, superObject));
		}
		
		return collection;
	}
	
	private DataTable getOrCreateDeleteTable(SqlNameMapper mapper, IMetaObject metaObject) throws ConnectionBusException 
	{
		// The delete schema cache is kept apart from the insert schema cache, so both can use the
		// entity name as a key.
		DataTableSchema schema = tableCache.findDeleteTableSchema(metaObject.getName());
		
		if (schema == null) 
		{
			String tableName = mapper.findTableName(metaObject);
			schema = new DataTableSchema(tableName);
			
			// Only the id column is needed to delete the rows
			schema.addColumn(mapper.getColumnName(metaObject.getName(), "id"));
			tableCache.putDeleteTableSchema(metaObject.getName(), schema);
		}
		
		return new DataTable(schema, CrudOperation.DELETE);
	}

	@SuppressWarnings("unchecked")
	private List<DataTable> addAssociationDeletes(IMetaObject metaObject, List<Long> ids, SqlNameMapper mapper) throws ConnectionBusException 
	{
		ArrayList<DataTable> dataTables = new ArrayList<DataTable>();

		Collection<? extends IMetaAssociation> indirectAssociations = metaObject.getMetaAssociationsParent();
		for (IMetaAssociation indirectAssociation : indirectAssociations) 
			addAssociationDelete(mapper, dataTables, metaObject, indirectAssociation, ids, false);

		// Parent-side associations match on the source column, child-side ones on the target
		// column, so every link row that holds the deleted ids is removed.
		Collection<IMetaAssociation> directAssociations = MetaLookup.getChildAssociations(metaObject);
		for (IMetaAssociation directAssociation : directAssociations) 
			addAssociationDelete(mapper, dataTables, metaObject, directAssociation, ids, true);
		
		return dataTables;
	}

	private void addAssociationDelete(SqlNameMapper mapper, List<DataTable> dataTables, IMetaObject metaObject, IMetaAssociation association, List<Long> ids,
			boolean source) throws ConnectionBusException 
	{
		String name = association.getName();
		
		// Skip all association which refer to User (ChangedBy/Owner)
		if (!"System.changedBy".equals(name) && !"System.owner".equals(name)) 
		{
			AssociationEnd end;
			if (source) 
				end = new AssociationEnd(core, mapper, association, association.getParent());
			else 
				end = new AssociationEnd(core, mapper, association, metaObject);
			
			dataTables.add(createAssociationDelete(association, end, source, ids, mapper));
		}
	}

	/**
	 * Create a new DataTable containing all {@link AssociationEnd} keys (for this object), to be deleted  
	 * 
	 * @param association for which to build
	 * @param direction source or target (-> 'from' or 'to').
	 */
	private DataTable createAssociationDelete(IMetaAssociation association, AssociationEnd end, boolean direction, List<Long> ids, SqlNameMapper mapper) 
		throws ConnectionBusException 
	{
		// The "@" prefix keeps the target-direction keys apart from the source-direction keys of
		// the same association.
		String keyNamespace = direction ? "@" + end.getTargetObject().getName() : end.getSourceObject().getName();
		String cacheKey = association.getName() + '&' + keyNamespace;
		DataTableSchema schema = tableCache.findDeleteTableSchema(cacheKey);
		
		if (schema == null) 
		{
			String tableName = mapper.findAssociationTableName(association);
			schema = new DataTableSchema(tableName);
			schema.addColumn(direction ? end.getTargetColumn() : end.getSourceColumn(), true);
			tableCache.putDeleteTableSchema(cacheKey, schema);
		}
		
		DataTable dataTable = new DataTable(schema, CrudOperation.DELETE);
		
		// Now add rows for all objects in this batch
		for (int i = 0, len = ids.size(); i != len; i++) 
		{
			Long value = ids.get(i);
			DataRowImpl row = dataTable.newDataRow();
			row.setValueAt(0, value);
			dataTable.addRow(row);
		}
		
		return dataTable;
	}
}
