package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.core.objectmanagement.member.DravivoBinary;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Builds one CREATE data set for a batch of objects of a single type, with one row table per level
 * of the inheritance chain plus the association tables each level declares.
 */
public class InsertRequestBuilder 
{
	private final IMetaObject metaObject;
	private final Collection<IDravivoObject> objects;
	private final ConnectionBus bus;
	private final MappingRegistry tableCache;
	private final IContext context;
	private final ICore core;
	
	/**
	 * The name mapping cache is the one owned by the bus, so schemas built here are shared with
	 * later builders on the same bus.
	 */
	public InsertRequestBuilder(IContext context, IMetaObject metaObject, Collection<IDravivoObject> objects, ConnectionBus bus) 
	{
		this.metaObject = metaObject;
		this.objects = objects;
		this.bus = bus;
		this.core = bus.getComponent().core();
		this.tableCache = bus.getCache();
		this.context = context;
	}
	
	public DataSetImpl build() throws ConnectionBusException 
	{
		// Both type arguments start as the requested type; recursion keeps the first as the
		// concrete type and walks the second up the super chain.
		List<DataTable> tables = buildTables(metaObject, metaObject, objects, bus.getDataStore().getNameMapper());
		DataSetImpl result = new DataSetImpl();
		result.addTableCollection(tables);
		
		return result;
	}

	/**
	 *  Builds all data tables for this batch of dravivo objects for inserting into the database
	 */	
	private List<DataTable> buildTables(IMetaObject asObject, IMetaObject superObject, Collection<IDravivoObject> objects, SqlNameMapper mapper) 
		throws ConnectionBusException
	{
		// The table belongs to the level being visited, but rows are filled with the concrete
		// type's name in the sub type column.
		DataTable table = getOrCreateTable(mapper, superObject);
		fillRows(mapper, asObject, table, objects);
		
		List<DataTable> tables = new ArrayList<>();
		tables.add(table);

		// Prepare associations for this dravivo object
		List<AssociationState> associations = getAssociations(superObject);
		// getAssociations returns null when the level declares no associations, so both checks are
		// needed.
		if (associations != null && associations.size() > 0)
		{
			// Handle association state for each object in the batch.
			// Save results in the list of data tables
			addAssociationRows(mapper, associations, objects);

			for (AssociationState state : associations)
			{
				DataTable removeTable = state.getRemoveTable();
				DataTable addTable = state.getLinkTable();
				DataTable pairsTable = state.getInsertTable();

				// Tables can be null; only non-empty tables are added
				if (removeTable != null && removeTable.getRowCount() > 0)
					tables.add(removeTable);

				if (addTable != null && addTable.getRowCount() > 0)
					tables.add(addTable);
				
				if (pairsTable != null && pairsTable.getRowCount() > 0)
					tables.add(pairsTable);
			}
		}
		
		// If object has a super object, fill tables for the super object too.
		IMetaObject superSuperObject = superObject.getSuperObject();
		if (superSuperObject != null)
		{
			List<DataTable> superTables = buildTables(asObject, superSuperObject, objects, mapper);
			// Super tables go in front, so the root table comes first and a child row is inserted
			// after the parent row that shares its id.
			tables.addAll(0, superTables);
		}

		return tables;
	}
	
	/**
	 * Creates a data row for every object in the batch. Fills in all actual data.
	 */
	@SuppressWarnings({ "unchecked" })
	private void fillRows(SqlNameMapper mapper, IMetaObject asObject, DataTable table, Collection<IDravivoObject> objects) 
	{
		// The column list is read from the shared schema, so it stays the same for every object in
		// the batch.
		for (IDravivoObject object : objects) 
		{
			List<ColumnSchema> columns = table.getDataTableSchema().getColumnSchemas();
			DataRowImpl row = table.newDataRow();
			// The id column is always the first column of the schema, so only the first column
			// takes the object id.
			boolean id = true;
			
			for (ColumnSchema columnSchema : columns) 
			{
				String colName = columnSchema.getName();
				Object value;
				
				if (id) 
				{
					value = object.getId().toLong();
					id = false;
				} 
				else if (colName.equals(mapper.getSubMetaObjectColumnName())) 
				{
					value = asObject.getName();
				}
				else
				{
					value = object.getValue(context, colName);
					// A null member value is stored as SQL null without any conversion.
					if (value == null) 
					{
						value = null;
					} 
					else if (columnSchema.getMetaPrimitive() == null)
					{
						value = ((IDravivoIdentifier)value).toLong();
					} 
					else 
					{
						switch (columnSchema.getMetaPrimitive().getType()) 
						{
						case DateTime:			
							// DateTime values are converted to java.sql.Timestamp so the JDBC
							// layer keeps the time part; a plain Date is not passed on.
							value = new Timestamp(((Date) value).getTime());
							break;

						case Binary:
							DravivoBinary binary = (DravivoBinary)object.getMember(context, colName);
							
							// Don't send an inputStream for empty streams (values)
							if (binary.getLength() > 0) 
								value = new LengthInputStream(binary.getValue(context), binary.getLength());
							break;
						}
					} 
				}
				
				row.setColumnValue(columnSchema, value);
			}
			
			table.addRow(row);
		}
	}
	
	

	/**
	 * Runs every object against every association, so each association table gets one row per
	 * object, or several per object for reference sets.
	 */
	@SuppressWarnings("unchecked")
	private void addAssociationRows(SqlNameMapper mapper, List<AssociationState> associations, Collection<IDravivoObject> objects)
			throws ConnectionBusException 
	{
		for (IDravivoObject object : objects) 
		{
			for (AssociationState state : associations) 
			{
				IMetaAssociation association = state.getAssociation();
				String linkTableName = mapper.findAssociationTableName(association);
				// The end is built from the type of the whole batch, not from the level being
				// visited.
				AssociationEnd end = new AssociationEnd(core, mapper, association, metaObject);
				
				// Delete tables (not set)
				DataTable removeTable;
				
				// Merge tables (not set)
				DataTable addTable = null;
				
				// Table holding the source/target pairs to insert
				DataTable insertTable = ensureInsertTable(mapper, state, metaObject);
				
				String propertyName = association.getName();
				IDravivoObjectMember<?> member = object.getMember(context, propertyName);
				long rowId = object.getId().toLong();
				
				// Find out what needs to be inserted, based on current state of this object
				if (member instanceof DravivoObjectReference) 
				{
					// With a single reference the delete keys on the source column only, which
					// clears any old link of this object before the new pair is inserted.
					removeTable = ensureRemoveTable(state, linkTableName, end, true);
					// When both sides own the association, the target's old links are cleared as
					// well, so the target ends up with only the new link.
					if (IMetaAssociation.AssociationOwner.BOTH.equals(association.getOwner())) 
					{
						boolean reversed = metaObject.equals(end.getTargetObject());
						AssociationEnd mergeEnd = new AssociationEnd(core, mapper, association, end.getTargetObject(),
								reversed);
						addTable = ensureLinkTable(state, linkTableName, mergeEnd, true);
					}
					
					IDravivoIdentifier target = ((DravivoObjectReference) member).getValue(context);
					if (target != null) 
					{
						addReferenceRows(removeTable, addTable, insertTable, rowId, target, true);
					} 
					else 
					{
						// With no target, only the old link is deleted; the -1 is not written
						// because oneToN drops the target column.
						addLinkRow(removeTable, rowId, -1l, true);
					}
					
				} 
				else if (member instanceof DravivoObjectReferenceSet) 
				{
					// Association can either 1 to n or m to n. Assume old values need to be deleted, new ones need to be inserted
					removeTable = ensureRemoveTable(state, linkTableName, end, false);
					
					DravivoObjectReferenceSet referenceSet = (DravivoObjectReferenceSet) member;
					
					// Delete entries for removed rows
					for (IDravivoIdentifier removed : referenceSet.getRemovedIds()) 
						addIdentifierRow(removeTable, rowId, removed, false);
					
					// Insert rows for added ids.
					for (IDravivoIdentifier added : referenceSet.getAddedIds()) 
						addReferenceRows(removeTable, null, insertTable, rowId, added, false);
			
				} 
				else 
				{
					// Any other member type for an association stops the whole batch with a
					// runtime exception.
					throw new ConnectionBusRuntimeException("Associations of type '" + member.getClass() + "' aren't be supported.");
				}
			}
		}
	}
	
	/**
	 * For a one-to-n link the delete row carries the source only; the merge row clears links held
	 * by the target.
	 */
	private void addReferenceRows(DataTable removeTable, DataTable mergeTable, DataTable pairsTable, long sourceId, IDravivoIdentifier target,
			boolean oneToN) 
	{
		long targetId = target.toLong();
		addLinkRow(removeTable, sourceId, targetId, oneToN);
		
		if (mergeTable != null)
			addLinkRow(mergeTable, targetId, -1L, oneToN);

		addPairRow(pairsTable, sourceId, targetId);
	}
	
	private void addIdentifierRow(DataTable removeTable, long sourceId, IDravivoIdentifier target, boolean oneToN) 
	{
		addLinkRow(removeTable, sourceId, target.toLong(), oneToN);		
	}
	
	/**
	 * Add a row to a 'add' (link) or delete table
	 */
	private void addLinkRow(DataTable table, long sourceId, long targetId, boolean oneToN) 
	{		
		DataRowImpl row = table.newDataRow();
		table.addRow(row);
		
		// Always add source
		row.setValueAt(0, Long.valueOf(sourceId));
		
		// Conditionally add target
		if (!oneToN) 
			row.setValueAt(1, Long.valueOf(targetId));
	}
	
	/**
	 * Add a row to the pairs Table (source/target)
	 */
	private void addPairRow(DataTable table, long sourceId, long targetId) 
	{
		DataRowImpl row = table.newDataRow();
		table.addRow(row);
		row.setValueAt(0, Long.valueOf(sourceId));
		row.setValueAt(1, Long.valueOf(targetId));
	}
	
	
	/**
	 * Looks for DataTable definition in cache. Creates new one and stores it in the cache if not found.
	 */
	private DataTable getOrCreateTable(SqlNameMapper mapper, IMetaObject metaObject) throws ConnectionBusException 
	{
		// The cache key is the plain entity name; association schemas use a key containing '&', so
		// the two cannot collide.
		DataTableSchema schema = tableCache.findTableSchema(metaObject.getName());
		
		if (schema == null) 
		{
			schema = new DataTableSchema(metaObject.getName());
			schema.setDisplayName(mapper.findTableName(metaObject));
			
			// Every row has an ID
			String idColumn = mapper.getColumnName(metaObject.getName(), "id");
			schema.addColumn(idColumn, true);
			
			// System attributes are only present for the root, not for child configurations
			if (metaObject.getSuperObject() == null) 
			{
				if (metaObject.hasOwnerAttr()) 
					schema.addColumn("System.owner");
				
				if (metaObject.hasChangedByAttr()) 
					schema.addColumn("System.changedBy");
			}
			
			// Insert sub class type if there are sub classes to be matched.
			if (metaObject.getSubObjects().size() > 0) 
				schema.addColumn(mapper.getSubMetaObjectColumnName());
			
			for (IMetaPrimitive metaPrimitive : metaObject.getNonVirtualDeclaredMetaPrimitives()) 
			{
				// Avoid saving the contents of a filedocument into the database.
				if (IMetaPrimitive.PrimitiveType.Binary.equals(metaPrimitive.getType()) 
						&& metaObject.isFileDocument()
						&& "Contents".equals(metaPrimitive.getName()))
				{
					continue;
				}

				schema.addColumn(metaPrimitive);
			}
			
			// Translate all storage names based on the name-mapper. If they differ from the dravivo name.
			for (ColumnSchema col : schema.getColumnSchemas()) 
			{
				String colName = col.getName();
				// The id column name is already mapped, and the sub type column keeps its own
				// name; all other columns get a mapped database name.
				if (!colName.equals(idColumn) && !colName.equals(mapper.getSubMetaObjectColumnName())) 
				{
					colName = mapper.getColumnName(metaObject.getName(), colName);
					col.setDbName(colName);
				}
			}
			
			tableCache.putTableSchema(metaObject.getName(), schema);
		}
		
		// Use previously defined schema.
		return new DataTable(schema, CrudOperation.CREATE);
	}
	
	@SuppressWarnings("unchecked")
	private List<AssociationState> getAssociations(IMetaObject metaObject)
	{
		List<AssociationState> result = null;
		Collection<? extends IMetaAssociation> associations = metaObject.getDeclaredMetaAssociationsParent();
		if (associations != null && associations.size() > 0) 
		{
			result = new ArrayList<>(associations.size());
			for (IMetaAssociation association : associations)
			{
				String name = association.getName();
				// Owner and changedBy are stored as columns on the root table, so they get no link
				// rows here.
				if (!name.equals("System.changedBy") && !name.equals("System.owner")) 
					result.add(new AssociationState(association));
			}
		}
		
		return result;
	}
	
	private DataTable ensureInsertTable(SqlNameMapper mapper, AssociationState state, IMetaObject child) throws ConnectionBusException 
	{
		DataTable table = state.getInsertTable();
		if (table == null)
		{
			table = createAssociationTable(mapper, state.getAssociation(), child);
			state.setInsertTable(table);
		}
		return table;
	}
	
	protected DataTable createAssociationTable(SqlNameMapper mapper, IMetaAssociation association, IMetaObject metaObject) 
			throws ConnectionBusException 
	{
		AssociationEnd end = new AssociationEnd(core, mapper, association, metaObject);
		// For example association "A" on "B" gives the key "A&B", because one association can map
		// differently for each end type.
		String cacheKey = association.getName() + '&' + metaObject.getName();
		
		MappingRegistry cache = bus.getCache();
		DataTableSchema tableSchema = cache.findTableSchema(cacheKey);
		if (tableSchema == null)
		{
			tableSchema = new DataTableSchema(association.getName());
			tableSchema.setDisplayName(mapper.findAssociationTableName(association));
			// The schema is locked and its column order is source, then target, which addPairRow
			// relies on.
			tableSchema.setLocked(true);
			tableSchema.addColumn(end.getSourceColumn());
			tableSchema.addColumn(end.getTargetColumn());
			cache.putTableSchema(cacheKey, tableSchema);
		}
		DataTable table = new DataTable(tableSchema, CrudOperation.CREATE);
		table.setDescription(mapper.findTableName(end.getTargetObject()));
		return table;
	}
	
	private DataTable ensureRemoveTable(AssociationState state, String joinTableName, AssociationEnd end, boolean oneToN) 
			throws ConnectionBusException
	{
		DataTable removeTable = state.getRemoveTable();
		if (removeTable == null) 
		{
			removeTable = createDeleteTable(joinTableName, end, oneToN);
			state.setRemoveTable(removeTable);
		}
		return removeTable;
	}
	
	/**
	 * Only for 'to merge' state, used when both sides own the association
	 */
	private DataTable ensureLinkTable(AssociationState state, String joinTableName, AssociationEnd end, boolean oneToN) 
			throws ConnectionBusException 
	{
		DataTable table = state.getLinkTable();

		if (table == null)
		{
			table = createDeleteTable(joinTableName, end, oneToN);
			state.setLinkTable(table);
		}
		
		return table;
	}
	
	/**
	 * Creates a delete table for the join table; the target column is only added when not one to n.
	 */
	private DataTable createDeleteTable(String joinTableName, AssociationEnd end, boolean oneToN) throws ConnectionBusException
	{
		DataTableSchema schema = new DataTableSchema(joinTableName);
		schema.addColumn(end.getSourceColumn());
		if (!oneToN) 
			schema.addColumn(end.getTargetColumn());

		return new DataTable(schema, CrudOperation.DELETE);
	}
	
	/**
	 * Holds the lazily created tables of one association for the current batch; each table is
	 * shared by all objects in that batch.
	 */
	class AssociationState
	{
		private final IMetaAssociation association;

		// source/target pairs to insert
		private DataTable insertTable;

		// rows to remove from the join table
		private DataTable removeTable;

		// only used when both sides own the association
		private DataTable linkTable;

		public AssociationState(IMetaAssociation association)
		{
			this.association = association;
		}

		public final IMetaAssociation getAssociation()
		{
			return association;
		}

		public final DataTable getInsertTable()
		{
			return insertTable;
		}

		public void setInsertTable(DataTable insertTable)
		{
			this.insertTable = insertTable;
		}

		public DataTable getRemoveTable()
		{
			return removeTable;
		}

		public void setRemoveTable(DataTable removeTable)
		{
			this.removeTable = removeTable;
		}

		public DataTable getLinkTable()
		{
			return linkTable;
		}

		public void setLinkTable(DataTable linkTable)
		{
			this.linkTable = linkTable;
		}
	}
}
