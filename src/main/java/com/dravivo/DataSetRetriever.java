package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaObjectAccess;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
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
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Turns a DataSet of flat tables into a tree rooted at the first table, merging inheritance
 * tables, linking associations and setting per-column access. Tables are handled in list order, so
 * a table's parent must come before it.
 */
public class DataSetRetriever {

  private final ILogNode logger;
  private final ICore core;

  public DataSetRetriever(ICore core) {
    this.core = core;
    logger = core.getLogger("ConnectionBus_Retrieve");
  }

  /**
   * Links the tables of the DataSet in their order to the first table and applies the access rules of the context.
   *
   * @param input DataSet whose first table holds the requested objects.
   * @return the first table with all the related data linked.
   */
  public DataTable retrieve(final IContext context, final IGetRequest getRequest, DataSetImpl input)
      throws ConnectionBusException {
    // Collects every table whose rows are returned, so conversion and security run once per table
    // at the end. The main table is added even when empty.
    HashSet<DataTable> notEmptyTables = new HashSet<>();
    List<DataTable> tables = input.getTables();
    ListIterator<DataTable> iter = tables.listIterator();
    if (!iter.hasNext()) {
      throw new ConnectionBusRuntimeException("DataSet MUST have at least one table");
    }

    // The first table is the main one, it denotes the type of requested object.
    DataTable mainTable = iter.next();
    applySubMetaObjectNames(mainTable);
    notEmptyTables.add(mainTable); //Always return main data object even if without data.
    // Each table is handled by its shape: a complete table is merged into its parent, a table
    // without a parent is skipped, and any other table is linked as an association.
    while (iter.hasNext()) {
      DataTable table = iter.next();
      applySubMetaObjectNames(table);
      if (table.isComplete()) {
        mergeChildTable(table);
        continue;
      }
      if (!hasParentTable(table)) {
        continue;
      }
      linkAssociation(notEmptyTables, table, tables);
    }
    // Key conversion must come before security, because access rules are looked up per row by
    // specific table name.
    finalizeDataSets(notEmptyTables);
    applySecurity(context, getRequest, notEmptyTables);

    logger.trace(mainTable);

    return mainTable;
  }

  private boolean hasParentTable(DataTable table) {
    return table.getPreviousTable() != null;
  }

  /**
   * Checks that the table contains the "submetaobjectname" column and updates the table name of all rows. Note that
   * null and empty values are ignored, the current table name is not overwritten.
   */
  private void applySubMetaObjectNames(DataTable table) {
    final String SUB_META_OBJECT_COLUMN_NAME = "submetaobjectname";
    DataTableSchema schema = table.getDataTableSchema();
    if (schema.hasColumn(SUB_META_OBJECT_COLUMN_NAME)) {
      int idx = schema.getColumnIndex(SUB_META_OBJECT_COLUMN_NAME);
      for (IDataRow row : table) {
        // Rows with a null or empty name keep their current table name.
        String subMetaObjectName = (String) row.getValue(null, idx);
        if (subMetaObjectName != null && !subMetaObjectName.equals("")) {
          row.setSpecificTableName(subMetaObjectName);
        }
      }
    }
  }

  /**
   * Adds the child's non-key columns to the parent schema under the prefix "childName." and copies
   * each child row's values into the parent row with the same primary key. For example, with 3
   * child columns and a parent that then has 7 columns, child column 1 goes to index 5 and column
   * 2 to index 6.
   */
  private void mergeChildTable(DataTable childTable) throws ConnectionBusException {
    // This method copies all the data and the schema of the table to its parent.
    DataTable parent = childTable.getPreviousTable();
    DataTableSchema parentSchema = parent.getDataTableSchema();
    DataTableSchema childSchema = childTable.getDataTableSchema();
    String tableName = childSchema.getName();
    String colNamePrefix = tableName + ".";
    List<ColumnSchema> childColumnSchemas = childSchema.getColumnSchemas();
    int cols = childColumnSchemas.size();
    // Only copy non primary key columns. Primary key (id) is already in parent table.
    for (int c = 1; c < cols; c++) {
      ColumnSchema columnSchema = childColumnSchemas.get(c);
      parentSchema.addColumn(colNamePrefix + columnSchema.getName()).setAssociations(columnSchema.getAssociations());
    }
    // Read after the columns are added, so startPos - cols + c points into the block just
    // appended. This only holds if addColumn appends at the end.
    int startPos = parentSchema.getColumnCount();
    for (IDataRow rowTo : childTable) {
      // Every child row must have a parent row with the same key; a missing one fails on the next
      // line.
      DataRowImpl rowFrom = parent.findRow(rowTo.getPrimaryKeyValue());
      rowFrom.setSpecificTableName(tableName); // submetaobjectname
      for (int c = 1; c < cols; c++) {
        rowFrom.copyValue((DataRowImpl) rowTo, c, startPos - cols + c);
      }
    }
  }

  /**
   * Chooses a link strategy by table shape. A table with a next table is a many-to-many link table
   * of parent and child ids. A named table holds several associated rows keyed back to the parent.
   * Otherwise the table holds one association's parent and child id pairs.
   */
  private void linkAssociation(HashSet<DataTable> notEmptyTables, DataTable table, List<DataTable> tables)
      throws ConnectionBusException {
    DataTable parent = table.getPreviousTable();
    String parentMetaName = parent.getDataTableSchema().getName();
    IMetaObject metaObject = MetaLookup.getMetaObject(core, parentMetaName);
    IMetaAssociation metaAssociation = findAssociation(metaObject, table);

    DataTable rightSibling = table.getNextTable();
    if (rightSibling != null) {
      // The table is relation table between associations. (many-to-many)
      linkAssociatedRows(notEmptyTables, table, "parent", "child", parent, metaObject, metaAssociation, rightSibling,
          tables);
    } else if (table.getTableName() != null) {
      // DataSet contains multiple associated tables for one instance. (one instance to one-to-many)
      linkAssociatedRows(notEmptyTables, parent, parent.getDataTableSchema().getPrimaryKeyColumn().getName(),
          metaAssociation.getName(), parent, metaObject, metaAssociation, table, tables);
    } else {
      // DataSet contains one associated tables for one instance (one instance to one-to-one).
      linkSingleAssociation(parent, table, metaAssociation);
    }
  }

  /**
   * The association is looked up under the table name if set, else the schema name. For an entity
   * with subtypes, each subtype is tried in order and the first match wins. Throws when nothing
   * matches.
   */
  private IMetaAssociation findAssociation(IMetaObject metaObject, DataTable table) {
    DataTableSchema ds = table.getDataTableSchema();
    String associationName = table.getTableName() != null ? table.getTableName() : ds.getName();
    List<? extends IMetaObject> subObjects = metaObject.getSubObjects();
    IMetaAssociation result = null;
    if (subObjects.size() > 0) {
      for (IMetaObject subObject : subObjects) {
        result = findAssociationByName(subObject, associationName);
        if (result != null) {
          break;
        }
      }
    } else {
      result = findAssociationByName(metaObject, associationName);
    }
    if (result == null) {
      throw new ConnectionBusRuntimeException("No MetaAssociation found with name " + associationName + " for object " +
          metaObject.getName());
    }
    return result;
  }

  private IMetaAssociation findAssociationByName(IMetaObject metaObject, final String associationName) {
    IMetaAssociation result = metaObject.getMetaAssociationParent(associationName);
    if (result == null) {
      result = MetaLookup.getMetaAssociation(metaObject, associationName);
    }
    return result;
  }

  private void linkSingleAssociation(DataTable parent, DataTable table, IMetaAssociation metaAssociation)
      throws ConnectionBusException {
    DataTableSchema parentSchema = parent.getDataTableSchema();
    ensureAssociationColumn(parentSchema, metaAssociation);
    linkListAssociation(parent, table, metaAssociation);
  }

  // If the column for the association with the specific name is not in the schema then it is added.
  private void ensureAssociationColumn(DataTableSchema parentSchema, IMetaAssociation metaAssociation)
      throws ConnectionBusException {
    String associationName = metaAssociation.getName();
    ColumnSchema associationColumnSchema = parentSchema.findColumnSchema(associationName);
    if (associationColumnSchema == null) {
      associationColumnSchema = parentSchema.addColumn(associationName);
      associationColumnSchema.addAssociations(new AssociationReference(metaAssociation));
    }
  }

  /**
   * Appends child identifiers to each parent row's association value. A list already set by an
   * earlier table is extended in place, not replaced.
   */
  private void linkListAssociation(DataTable parent, DataTable table, IMetaAssociation metaAssociation) {
    // Read the child -> parent relationship info to group by parent ID
    HashMap<Long, List<IDravivoIdentifier>> parentToChildren = groupChildIdsByParent(table);

    ColumnSchema primaryKey = parent.getDataTableSchema().getPrimaryKeyColumn();
    String associationName = metaAssociation.getName();
    for (IDataRow row : parent) {
      DataRowImpl parentRow = (DataRowImpl) row;
      // Parents with no child rows are left untouched, so their association value stays null
      // rather than an empty list.
      List<IDravivoIdentifier> listIds = parentToChildren.get((Long) row.getValue(null, primaryKey));
      if (listIds != null && listIds.size() > 0) {
        List<IDravivoIdentifier> existingIds = (List<IDravivoIdentifier>) parentRow.getValue(null, associationName);
        if (existingIds != null) {
          existingIds.addAll(listIds);
        } else {
          parentRow.setValueByName(associationName, listIds);
        }
      }
    }
  }

  /**
   * Create a HashMap with parent id as key and linked children.
   *
   * @param table A children table with parent column.
   * @return parent id -> children ids.
   */
  private HashMap<Long, List<IDravivoIdentifier>> groupChildIdsByParent(DataTable table) {
    // Child table rows must carry numeric "parent" and "child" columns; a null in either fails on
    // unboxing.
    HashMap<Long, List<IDravivoIdentifier>> parentToChildIds = Maps.newHashMap();
    for (IDataRow childRow : table) {
      Long parentId = ((Number) childRow.getValue(null, "parent")).longValue();
      List<IDravivoIdentifier> list;
      if (!parentToChildIds.containsKey(parentId)) {
        list = Lists.newArrayList();
        parentToChildIds.put(parentId, list);
      } else {
        list = parentToChildIds.get(parentId);
      }
      Long childId = ((Number) childRow.getValue(null, "child")).longValue();
      list.add(core.createDravivoIdentifier(childId.longValue()));
    }
    return parentToChildIds;
  }

  /**
   * Links an association value to its parent.
   *
   * @param associationSourceTable  DataTable that contains rows that are associated to their parent.
   * @param associationSourceParent A column name that contains parent database identifiers in associationSourceTable.
   * @param associationSourceChild  A column name that contains child database identifiers in associationSourceTable.
   * @param table                   DataTable that contains all the data of the associated objects to parent.
   * @throws ConnectionBusException
   */
  private void linkAssociatedRows(HashSet<DataTable> notEmptyTables, DataTable associationSourceTable,
                                  String associationSourceParent, String associationSourceChild, DataTable parent, IMetaObject metaObject,
                                  IMetaAssociation metaAssociation, DataTable table, List<DataTable> tables) throws ConnectionBusException {
    // Find all associated instances.

    DataTableSchema parentSchema = parent.getDataTableSchema();
    DataTableSchema associationSchema = table.getDataTableSchema();

    String associationName = metaAssociation.getName();

    HashMap<Long, DataTable> parentToAssociationDataSetMap = buildAssociatedTables(notEmptyTables,
        associationSourceTable, associationSourceParent, associationSourceChild, metaObject, table, associationName);
    ensureAssociationColumnNamed(associationName, metaAssociation, parentSchema);
    assignAssociatedRows(parent, table, tables, associationSchema, associationName, parentToAssociationDataSetMap);
  }

  /**
   * Builds an association map that maps parent ID to its associated rows.
   */
  private HashMap<Long, DataTable> buildAssociatedTables(HashSet<DataTable> notEmptyTables, DataTable linkTable,
                                                         String parentIdColumn, String childIdColumn,
                                                         IMetaObject metaObject, DataTable table, String associationName) {
    DataTableSchema associationSchema = table.getDataTableSchema();

    HashMap<Long, DataTable> parentToAssociationDataSetMap = Maps.newHashMap();

    for (IDataRow associationRow : linkTable) {
      Object childIdValue = associationRow.getValue(null, childIdColumn);
      // Link rows with no child are skipped, so a parent whose only link rows are empty gets no
      // entry.
      if (childIdValue == null) {
        continue;
      }
      Long childId = ((Number) childIdValue).longValue();
      Long parentId = ((Number) associationRow.getValue(null, parentIdColumn)).longValue();
      DataTable associationDataSet = parentToAssociationDataSetMap.get(parentId);
      if (associationDataSet == null) {
        // One table per parent, all sharing the associated schema. Each is added to notEmptyTables
        // so it also gets key conversion and security.
        associationDataSet = new DataTable(associationSchema, CrudOperation.READ);
        associationDataSet.setPreviousTable(table);
        associationDataSet.setValidateSchema(false); // Table could contain "extra" columns that are not known by the schema
        parentToAssociationDataSetMap.put(parentId, associationDataSet);
        if (!notEmptyTables.contains(associationDataSet)) {
          notEmptyTables.add(associationDataSet);
        }
      }

      DataRowImpl referredRow = table.findRow(childId);
      if (referredRow != null) {
        associationDataSet.addRow(referredRow);
      } else {
        String messageTemplate = "The association '%s' of object '%s' with data store id '%d' refers to a non-existing " +
            "object '%s' with data store id '%d'.";
        String message = String.format(messageTemplate, associationName, metaObject.getName(), parentId,
            associationSchema.getName(), childId);
        logger.error(message);
      }
    }
    return parentToAssociationDataSetMap;
  }

  // If the column for the association with the specific name is not in the schema then it is added.
  private void ensureAssociationColumnNamed(String associationName, IMetaAssociation metaAssociation,
                                            DataTableSchema parentSchema) throws ConnectionBusException {
    boolean hasAssociationColumn = parentSchema.findColumnSchema(associationName) != null;
    if (!hasAssociationColumn) {
      ColumnSchema associationColumnSchema = parentSchema.addColumn(associationName);
      associationColumnSchema.addAssociations(new AssociationReference(metaAssociation));
    }
  }

  private void assignAssociatedRows(DataTable parent, DataTable table, List<DataTable> tables,
                                    DataTableSchema associationSchema, String associationName,
                                    HashMap<Long, DataTable> parentToAssociationDataSetMap) throws ConnectionBusException {
    ColumnSchema primaryKey = parent.getDataTableSchema().getPrimaryKeyColumn();
    for (IDataRow row : parent) {
      DataRowImpl parentRow = (DataRowImpl) row;
      DataTable associations = parentToAssociationDataSetMap.get((Long) row.getValue(null, primaryKey));
      if (associations != null && associations.getRowCount() > 0) {
        Object existingValue = parentRow.getValue(null, associationName);
        // When an earlier table already linked this association, its rows are updated in place and
        // later tables that pointed at this one are redirected to the existing table. This keeps
        // their links attached to the tree that is returned.
        if (existingValue != null && existingValue instanceof DataTable) {
          //The previous existence is checked.
          DataTable existingAssociations = (DataTable) existingValue;
          mergeRows(associationSchema, table, existingAssociations);
          for (DataTable next : tables) {
            if (next.getPreviousTable() == table) {
              next.setPreviousTable(existingAssociations.getPreviousTable() != null ?
                  existingAssociations.getPreviousTable() :
                  existingAssociations);
            }
          }
        } else {
          // Keeps only the rows whose key also occurs in the full associated table, in that
          // table's row order.
          DataTable existingAssociations = createFilteredDataSet(associations, table);
          parentRow.setValueByName(associationName, existingAssociations);
        }
      }
    }
  }

  /**
   * Creates a new table with the rows of associations whose primary keys occur in table.
   */
  private DataTable createFilteredDataSet(DataTable associations, DataTable table) {
    DataTable associationDataSet = new DataTable(associations.getDataTableSchema(), CrudOperation.READ);
    associationDataSet.setPreviousTable(associations.getPreviousTable());
    associationDataSet.setValidateSchema(false); // Table could contain "extra" columns that are not known by the schema
    for (IDataRow dataRow : table) {
      DataRowImpl refRow = associations.findRow(dataRow.getPrimaryKeyValue());
      if (refRow != null) {
        associationDataSet.addRow(refRow);
      }
    }
    return associationDataSet;
  }

  private void mergeRows(DataTableSchema associationSchema, DataTable table, DataTable existingAssociations)
      throws ConnectionBusException {
    addMissingColumns(associationSchema, existingAssociations.getDataTableSchema());
    for (IDataRow row : existingAssociations) {
      DataRowImpl existingDataRow = (DataRowImpl) row;
      DataRowImpl replacingDataRow = table.findRow(existingDataRow.getPrimaryKeyValue());
      if (replacingDataRow != null) {
        copyNonKeyValues(associationSchema, replacingDataRow, existingDataRow);

        mergeAccessLists(replacingDataRow, existingDataRow);
      }
    }
  }

  private void addMissingColumns(DataTableSchema associationSchema, DataTableSchema existingSchema)
      throws ConnectionBusException {
    // The newly found rows may contain columns that are not in the existing one, adding those from newly found rows.
    for (ColumnSchema missingColumnSchema : associationSchema.getColumnSchemas()) {
      if (!missingColumnSchema.isPrimaryKey() && !existingSchema.hasColumn(missingColumnSchema.getName())) {
        ColumnSchema columnSchemaClone = missingColumnSchema.copy();
        existingSchema.addColumnSchema(columnSchemaClone);
      }
    }
  }

  private void copyNonKeyValues(DataTableSchema associationSchema, DataRowImpl replacingDataRow,
                                DataRowImpl existingDataRow) {
    // Copies the non key values of the newly found row into the existing row.
    for (ColumnSchema columnSchema : associationSchema.getColumnSchemas()) {
      if (!columnSchema.isPrimaryKey()) {
        existingDataRow.setValueByName(columnSchema.getName(), replacingDataRow.getValue(null, columnSchema));
      }
    }
  }

  /**
   * Both access rule lists are concatenated into a new list, so neither source list is modified.
   */
  private void mergeAccessLists(DataRowImpl replacingDataRow, DataRowImpl existingDataRow) {
    // The access rules of the newly found row are added to those of the existing row.
    List<MetaObjectAccess> errors = replacingDataRow.getAccessRules();
    if (errors != null) {
      ArrayList<MetaObjectAccess> arrayList = Lists.newArrayList();
      arrayList.addAll(errors);
      if (existingDataRow.getAccessRules() != null) {
        arrayList.addAll(existingDataRow.getAccessRules());
      }
      existingDataRow.setAccessRules(arrayList);
    }
  }

  private void finalizeDataSets(HashSet<DataTable> notEmptyTables) {
    for (DataTable table : notEmptyTables) {
      table.convertPrimaryKeys(core);
      table.convertSystemColumns(core);
    }
  }

  private void applySecurity(final IContext context, final IGetRequest getRequest,
                             HashSet<DataTable> notEmptyTables) {
    // Sudo contexts skip access marking entirely, so their rows keep their current access and
    // dirty flags.
    if (context.isSudo()) {
      return;
    }

    // Applying access rules -- first grant full access to rows based on session/request flags or retrieve rules as necessary
    boolean grantFullAccess = context.getSession().isSystemSession() || getRequest.isSecurityDisabled();

    // Access rules cache for this GET request by entity name.
    HashMap<String, List<MetaObjectAccess>> rules = new HashMap<>();

    for (DataTable table : notEmptyTables) {
      for (DataRowImpl row : table.getRows()) {
        // The dirty flag marks rows already handled. A row shared by several tables gets its rules
        // applied only once.
        if (!row.isDirty()) {
          if (grantFullAccess) {
            grantFullAccess(row);
          } else {
            List<MetaObjectAccess> ruleList = getAccessRules(context, row, rules);
            List<MetaObjectAccess> abilities = row.getAccessRules();
            // The cached rule list becomes the row's own list here. A later addAll on a row with
            // existing access rules does not touch the cache.
            if (abilities == null) {
              abilities = ruleList;
              row.setAccessRules(abilities);
            } else {
              abilities.addAll(ruleList);
            }

            applyAccessRules(row, abilities);
          }

          row.setDirty(true);
        }
      }
    }
  }

  private void applyAccessRules(DataRowImpl row, List<MetaObjectAccess> accessList) {
    // Using the member access rights to determine the values that the context can access
    DataTableSchema tableSchema = row.getTableSchema();
    for (ColumnSchema columnSchema : tableSchema.getColumnSchemas()) {
      Set<AssociationReference> associations = columnSchema.getAssociations();
      // A null association set means no access and an empty one means full access, so the two must
      // not be conflated.
      if (associations == null) { // If no associations, then no access so false.
        row.setAccess(columnSchema.getIndex(), false, false);
      } else if (associations.size() == 0) { // If there are no association then full access
        row.setAccess(columnSchema.getIndex(), true, true);
      } else {
        row.setAccess(columnSchema.getIndex(), hasAllReadAccess(associations, accessList),
            hasAllWriteAccess(associations, accessList));
      }
    }
  }

  private void grantFullAccess(DataRowImpl row) {
    for (ColumnSchema columnSchema : row.getTableSchema().getColumnSchemas()) {
      row.setAccess(columnSchema.getIndex(), true, true);
    }
  }

  private boolean hasAllReadAccess(Set<AssociationReference> associations, List<MetaObjectAccess> rules) {
    for (AssociationReference reference : associations) {
      if (!hasReadAccess(reference.getMemberName(), rules)) {
        return false;
      }
    }
    return true;
  }

  private boolean hasReadAccess(String memberName, List<MetaObjectAccess> rules) {
    for (MetaObjectAccess rule : rules) {
      if (rule.providesReadAccess(memberName)) {
        return true;
      }
    }
    return false;
  }

  private boolean hasAllWriteAccess(Set<AssociationReference> associations, List<MetaObjectAccess> rules) {
    for (AssociationReference reference : associations) {
      if (!hasWriteAccess(reference.getMemberName(), rules)) {
        return false;
      }
    }
    return true;
  }

  private boolean hasWriteAccess(String memberName, List<MetaObjectAccess> rules) {
    for (MetaObjectAccess rule : rules) {
      if (rule.providesWriteAccess(memberName)) {
        // One possibility found without errors so true.
        // No need to check the rest.
        return true;
      }
    }
    return false;
  }

  /**
   * Rules are cached per entity name for this request only. Beyond the entity's own rules, each
   * association column the entity cannot read is given the rights the associated entity grants
   * on that member, unless the association is owned by both sides.
   */
  private List<MetaObjectAccess> getAccessRules(final IContext context, DataRowImpl row,
                                                 HashMap<String, List<MetaObjectAccess>> rules) {
    final String entityName = row.getSpecificTableName();
    List<MetaObjectAccess> accessRight = rules.get(entityName);
    if (accessRight != null) {
      return accessRight;
    }
    IMetaObject metaObject = MetaLookup.getMetaObject(core, entityName);
    List<MetaObjectAccess> metaRules = (List<MetaObjectAccess>) metaObject.getMetaObjectAccessesWithoutXPath(context);
    accessRight = metaRules != null ? new ArrayList<>(metaRules) : new ArrayList<>();
    for (ColumnSchema columnSchema : row.getTableSchema().getColumnSchemas()) {
      if (columnSchema.isPrimaryKey() || columnSchema.getMetaPrimitive() != null) {
        continue;
      }

      if (hasReadAccess(columnSchema.getName(), accessRight)) {
        continue;
      }

      IMetaAssociation association = MetaLookup.getMetaAssociation(metaObject, columnSchema.getName());
      if (association == null) {
        continue;
      }

      if (IMetaAssociation.AssociationOwner.BOTH.equals(association.getOwner())) {
        continue;
      }

      IMetaObject associatedObject = association.getParent();

      List<MetaObjectAccess> associatedEntityPermissions = (List<MetaObjectAccess>) associatedObject.getMetaObjectAccessesWithoutXPath(context);
      List<MetaObjectAccess> inverseRules = new ArrayList<>(associatedEntityPermissions.size());
      for (MetaObjectAccess orig : associatedEntityPermissions) {
        MetaObjectAccess copyRule = copyAccessRuleForMember(orig, columnSchema.getName());
        if (copyRule != null) {
          inverseRules.add(copyRule);
        }
      }

      accessRight.addAll(inverseRules);

    }

    rules.put(entityName, accessRight);
    return accessRight;
  }

  /**
   * Returns null when the source does not allow read on the member, so only rules that grant
   * read are carried over.
   */
  private MetaObjectAccess copyAccessRuleForMember(MetaObjectAccess source, String newMember) {
    MetaObjectAccess result = null;
    if (!source.providesReadAccess(newMember)) {
      return result;
    }
    result = new MetaObjectAccess(source.getId(), source.isAllowCreate(), source.isAllowDelete(),
        source.getXpathConstraint(), source.getAllowedUserRoles());
    result.addReadAccessMember(newMember);
    if (source.providesWriteAccess(newMember)) {
      result.addWriteAccessMember(newMember);
    }
    // Carries over the source's ids of rules with the same XPath constraint.
    result.setIdsOfSameXPathConstraints(source.getIdsOfSameXPathConstraints());
    return result;
  }
}
