/*
 * Turns the flat tables of a retrieved DataSetImpl into a linked object graph rooted at the first
 * table, then sets per-column access flags on its rows. process walks the tables in list order.
 * Sub-object tables have their extra columns folded into their parent table, and tables with a
 * parent are linked to it either as identifier lists or as per-row child AssociationTables. Only
 * the root and the child tables created while linking are collected into the set that is bound to
 * the core and secured. Linking can re-point the parent of tables later in the same list, so list
 * order matters.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaObjectAccess;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.core.component.ICore;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class ResultBuilder {

	private final ILogNode logger;
	private final ICore core;

	public ResultBuilder(ICore core) {
		this.core = core;
		logger = core.getLogger("ConnectionBus_Retrieve");
	}

	/**
	 * A data set with no tables raises ConnectionBusRuntimeException. Tables after the first that
	 * are neither sub-object tables nor have a parent are skipped entirely: they are not linked
	 * and not secured.
	 */
	public AssociationTable process(IContext context, IGetRequest request, DataSetImpl dataSet) throws ConnectionBusException {
		
		Set<AssociationTable> tables = new HashSet<AssociationTable>();
		List<AssociationTable> allTables = dataSet.getTables();
		ListIterator<AssociationTable> iterator = allTables.listIterator();
		
		if(!iterator.hasNext()) {
			throw new ConnectionBusRuntimeException("DataSet MUST have at least one table");
		}
		
		AssociationTable rootTable = iterator.next();
		resolveSubObjectNames(rootTable);
		tables.add(rootTable);
		
		// assignAssociatedTables may re-parent tables further down this same list, and the loop
		// sees that change when it reaches them.
		while (iterator.hasNext()) {

			AssociationTable table = iterator.next();
			resolveSubObjectNames(table);

			if (table.isSubMetaObjectTable())
				mergeSubObjectColumns(table);
			else if (hasParentTable(table)) 
				linkAssociatedTable(tables, table, allTables);
		}

		initializeTables(tables);
		applySecurity(context,request, tables);
		
		logger.trace(rootTable);
		return rootTable;
	}

	private boolean hasParentTable(AssociationTable table) {
		return table.getParent() != null;
	}

	/**
	 * Rows whose submetaobjectname value is null or empty keep their current specific table name.
	 * A table without that column is left untouched.
	 */
	private void resolveSubObjectNames(AssociationTable table) {

		// determine subobject type for all rows
		String fieldSubObjectName = "submetaobjectname";
		// check in the table as whole
		if (table.getSchema().hasColumn(fieldSubObjectName)) {

			int index = table.getSchema().getColumnIndex(fieldSubObjectName);

			for (IDataRow row : table) {
				String subObjectName = (String) row.getValue(null, index);
				if (subObjectName != null && !subObjectName.equals(""))
					row.setSpecificTableName(subObjectName);
			}
		}
	}

	/**
	 * Appends each non-key column of the sub-object table to the parent schema as
	 * "<subName>.<column>". It then copies every row's values into the parent row with the same
	 * primary key and tags that parent row with the sub-object name.
	 */
	private void mergeSubObjectColumns(AssociationTable table) throws ConnectionBusException {
		// get parent table
		AssociationTable parent = table.getParent();
		TableDefinition parentSchema = parent.getSchema();
		TableDefinition schema = table.getSchema();
		String name = schema.getName();
		String prefix = name + ".";
		
		List<DataColumn> columns = schema.getColumnSchemas();
		int colCount = columns.size();
		
		// skip primary key
		for (int i = 1; i < colCount; i++) {
			DataColumn column = columns.get(i);
			DataColumn newColumn = parentSchema.addColumn(prefix + column.getName());
			newColumn.setSelectColumnInfos(column.getSelectColumnInfos());
		}

		// The appended block fills the last colCount - 1 positions. Example: the parent had 5
		// columns and the sub table 3 (key plus 2), so newOrdinal is 7 and i = 1 and 2 map to 5
		// and 6.
		int newOrdinal = parentSchema.getColumnCount();
		for (IDataRow row : table) {
			DataRowImpl parentRow = parent.findRow(row.getPrimaryKeyValue());
			parentRow.setSpecificTableName(name);
			for (int i = 1; i < colCount; i++) {
				parentRow.copyValue((DataRowImpl) row, i, newOrdinal - colCount + i);
			}
		}
	}
	
	/**
	 * Picks one of three link shapes. With an associated table, this table is a link table whose
	 * "parent" and "child" columns join parent rows to rows of the associated table. With only an
	 * association name, this table holds the target rows and the parent's own association column
	 * supplies the child keys. Otherwise the "parent" and "child" pairs become identifier lists on
	 * the parent rows.
	 */
	private void linkAssociatedTable(Set<AssociationTable> tables, AssociationTable table, List<AssociationTable> resultSet) throws ConnectionBusException {
		
		// link associated table to parent table
		AssociationTable parent = table.getParent();
		String metaObjectName = parent.getSchema().getName();
		IMetaObject parentMetaObject = MetaLookup.getMetaObject(core, metaObjectName);
		IMetaAssociation association = findAssociation(parentMetaObject, table);
		
		if(table.getAssociatedTable() != null)
			linkParentChild(tables, table, "parent", "child", parent, parentMetaObject, association, table.getAssociatedTable(), resultSet);
		else if(table.getAssociationName() != null)
			linkParentChild(tables, parent, parent.getSchema().getPrimaryKeyColumn().getName(), association.getName(), parent, parentMetaObject, association, table, resultSet);
		else
			linkSimpleAssociation(parent, table, association);
	}
	
	/**
	 * The name is the table's association name, or its schema name when that is null. With
	 * sub-objects present, only the sub-objects are searched, in list order, and the first hit
	 * wins; otherwise the object itself is searched. No match raises
	 * ConnectionBusRuntimeException.
	 */
	private IMetaAssociation findAssociation(IMetaObject object, AssociationTable table) {

		TableDefinition schema = table.getSchema();
		String associationName = table.getAssociationName() != null ? table.getAssociationName() : schema.getName();
		
		IMetaAssociation association = null;
		List<IMetaObject> subObjects = object.getSubObjects();
		if (subObjects.size() > 0) {

			for (IMetaObject subObject : subObjects) {
				if ((association = findAssociationByName(subObject, associationName)) != null)
					break;
			}
		} else
			association = findAssociationByName(object, associationName);

		if (association == null)
			throw new ConnectionBusRuntimeException("No MetaAssociation found with name " + associationName + " for object " + object.getName());

		return association;
	}

	/**
	 * getMetaAssociationParent is tried first; MetaLookup is asked only when it returns null.
	 */
	private IMetaAssociation findAssociationByName(IMetaObject object, String associationName) {
		IMetaAssociation association;
		if ((association = object.getMetaAssociationParent(associationName)) == null)
			association = MetaLookup.getMetaAssociation(object, associationName);
		return association;
	}
	
	private void linkSimpleAssociation(AssociationTable parent, AssociationTable child, IMetaAssociation association) throws ConnectionBusException {
		
		addAssociationColumn(parent.getSchema(), association);
		attachAssociatedRows(parent, child, association);
	}

	/**
	 * An existing column of that name is kept as it is. A new column gets exactly one
	 * SelectColumnInfo for the association, and applyAccessRules later checks that member's rights
	 * for it.
	 */
	private void addAssociationColumn(TableDefinition schema, IMetaAssociation association) throws ConnectionBusException {
		
		String associationName = association.getName();
		DataColumn column = schema.getColumn(associationName);
		if(column == null) {
			
			column = schema.addColumn(associationName);
			SelectColumnInfo info = new SelectColumnInfo(association);
			column.setSelectColumnInfos(new SelectColumnInfo[]{ info });
		}
	}
	
	/**
	 * A parent row that already holds a list gets the new identifiers appended in place. Otherwise
	 * the list from the index is stored directly, one list per parent key. Parent rows without
	 * children keep their value.
	 */
	private void attachAssociatedRows(AssociationTable parent, AssociationTable child, IMetaAssociation association) {
		
		// mapping the parent id to a list of rows
		HashMap<Long, List<IDravivoIdentifier>> mapping = indexChildrenByParent(child);
		
		TableDefinition parentSchema = parent.getSchema();
		DataColumn primaryKeyColumn = parentSchema.getPrimaryKeyColumn();
		String associationName = association.getName();
		
		for (IDataRow row : parent) {
			
			// retrieve the association value list from the parent row
			DataRowImpl dataRow = (DataRowImpl)row;
			List<IDravivoIdentifier> listOfAssociationValues = mapping.get((Long)row.getValue(null, primaryKeyColumn));
			
			if (listOfAssociationValues != null && listOfAssociationValues.size() > 0) {
				
				@SuppressWarnings("unchecked")
				List<IDravivoIdentifier> existingListOfAssociations = (List<IDravivoIdentifier>) dataRow.getValue(null, associationName);
				if (existingListOfAssociations != null) {
					existingListOfAssociations.addAll(listOfAssociationValues);
				} else {
					dataRow.setValue(associationName, listOfAssociationValues);
				}
			}
		}
	}
	
	/**
	 * Groups child ids under the numeric "parent" column value of each row. Example: rows (1, 10),
	 * (1, 11), (2, 12) give {1: [10, 11], 2: [12]}, with each id wrapped by
	 * core.createDravivoIdentifier. Duplicate pairs give duplicate entries.
	 */
	private HashMap<Long, List<IDravivoIdentifier>> indexChildrenByParent(
			AssociationTable child) {
		
		HashMap<Long, List<IDravivoIdentifier>> map = Maps.newHashMap();
		for (IDataRow row : child) {
			
			Long parentKey = ((Number)row.getValue(null, "parent")).longValue();
			List<IDravivoIdentifier> listOfValues;
			if(!map.containsKey(parentKey)) {
				listOfValues = Lists.newArrayList();
				map.put(parentKey, listOfValues);
			}
			else
				listOfValues = map.get(parentKey);
			
			Long childId = ((Number)row.getValue(null, "child")).longValue();
			listOfValues.add(core.createDravivoIdentifier(childId));
		}
		return map;
	}
	
	private void linkParentChild(Set<AssociationTable> tables, AssociationTable table, String parentField, String childField, AssociationTable parentTable, IMetaObject parentMetaObject, IMetaAssociation association, AssociationTable associatedTable, List<AssociationTable> resultSet) throws ConnectionBusException {
		
		TableDefinition parentSchema = parentTable.getSchema();
		TableDefinition associatedSchema = associatedTable.getSchema();
		String associationName = association.getName();
		
		// create mapping of parent to associated child
		HashMap<Long, AssociationTable> mapping = buildChildTables(tables, table, parentField, childField, parentMetaObject, associatedTable, associationName);
		
		// add virtual association field to parent
		ensureAssociationColumn(associationName, association, parentSchema);

		// update all associated rows
		assignAssociatedTables(parentTable, associatedTable, resultSet, associatedSchema, associationName, mapping);
	}
	
	/**
	 * Creates one READ AssociationTable per parent key, parented to the associated table, holding
	 * the rows that key points to. Each new table goes into the tables set, so it is initialized
	 * and secured later.
	 */
	private HashMap<Long, AssociationTable> buildChildTables(Set<AssociationTable> tables,
			AssociationTable table, String parentField, String childField,
			IMetaObject parentMetaObject, AssociationTable associatedTable,
			String associationName) {

		TableDefinition associatedSchema = associatedTable.getSchema();
		HashMap<Long, AssociationTable> mapping = Maps.newHashMap();
		
		for(IDataRow row : table) {
			
			Object childKeyObj = row.getValue(null, childField);
			if(childKeyObj == null) // skip rows without a child reference
				continue;
			
			Long childKey = ((Number)childKeyObj).longValue();
			Long parentKey = ((Number)row.getValue(null, parentField)).longValue();
			
			// get the table of associated rows for this parent
			AssociationTable list = mapping.get(parentKey);
			if(list == null) {
				list = new AssociationTable(associatedSchema, CrudOperation.READ);
				list.setParent(associatedTable);
				list.setSubMetaObjectTable(false);
				mapping.put(parentKey, list);
				if(!tables.contains(list))
					tables.add(list);
			}
			
			// add associated row to list
			DataRowImpl row2 = associatedTable.findRow(childKey);
			// A child key with no matching row is only logged; the pair is left out and the loop
			// continues.
			if(row2 != null)
				list.addRow(row2);
			else {
				String msg = String.format("The association '%s' of object '%s' with data store id '%d' refers to a non-existing object '%s' with data store id '%d'.", associationName, parentMetaObject.getName(), parentKey, associatedSchema.getName(), childKey);
				logger.error(msg);
			}
		}
		return mapping;
	}
	
	private void ensureAssociationColumn(String associationName, IMetaAssociation association, TableDefinition parentSchema) throws ConnectionBusException {
		
		boolean exists = parentSchema.getColumn(associationName) != null;
		if(!exists) {
			DataColumn column = parentSchema.addColumn(associationName);
			SelectColumnInfo info = new SelectColumnInfo(association);
			column.setSelectColumnInfos(new SelectColumnInfo[]{ info });
		}		
	}

	/**
	 * For each parent row with at least one mapped child, this either merges into an
	 * AssociationTable the row already holds under the association name, or stores a new filtered
	 * table. Rows without mapped children keep their value.
	 */
	private void assignAssociatedTables(AssociationTable parentTable, AssociationTable associatedTable, List<AssociationTable> resultSet, TableDefinition associatedSchema, String associationName, HashMap<Long, AssociationTable> mapping) throws ConnectionBusException {

		DataColumn primaryKeyColumn = parentTable.getSchema().getPrimaryKeyColumn();
		
		for(IDataRow parentRow : parentTable) {

			AssociationTable childRows = mapping.get((Long)parentRow.getValue(null, primaryKeyColumn));
			if(childRows != null && childRows.getRowCount() > 0) {

				// the row may already hold an association table
				Object existingAssociationSet = parentRow.getValue(null, associationName);
				if(existingAssociationSet != null && existingAssociationSet instanceof AssociationTable) {

					// merge the association set into the original association set
					mergeAssociatedRows(associatedSchema, associatedTable, (AssociationTable)existingAssociationSet);
					
					// tables whose parent is the associated table now point to the existing association table (or its parent)
					for (AssociationTable t : resultSet) {
						// resultSet is the list that process is still iterating, so tables later
						// in it are linked against the new parent.
						if(t.getParent() == associatedTable)
							t.setParent(((AssociationTable)existingAssociationSet).getParent() != null ? ((AssociationTable)existingAssociationSet).getParent() : ((AssociationTable)existingAssociationSet));
					}
				} else {
					// replace existing field with this table instead
					AssociationTable filteredChildRows = createFilteredTable(childRows, associatedTable);
					((DataRowImpl)parentRow).setValue(associationName, filteredChildRows);
				}
			}
		}
	}
	
	/**
	 * Keeps childRows' schema and parent but orders the rows by their position in associatedTable.
	 * Example: associatedTable ordered C, A, B with childRows holding A and C gives C, A. A child
	 * listed twice by the link table appears once.
	 */
	private AssociationTable createFilteredTable(AssociationTable childRows, AssociationTable associatedTable) {
		AssociationTable filteredChildRows = new AssociationTable(childRows.getSchema(), CrudOperation.READ);
		filteredChildRows.setParent(childRows.getParent());
		filteredChildRows.setSubMetaObjectTable(false);
		
		// filter childTable against result set
		for(IDataRow subRow : associatedTable) {
			DataRowImpl row = childRows.findRow(subRow.getPrimaryKeyValue());
			if(row != null)
				filteredChildRows.addRow(row);
		}
		return filteredChildRows;
	}
	
	/**
	 * Widens the held table's schema first, so its rows have every column the copy below writes by
	 * name. Associated rows whose key is absent from the held table are ignored.
	 */
	private void mergeAssociatedRows(TableDefinition associatedSchema, AssociationTable associatedTable, AssociationTable associationSetTable) throws ConnectionBusException {
		copyMissingColumns(associatedSchema, associationSetTable.getSchema());
		
		for(IDataRow assocRow : associatedTable) {
			
			DataRowImpl assocRow2 = (DataRowImpl)assocRow;
			DataRowImpl originalRow = associationSetTable.findRow(assocRow2.getPrimaryKeyValue());
			if(originalRow != null) {
				copyNonKeyValues(associatedSchema, assocRow2, originalRow);
				mergeAccessRules(assocRow2, originalRow);
			}
		}
	}
	
	private void copyMissingColumns(TableDefinition parent, TableDefinition child) throws ConnectionBusException {
		
		// add the columns the child schema lacks: exclude the primary key column
		for(DataColumn column : parent.getColumnSchemas()) {
			if(!column.isPrimaryKey() && !child.hasColumn(column.getName())) {
				DataColumn newColumn = column.copy();
				child.addColumn(newColumn);
			}
		}		
	}
	
	/**
	 * Values are written by column name, and nulls overwrite too, so b ends up with a's non-key
	 * data.
	 */
	private void copyNonKeyValues(TableDefinition schema, DataRowImpl a, DataRowImpl b) {
		
		// copy all values of the row, except the keys
		for(DataColumn column : schema.getColumnSchemas()) {
			if(!column.isPrimaryKey()) {
				b.setValue(column.getName(), a.getValue(null, column));
			}
		}
	}
	
	/**
	 * When a has rules, b gets a new list with a's rules first and b's previous rules after them,
	 * duplicates kept. When a has none, b is unchanged.
	 */
	private void mergeAccessRules(DataRowImpl a, DataRowImpl b) {
		// retain access keys
		if(a.getAccessRules() != null) {
			List<MetaObjectAccess> keys = Lists.newArrayList();
			keys.addAll(a.getAccessRules());
			if(b.getAccessRules() != null) {
				keys.addAll(b.getAccessRules());
			}
			b.setAccessRules(keys);
		}
	}
	
	/**
	 * Only collected tables are visited; sub-object tables already folded into their parent are
	 * not.
	 */
	private void initializeTables(Set<AssociationTable> set) {
		
		for(AssociationTable table : set) {
			table.bindCore(core);
			table.resolveCore(core);
		}
	}
	
	/**
	 * Sudo contexts skip the pass completely. A system session or a request with security disabled
	 * gives every column of every row setAccess(true, true); otherwise flags come from the rules
	 * of the row's specific object. Each handled row is marked dirty, and dirty rows are skipped,
	 * so a row object met again in another table is not processed a second time and its rules are
	 * not appended twice.
	 */
	private void applySecurity(IContext context, IGetRequest request, Set<AssociationTable> tables) {
		
		if(context.isSudo())
			return;

		boolean denyAll = context.getSession().isSystemSession() || request.isSecurityDisabled();

		// Keyed by specific table name and shared by all rows in this call, so each object's rules
		// are built only once here.
		Map<String, List<MetaObjectAccess>> cachedAccessRules = new HashMap<String, List<MetaObjectAccess>>();
		Iterator<AssociationTable> iterator = tables.iterator();
		while (iterator.hasNext()) {
			
			for(DataRowImpl dataRow: iterator.next().getRows()) {
				
				// apply access rules to row
				if(!dataRow.isDirty()) {
					
					
					if(denyAll)
						denyAllAccess(dataRow);
					else {
						
						List<MetaObjectAccess> accessRules = getAccessRulesForRow(context, dataRow, cachedAccessRules);
						List<MetaObjectAccess> errors = dataRow.getAccessRules();
						if (errors == null) {
							// A row with no rules takes the cached list itself, so all such rows
							// of one object share a single list instance. Rows that already carry
							// rules, for example from mergeAccessRules, get the cached rules
							// appended instead.
							errors = accessRules;
							dataRow.setAccessRules(errors);
						} else {
							errors.addAll(accessRules);
						}
						applyAccessRules(dataRow, errors);
					}
					
					dataRow.setDirty(true);
				}
			}
		}
	}
	
	/**
	 * Sets two flags per column from its SelectColumnInfo set: null gives (false, false) and an
	 * empty set gives (true, true). Otherwise each flag is true only if every member is creatable
	 * (for the first) or deletable (for the second) under at least one rule. Example: members a
	 * and b, with R1 creatable on a and R2 on b, make the first flag true even though no single
	 * rule covers both.
	 */
	private void applyAccessRules(DataRowImpl dataRow, List<MetaObjectAccess> errors) {

		for(DataColumn column : dataRow.getRowSchema().getColumnSchemas()) {
			
			Set<SelectColumnInfo> columnMembers = column.getSelectColumnInfos();
			
			if(columnMembers == null) 
				dataRow.setAccess(column.getIndex(), false, false);
			else if(columnMembers.size() == 0) 
				dataRow.setAccess(column.getIndex(), true, true);
			else
				dataRow.setAccess(column.getIndex(), allMembersCreatable(columnMembers, errors), allMembersDeletable(columnMembers, errors));
		}		
	}

	/**
	 * Gives every column the same (true, true) result that applyAccessRules gives a column with an
	 * empty SelectColumnInfo set.
	 */
	private void denyAllAccess(DataRowImpl dataRow) {

		for(DataColumn column : dataRow.getRowSchema().getColumnSchemas()) {
			dataRow.setAccess(column.getIndex(), true, true);
		}		
	}
	private boolean allMembersCreatable(Set<SelectColumnInfo> columnMembers, List<MetaObjectAccess> errors) {

		for(SelectColumnInfo info : columnMembers) {
			if(!isCreatable(info.getMemberName(), errors))
				return false;
		}
		return true;
	}
	
	/**
	 * An empty rule list yields false; any single rule naming the member is enough for true.
	 */
	private boolean isCreatable(String memberName, List<MetaObjectAccess> errors) {
		for(MetaObjectAccess key : errors)
			if(key.isCreatableMember(memberName))
				return true;
		return false;
	}

	private boolean allMembersDeletable(Set<SelectColumnInfo> columnMembers, List<MetaObjectAccess> errors) {

		for(SelectColumnInfo info : columnMembers) {
			if(!isDeletable(info.getMemberName(), errors))
				return false;
		}
		return true;
	}
	
	private boolean isDeletable(String memberName, List<MetaObjectAccess> errors) {
		for(MetaObjectAccess key : errors)
			if(key.isDeletableMember(memberName))
				return true;
		return false;
	}
	
	/**
	 * The result is the object's own rules, copied so the meta object's list is never changed, or
	 * an empty list when there are none. For each association column not already creatable, it
	 * adds the rules of the association's parent object, narrowed to that one member. Columns with
	 * no association found, or with an association owned by both sides, add nothing.
	 */
	private List<MetaObjectAccess> getAccessRulesForRow(IContext context, DataRowImpl dataRow,	Map<String, List<MetaObjectAccess>> cachedAccessRules) {
		
		List<MetaObjectAccess> accessRules;
		String metaObjectName = dataRow.getSpecificTableName();
		// lookup cached access rules for the row's associated object
		accessRules = cachedAccessRules.get(metaObjectName);
		if (accessRules != null) {
			return accessRules;
		}
		
		// not cached -> fetch rules for the current object
		IMetaObject metaObject = MetaLookup.getMetaObject(core, metaObjectName);
		List<MetaObjectAccess> dynamicAccessRules = metaObject.getMetaObjectAccessesWithoutXPath(context);
		// work on a copy of the object's rules
		if (dynamicAccessRules != null)
			accessRules = new ArrayList<MetaObjectAccess>(dynamicAccessRules);
		else
			accessRules = new ArrayList<MetaObjectAccess>();

		// fetch rules for the reference members of the current object
		for (DataColumn column : dataRow.getRowSchema().getColumnSchemas()) {
			if (column.isPrimaryKey() || column.getMetaPrimitive() != null)
				continue; // primitive or primary key
			
			// if create access on this column is already set, don't look for effective creatable
			if (isCreatable(column.getName(), accessRules)) {
				continue;
			}
			IMetaAssociation ma = MetaLookup.getMetaAssociation(metaObject, column.getName());
			if (ma == null || IMetaAssociation.AssociationOwner.BOTH.equals(ma.getOwner()))
				continue; // no association, or owned by both sides
			
			List<MetaObjectAccess> tempList = new ArrayList<MetaObjectAccess>(
					ma.getParent()
						.getMetaObjectAccessesWithoutXPath(context));
			List<MetaObjectAccess> list = new ArrayList<MetaObjectAccess>(tempList.size());
			for (MetaObjectAccess key : tempList) {
				MetaObjectAccess restrictedKey = restrictAccessToMember(key, column.getName());
				if (restrictedKey != null) {
					list.add(restrictedKey);
				}
			}
			
			accessRules.addAll(list);
		}
		
		cachedAccessRules.put(metaObjectName, accessRules);
		return accessRules;
	}
	
	/**
	 * Creates a copy of the given access key that only grants access to the given member.
	 * @param key {@link MetaObjectAccess}
	 * @param memberName Member name
	 * @return A restricted {@link MetaObjectAccess}, or null if the member is not creatable by the key
	 */
	private MetaObjectAccess restrictAccessToMember(MetaObjectAccess key, String memberName) {
		MetaObjectAccess restrictedKey = null;
		if (key.isCreatableMember(memberName)) {
			// A key that can delete the member but cannot create it yields null. Delete rights are
			// copied only for this member.
			restrictedKey = new MetaObjectAccess(key.getId(), key.isAllowCreate(), key.isAllowDelete(), 
					key.getXpathConstraint(), key.getAllowedUserRoles());
			restrictedKey.addCreatableMember(memberName);
			if (key.isDeletableMember(memberName))
				restrictedKey.addDeletableMember(memberName);
			// restricted rights should be copied to the restricted key
			restrictedKey.setRestrictedMembers(key.getRestrictedMembers());
		}
		return restrictedKey;
	}
}
