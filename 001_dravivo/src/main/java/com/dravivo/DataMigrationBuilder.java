package com.dravivo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds migration scripts required by the upgrade.
 */
public class DataMigrationBuilder
{
    /** database facade */
    private final DataStore _store;
    
    /** comparison with old metadata */
    private final EntityDiff _diff;
    
    /** dialect-specific DDL generator */
    private final AlterStatementRegistry _dialect;
    
    /**
     * Creates a new upgrade builder
     * @param store active database connection
     * @param diff package with metadata changes
     * @param dialect dialect-specific factory for DDL statements
     */
    public DataMigrationBuilder(DataStore store, EntityDiff diff, AlterStatementRegistry dialect)
    {
        // The builder only holds these references; nothing is read from the store or the diff
        // until a build method runs.
        _store = store;
        _diff = diff;
        _dialect = dialect;
    }
    
    /**
     * Generates all required data migrations
     * @return list of upgrades
     */
    public List<SqlStatement> buildUpgradeScripts() {
        // Statements are only collected here; none of them run in this method, apart from the read
        // queries made while building them.
        List<SqlStatement> result = Lists.newArrayList();
        
        // Names are taken from the store's version info, so they follow the naming scheme of the
        // database as it is now.
        ColumnNames names = new ColumnNames(_store.getVersionInfo());
        // With no source version there is nothing to migrate, and the result stays empty.
        if (_diff.getSourceVersion() != null) {
            // Filled by assignModuleIds only when the source is older than 4.0.2; otherwise it
            // stays empty until the 4.0.4 step loads it from the store.
            Map<UUID, Short> idMap = Maps.newHashMap();
            // The source graph is loaded once and shared by every step below, so a step that
            // changes it affects the steps after it.
            EntityGraph source = SchemaInitializer.MODULE$.loadSchema(_store);
            QueryStatementBuilder builder = new QueryStatementBuilder(_store);
            
            // add two new columns to the metadata table
            if (_diff.getSourceVersion().compareTo(QualifiedName.parse("3.0.0.2")) < 0) {
                AlterStatementRegistry renderer = AlterStatementRegistry.create(_store);
                Table table = new Table(names.getTableName());
                Column column1 = new Column(table, names.getFirstColumnName(), Types.NVARCHAR, 255, null, false, false);
                Column column2 = new Column(table, names.getSecondColumnName(), Types.NVARCHAR, 511, null, false, false);
                
                // The second column is added before the first; keep this order if the rendered DDL
                // depends on it.
                renderer.addColumn(result, column2);
                renderer.addColumn(result, column1);
                // Each block ends by stamping its version with a flush, so a rerun after a failure
                // can resume from the last step that finished.
                recordVersionStep(builder, result, "3.0.0.2");
            }
            
            // attempt to repair auto number sequences
            if (_diff.getSourceVersion().compareTo(QualifiedName.parse("3.0.0.3")) < 0)
                repairColumnSequences(result, source);
            
            // link every entity to its parent
            linkParentEntries(source);
            // before 4.0.2, insert unique entity id's for each entity
            if (_diff.getSourceVersion().compareTo(QualifiedName.parse("4.0.2")) < 0) {
                // Parents must be linked before this point, because later steps call hasChildren
                // and getChildren on this graph.
                assignModuleIds(result, _store, source, idMap);
                recordVersionStep(builder, result, "4.0.2");
            }
            
            // add update statements to fill the default values
            if (_diff.getSourceVersion().compareTo(QualifiedName.parse("4.0.3")) < 0) {
                addDefaultValueUpdates(result, _store, source);
                recordVersionStep(builder, result, "4.0.3");
            }
            
            // Entity numbers must exist before object updates run, because every id gets its
            // entity number shifted into its top 16 bits.
            if (_diff.getSourceVersion().compareTo(QualifiedName.parse("4.0.4")) < 0) {
                // add object update statements
                boolean doOptimize = _diff.getSourceVersion().compareTo(QualifiedName.parse("4.0.3.5")) == 0;
                if (!doOptimize)
                    recordVersionStep(builder, result, "4.0.3.5");
                
                // When the source is 4.0.2 or newer, assignModuleIds did not run, so the numbers
                // are read back from the metadata table.
                if (idMap.size() == 0)
                    idMap = IdMapBuilder.build(_store);
                
                addObjectUpdates(result, _store, source, idMap, doOptimize);
                recordVersionStep(builder, result, "4.0.4");
            }
            
            // This step writes only the version stamp.
            if (_diff.getSourceVersion().compareTo(QualifiedName.parse("4.0.5")) < 0) {
                recordVersionStep(builder, result, "4.0.5");
            }
        }
        return result;
    }
    
    /**
     * Creates a query to select the max value from all rows and sets sequence number when found
     * @param result list of statements
     * @param graph metadata descriptor
     */
    private void repairColumnSequences(List<SqlStatement> result, EntityGraph graph) {
        // check all auto number columns
        Connection cn = null;
        // The connection and statement are opened lazily, so a graph without auto number
        // attributes never opens a connection.
        Statement st = null;
        try {
            OqlQueryRenderer generator = _store.getSqlGenerator();
            for (EntityInfo entity : graph.getEntities()) {
                for (AttributeInfo attr : entity.getAttributes()) {
                    // only auto number attributes
                    if (!attr.isAutoNumber())
                        continue;
                    
                    // attempt to retrieve number sequence information
                    LinkRecord record = attr.getLinkRecord();
                    // Starts at the stored sequence value and is replaced by the column maximum
                    // when the query returns a row.
                    Long max = record.getStoredValue();
                    
                    // fetch current maximum column
                    String query = buildMaxQuery(generator, attr);
                    if (cn == null)
                        cn = _store.getConnection();
                    if (st == null)
                        st = cn.createStatement();
                    
                    // MAX returns a single row even for an empty table, and getLong turns SQL NULL
                    // into 0, so an empty table gives 0 here.
                    ResultSet rs = st.executeQuery(query);
                    if (rs.next())
                        max = rs.getLong(1);
                    rs.close();
                    
                    // check range
                    if (record.getRangeEnd() > max + 1)
                        max  = record.getRangeEnd() - 1;
                    
                    // The sequence only moves forward. Example: with a stored value of 50, a
                    // column maximum of 40 and a range end of 100, max becomes 99, which is above
                    // 50, so the value is written as 99.
                    if (max > record.getStoredValue()) {
                        record.setStoredValue(max);
                        new QueryStatementBuilder(_store).updateLinkCount(result, record);
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any failure, checked or not, is wrapped in an unchecked
            // ConnectionBusRuntimeException, and the finally block still runs.
            throw new ConnectionBusRuntimeException(ex);
        }
        finally {
            // always, always close the connection
            if (cn != null)
                _store.releaseResources(_store.getComponent().createSystemContext(), cn, st);
        }
    }
    
    /**
     * Creates query that selects MAX ID from the specified attribute
     * @param generator database adapter
     * @param attr attribute with values
     * @return SQL for executing query
     */
    private String buildMaxQuery(OqlQueryRenderer generator, AttributeInfo attr) {
        SelectQuery query = new SelectQuery();
        query.addFrom(attr.getOwnerEntity().getTableName());
        
        AggregateExpr max = new AggregateExpr(AggregateExpr.AggregateFunction.MAX, new SelectorLocation(attr.getColumnName()));
        query.setSelectColumns(new SelectColumns(max));
        // Renders the query in a fresh system context; the string is then run directly through
        // JDBC.
        return generator.render(_store.getComponent().createSystemContext(), query).toString();
    }
    
    /**
     * Updates the version stamp to the database and flushes all current operations.
     * @param builder statement builder
     * @param statements array with statements
     * @param version version to write
     */
    private void recordVersionStep(QueryStatementBuilder builder, List<SqlStatement> statements, String version) {
        // The stamp goes into the statement list, not into the database; it takes effect only when
        // the list is executed.
        builder.updateStamp(statements, QualifiedName.parse(version), new Date());
        
        // this command forces a flush. This allows following upgrade
        // steps to address the database actually based on the written
        // version info.
        statements.get(statements.size() - 1).setFlushAfter(true);
    }
    /**
     * Inserts a range of entity id's for each entity into the metadata table.
     * 
     * @param result buffer to store statements in
     * @param store database facade
     * @param graph source definitions
     * @param moduleMap receives mapping between entity id and the corresponding short entity number
     */
    private void assignModuleIds(List<SqlStatement> result, DataStore store, EntityGraph graph, Map<UUID, Short> moduleMap) {
        // Column names are resolved from the store passed in, not from the field, so callers must
        // pass the same store.
        ColumnNames names = new ColumnNames(store.getVersionInfo());
        Connection conn = null;
        Statement st = null;
        
        try {
            // start processing entities
            short entityId = 1;
            conn = store.getConnection();
            st = conn.createStatement();
            
            for (EntityInfo entity : graph.getEntities()) {
                // add entry to map
                moduleMap.put(entity.getId(), entityId);
            
                // figure out entity range
                int maxId = queryMaxId(entity.getTableName(), store, st);
                // The next free id is the table maximum plus one. Example: a maximum of 41 gives
                // 42, and an empty table gives 1.
                maxId += 1;
                
                // write insert to result
                addIdInsert(result, entity.getId().toString(), entityId, maxId, names, store);
                
                // go for next entity id
                entityId++;
            }
        }
        catch (SQLException ex) {
            throw new ConnectionBusRuntimeException(ex);
        }
        finally {
            // Resources are released on every path, also when the loop throws.
            if (conn != null)
                store.releaseResources(store.getComponent().createSystemContext(), conn, st);
        }
    }
    
    /**
     * Writes a query to the result list
     * @param result list to write to
     * @param moduleName name of the module to insert
     * @param idValue value of the module id
     * @param maxValue max id value for the module
     * @param names version info
     * @param store database facade
     */
    private void addIdInsert(List<SqlStatement> result, String moduleName, short idValue, int maxValue, ColumnNames names, DataStore store) {
        // Writes one row per entity: the entity number, the entity id as the name, and the next
        // free id as the value.
        InsertQuery insert = new InsertQuery();
        insert.setLocation(names.getTableLocation());
        
        UpdateTerm tId = new UpdateTerm(new SelectorLocation(names.getIdColumnName()), new ValueInt(idValue));
        UpdateTerm tValue = new UpdateTerm(new SelectorLocation(names.getValueColumnName()), new ValueInt(maxValue));
        UpdateTerm tName = new UpdateTerm(new SelectorLocation(names.getNameColumnName()), new ValueString(moduleName));
        
        // Terms are added as id, name, value, while they are created in the order id, value, name.
        insert.addUpdateTerm(tId);
        insert.addUpdateTerm(tName);
        insert.addUpdateTerm(tValue);
        result.add(new SqlStatement(store.getSqlGenerator().render(store.getComponent().createSystemContext(), insert)));
    }

    /**
     * For given table name executes a select query that returns the maximum ID from the table.
     * @param table table to query
     * @param store database facade
     * @param cmd statement used to execute the query
     * @return maximum value or 0 if no values are available
     * @throws SQLException if the query cannot be executed
     */
    private int queryMaxId(String table, DataStore store, Statement cmd) throws SQLException {
        SelectQuery query = new SelectQuery();
        
        // add 'id' field
        SelectColumns columns = new SelectColumns();
        
        NameGenerator names = store.getVersionInfo();
        // The id column name is built with the same generator call used for other names in this
        // class, passing 1 as its second argument.
        SelectorLocation id = new SelectorLocation(names.buildName("id", 1));
        AggregateExpr maxValue = new AggregateExpr(AggregateExpr.AggregateFunction.MAX, id);
        columns.addColumns(maxValue);
        query.setSelectColumns(columns);
        query.setFrom(new FromClause(new FromLocation(table)));
        
        // render query & execute it
        ResultSet rs = cmd.executeQuery(store.getSqlGenerator().render(store.getComponent().createSystemContext(), query).toString());
        int maxId;
        // MAX over an empty table yields NULL, and getInt turns that into 0, which matches the
        // documented return value.
        if (rs.next())
            maxId = rs.getInt(1);
        else
            maxId = 0;
        rs.close();
        return maxId;
    }
    
    /**
     * Adds updates that set a default value on the primary key column of every entity without a parent.
     * 
     * @param result buffer to store statements
     * @param store database facade
     * @param graph source definitions
     */
    private void addDefaultValueUpdates(List<SqlStatement> result, DataStore store, EntityGraph graph) {
        // go for every entity in the source definition
        EntityDefinitions definitions = new EntityDefinitions(store);
        AlterStatementRegistry dialect = AlterStatementRegistry.create(store);
        // Only root entities get a default; child entities are skipped here.
        for (EntityInfo entity : graph.getEntities()) {
            // skip entities that have a parent
            if (entity.getParentName() != null)
                continue;
               
            // retrieve primary key and use it to mark default value    
            Table table = definitions.tableFor(entity);
            // Only the first primary key column is used; this cast assumes it is a
            // Column.
            dialect.setDefaultValue(result, (Column) table.getPrimaryKey().getColumns().get(0));
        }
    }
    
    /**
     * Adds object update statements to the list.
     * @param result buffer to store statements
     * @param store database facade
     * @param diff source definitions
     * @param idMap map from entity id to entity number
     * @param optimistic if set to true, the method skips tables whose id column
     * indicates the upgrade was already done
     */
    private void addObjectUpdates(List<SqlStatement> result, DataStore store, EntityGraph diff, Map<UUID, Short> idMap, boolean optimistic) {
        // Statements are collected separately and appended only after both passes finish without
        // throwing.
        List<SqlStatement> temp = Lists.newArrayList();
        AlterStatementRegistry dialect = AlterStatementRegistry.create(store);
        // Association tables are converted before entity tables, and the second pass decides its
        // optimistic mode by checking whether the collected list is still empty.
        addObjectUpdatesFirstPass(temp, store, dialect, diff, idMap, optimistic);
        addUpdatesDeferringUser(temp, store, dialect, diff, idMap, optimistic);
        result.addAll(temp);
    }
    
    /**
     * Adds the association table updates of all entities.
     * @param result buffer to store statements
     * @param store database facade
     * @param dialect dialect-specific alter statements
     * @param diff source definitions
     * @param idMap map from entity id to entity number
     * @param optimistic if set to true, the method skips tables whose id column
     * indicates the upgrade was already done
     */
    private void addObjectUpdatesFirstPass(List<SqlStatement> result, DataStore store, AlterStatementRegistry dialect, EntityGraph diff, Map<UUID, Short> idMap, boolean optimistic) {
        EntityDefinitions definitions = new EntityDefinitions(store);
        NameGenerator names = store.getVersionInfo();
        OqlQueryRenderer renderer = store.getSqlGenerator();
        
        // build updates for all associations
        for (EntityInfo entity : diff.getEntities()) {
            // add association update statements
            List<SqlStatement> statements = buildAttributeUpdates(dialect, renderer, names, definitions, entity, idMap, optimistic);
            
            // add all elements
            result.addAll(statements);
        }
    }
    
    /**
     * Processes the entity tables, but handles the User entity last.
     * @param result buffer to store statements
     * @param store database facade
     * @param dialect dialect-specific alter statements
     * @param diff source definitions
     * @param idMap map from entity id to entity number
     * @param optimistic if set to true, the method skips tables whose id column
     * indicates the upgrade was already done, as long as no statements were written
     */
    private void addUpdatesDeferringUser(List<SqlStatement> result, DataStore store, AlterStatementRegistry dialect, EntityGraph diff, Map<UUID, Short> idMap, boolean optimistic) {
        // iterate over all entities and update data in the base table
        NameGenerator names = store.getVersionInfo();
        EntityDefinitions definitions = new EntityDefinitions(store);
        OqlQueryRenderer renderer = store.getSqlGenerator();
        // System.User is held back and converted after every other entity.
        EntityInfo user = null;
        
        for (EntityInfo entity : diff.getEntities()) {
            if ("System.User".equals(entity.getEntityName())) {
                user = entity;
                continue;
            }
            
            // add entity update statements.
            // Once statements were written, no more optimistic updates are performed.
            List<SqlStatement> statements = buildEntityUpdates(dialect, renderer, names, definitions, entity, idMap, (result.size() == 0) ? optimistic : false);
            
            // add all elements
            result.addAll(statements);
        }
        
        // add user as last
        if (user != null) {
            // The user entity follows the same rule: it is skipped only if no earlier table
            // produced statements.
            result.addAll(buildEntityUpdates(dialect, renderer, names, definitions, user, idMap, (result.size() == 0) ? optimistic : false));
        }
    }
    
    /**
     * Creates update statements for the corresponding entity
     * @param dialect database-specific way to generate alter statements
     * @param renderer database-specific sql builder
     * @param names name generator
     * @param definitions definition cache
     * @param entity entity definitions
     * @param idMap mapping between entity id and the corresponding entity number
     * @param optimistic if set to true, the method skips the table if its id column
     * indicates the upgrade was already done
     * @return list of statements (empty if nothing was to be done)
     */
    private List<SqlStatement> buildEntityUpdates(AlterStatementRegistry dialect, OqlQueryRenderer renderer, NameGenerator names, EntityDefinitions definitions, EntityInfo entity, Map<UUID, Short> idMap, boolean optimistic) {
        // build list
        List<SqlStatement> result = Lists.newArrayList();
        // The table definition is mutated below (primary key renamed, column types changed), so
        // the cached definition no longer matches the original table.
        Table table = definitions.tableFor(entity);
        
        // run in optimistic mode if you want lower overhead
        if (optimistic && needsIntegerConversion(dialect, renderer, table))
            return result;
        
        // drop the original table and get a copy without keys and indexes
        Table temp = prepareTempTable(dialect, result, table);
        Column keyColumn = temp.getFirstColumn();
        Column changedColumn = temp.getSecondColumn();
        
        if (keyColumn != null)
            addColumnUpdate(dialect, result, keyColumn);
        if (changedColumn != null)
            addColumnUpdate(dialect, result, changedColumn);
        
        // search for owner and changedBy references
        for (AssociationInfo assoc : entity.getAssociations()) {
            if ("System.owner".equals(assoc.getName()) || "System.changedBy".equals(assoc.getName())) {
                // Owner and changedBy references live on the entity table itself, so they are
                // shifted here; the association pass skips them.
                UpdateQuery idUpdate = new UpdateQuery(new FromLocation(assoc.getSourceEntity().getTableName()));
                addIdRangeTerm(names, definitions, idUpdate, assoc, assoc.getTargetColumn(), assoc.getTargetEntity(), idMap);
                
                ParameterizedSql renderedQuery = renderer.render(_store.getComponent().createSystemContext(), idUpdate);
                result.add(new SqlStatement(renderedQuery));
            }
        }
        
        // update object id itself
        String columnName = ((Column) table.getPrimaryKey().getColumns().get(0)).getName();
        Column column = temp.getColumn(columnName);
        // The id column must be widened to BIGINT before the shift below, because the shifted
        // values do not fit in 32 bits.
        addColumnUpdate(dialect, result, column);
        
        // regenerate the ids of this table
        UpdateQuery idRegeneration = new UpdateQuery(new FromLocation(entity.getTableName()));
        SelectColumnGroup idGroup = new SelectColumnGroup();
        idGroup.add(new SelectorLocation(columnName));
        
        // Throws NullPointerException when the entity has no number in idMap. Example: entity
        // number 3 gives 3 << 48 = 844424930131968, and id 42 OR'ed with it becomes
        // 844424930132010.
        long sourceValue = ((long)idMap.get(entity.getId())) << ((long)48);
        SelectColumn shift;
        if (!entity.hasChildren()) {
            shift = new ValueInt(sourceValue);
        }
        else {
            // Rows of child entities keep their own entity number. The switch column's value is
            // matched against each descendant's entity name, and anything else gets this entity's
            // number.
            CaseExpr caseExpr = new CaseExpr();
            caseExpr.setSwitchExpr(new SelectorLocation(names.getIdColumnName()));
            addWhenClauses(caseExpr, entity, idMap);
            
            // else is the current entity
            caseExpr.setElseExpr(new ValueInt(sourceValue));
            shift = caseExpr;
        }
        // OR only works as an add because the existing ids are expected to stay below 2^48,
        // leaving the top 16 bits free for the entity number.
        shift.setOperatorType(SelectColumn.OperatorType.BITOR);
        idGroup.add(shift);
        idRegeneration.addTerm(columnName, idGroup);
        
        // render and add augmented statement
        ParameterizedSql renderedQuery = renderer.render(_store.getComponent().createSystemContext(), idRegeneration);
        result.add(new SqlStatement(renderedQuery));
        
        // recreate the table and its indexes
        addTableUpdates(dialect, result, table);
        
        // always require flush at the end
        result.get(result.size() - 1).setFlushAfter(true);
        return result;
    }
    
    /**
     * Adds when cases for all entity children.
     * @param caseExpr case expression
     * @param entity parent entity
     * @param whenTable map from entity id to entity number
     */
    private void addWhenClauses(CaseExpr caseExpr, EntityInfo entity, Map<UUID, Short> whenTable) {
        for (EntityInfo child : entity.getChildren()) {
            // add expressions that go for each value
            long whenValue = ((long)whenTable.get(child.getId())) << ((long)48);
            caseExpr.addWhen(new ValueString(child.getEntityName()), new ValueInt(whenValue));
            
            // handle children
            if (child.hasChildren())
                addWhenClauses(caseExpr, child, whenTable);
        }
    }
    
    /**
     * Builds association table updates
     * @param dialect dialect-specific instructions for renaming metadata
     * @param renderer database-specific sql generator
     * @param names name cache generator
     * @param definitions definition table cache
     * @param entity entity to parse
     * @param idMap map from entity id to entity number
     * @param optimistic if set to true, the method skips tables whose id column
     * indicates the upgrade was already done, until the first table that needs an update
     */
    private List<SqlStatement> buildAttributeUpdates(AlterStatementRegistry dialect, OqlQueryRenderer renderer, NameGenerator names, EntityDefinitions definitions, EntityInfo entity, Map<UUID, Short> idMap, boolean optimistic) {
        // build list
        List<SqlStatement> result = Lists.newArrayList();
        
        // parse all associations
        boolean useOptimistic = optimistic;
        for (AssociationInfo association : entity.getAssociations()) {
            // skip owner and changedBy
            if ("System.owner".equals(association.getName()) || "System.changedBy".equals(association.getName())) {
                continue;
            }
            
            // run in optimistic mode if you want lower overhead
            Table table = definitions.tableFor(association);
            // Tables are skipped only until the first one that needs work; after that, every
            // remaining association of this entity is converted.
            if (useOptimistic) {
                if (needsIntegerConversion(dialect, renderer, table))
                    continue;
                else
                    useOptimistic = false;
            }
            
            // drop the original table and get a copy without keys and indexes
            Table temp = prepareTempTable(dialect, result, table);
            // Every column of an association table holds an id, so all of them are widened to
            // BIGINT.
            List<Column> columns = temp.getColumns();
            
            // column update
            for (Column column : columns) 
                addColumnUpdate(dialect, result, column);
            
            // write update query for both sides to the output
            UpdateQuery idUpdate = new UpdateQuery(new FromLocation(association.getTableName()));
            // Both ends are shifted in one update, each with the number of the entity it points
            // to.
            addIdRangeTerm(names, definitions, idUpdate, association, association.getSourceColumn(), association.getSourceEntity(), idMap);
            addIdRangeTerm(names, definitions, idUpdate, association, association.getTargetColumn(), association.getTargetEntity(), idMap);
            
            // render and add augmented statement
            ParameterizedSql renderedQuery = renderer.render(_store.getComponent().createSystemContext(), idUpdate);
            result.add(new SqlStatement(renderedQuery));
            
            // recreate the table and its indexes
            addTableUpdates(dialect, result, table);
            
            // always require flush at the end
            result.get(result.size() - 1).setFlushAfter(true);
        }
        
        return result;
    }
    
    /** 
     * Checks whether the id column of the table is BIGINT or DECIMAL(20) and its smallest value
     * lies above the 32-bit integer range.
     */
    private boolean needsIntegerConversion(AlterStatementRegistry dialect, OqlQueryRenderer renderer, final Table table) {
        // get information from the id field
        final String columnName = ((Column) table.getPrimaryKey().getColumns().get(0)).getName();
        boolean optimizable = dialect.readMetadata(new MetadataCallback<Boolean>() {
            @Override
            public Boolean matchesColumnType(DatabaseMetaData data, DataStore store) throws SQLException {
                // The schema comes from the store's cache and the table and column names are
                // passed as given. Some databases store names in a different case, and then no row
                // matches.
                ResultSet rs = data.getColumns(null, store.getSqlCache().getSettings().getSchemaName(), table.getName(), columnName);
                try {
                    if (!rs.next())
                        throw new ConnectionBusRuntimeException("Cannot get metadata for column " + table.getName() + "." + columnName);
                    
                    // check if meta corresponds;
                    int columnType = rs.getInt("DATA_TYPE");
                    // True here only means the column type is already wide; the minimum value
                    // check below can still reverse it.
                    if (Types.BIGINT == columnType) {
                        return true;
                    }
                    else if (Types.DECIMAL == columnType && rs.getInt("COLUMN_SIZE") == 20) {
                        return true;
                    }
                    return false;
                }
                finally { 
                    rs.close();
                }
            }
        });
        
        // only check the column contents if the metadata matches
        if (optimizable) {
            SelectQuery query = new SelectQuery();
            
            SelectorLocation id = new SelectorLocation(columnName);
            AggregateExpr minValue = new AggregateExpr(AggregateExpr.AggregateFunction.MIN, id);
            query.setSelectColumns(new SelectColumns(minValue));
            query.addFrom(table.getName());
            
            // if the smallest value fits in a 32-bit integer, the table still needs an update
            Object testValue = dialect.executeScalar(renderer.render(_store.getComponent().createSystemContext(), query).toString());
            // A minimum that fits in 32 bits means the ids were not shifted yet. A result that is
            // not a Number, such as null from an empty table, leaves the metadata result as it is.
            // Example: a minimum of 2147483647 returns false, and 2147483648 returns true.
            if (testValue instanceof Number && ((Number)testValue).longValue() <= 2147483647L)
                return false;
        }
        
        // True means the table counts as already converted and the caller skips it.
        return optimizable;
    }
    
    /** 
     * Writes the updated column definition of the specified column
     * @param dialect dialect-specific alter statements
     * @param result target list
     * @param column new column
     */
    private void addColumnUpdate(AlterStatementRegistry dialect, List<SqlStatement> result, Column column) {
        // The column object itself is changed, so it is passed as both the old and the new
        // definition.
        column.setType(Types.BIGINT);
        dialect.alterColumn(result, column, column);
    }
    
    /**
     * Creates the specified table and its indexes
     * @param dialect dialect-specific way to create tables
     * @param result buffer to write commands to
     * @param table table to update
     */
    private void addTableUpdates(AlterStatementRegistry dialect, List<SqlStatement> result, Table table) {
        // write table definitions
        dialect.createTable(result, table);
        
        // add indexes
        for (ColumnInfo index : table.getIndexes())
            dialect.addIndex(result, index);
    }

    /**
     * Changes the specified Table object to make the deletion of the original table possible.
     * @param dialect dialect-specific methods to update tables
     * @param result buffer where to write statements into
     * @param table original table which will be in 'delete' status, consider changes to this object as lost
     * @return changed table with modified name and constraints. Use only to make changes to the materialized
     * image
     */
    private Table prepareTempTable(AlterStatementRegistry dialect, List<SqlStatement> result, Table table) {
        // make sure the old table cannot claim the same primary key constraint
        String newKeyName = dialect.createTempName(table);
        // Renaming the key on the object that is about to be dropped frees the original constraint
        // name for the recreated table.
        table.getPrimaryKey().setName(newKeyName);
        
        // drop the indexes of the original table
        for (ColumnInfo index : table.getIndexes())
            dialect.dropIndex(result, index);
        
        // drop the original table
        dialect.dropTable(result, table);
        
        // get a copy and cancel all keys
        Table transformedTable = table.copy();
        // The copy has no primary key, so the id updates cannot hit key conflicts while the values
        // are being rewritten.
        transformedTable.setPrimaryKey(null);
        
        // it is essential to make a copy, as we will manipulate the same values
        ArrayList<ColumnInfo> indexes = Lists.newArrayList(transformedTable.getIndexes());
        for (ColumnInfo index : indexes)
            transformedTable.removeIndex(index);
        
        return transformedTable;
    }
    
    /**
     * Recalculates the id values in the specified column by adding the entity number.
     * @param names name generator
     * @param definitions definition cache
     * @param update update query to modify
     * @param assoc association that holds the column
     * @param column column of the attribute
     * @param source origin entity
     * @param idMap map from entity id to entity number
     */
    private void addIdRangeTerm(NameGenerator names, EntityDefinitions definitions, UpdateQuery update, AssociationInfo assoc, String column, EntityInfo source, Map<UUID, Short> idMap) {
        SelectColumnGroup group = new SelectColumnGroup();
        group.add(new SelectorLocation(column));
        
        SelectColumn shift;
        // Throws NullPointerException when the entity has no number in idMap.
        long sourceValue = ((long)idMap.get(source.getId())) << ((long)48);
        
        if (!source.hasChildren()) {
            // no children available
            shift = new ValueInt(sourceValue);
        }
        else {
            // has children, do calculation dependent on id
            Table sourceTable = definitions.tableFor(source);
            // A random alias keeps the subquery's copy of the source table apart from the outer
            // association table in the self-join.
            String aliasName = names.buildName(StringUtils.remove(UUID.randomUUID().toString(), '-'), 1);
            Column idColumn = (Column) sourceTable.getPrimaryKey().getColumns().get(0);
        
            SelectQuery module = new SelectQuery();
            module.setFrom(new FromClause(new FromLocation(sourceTable.getName(), aliasName)));
        
            CaseExpr caseExpr = new CaseExpr();
            // The switch is qualified with the alias, so it reads the type value of the referenced
            // row, not of the association row.
            caseExpr.setSwitchExpr(qualifiedLocation(aliasName, names.getIdColumnName()));
            addWhenClauses(caseExpr, source, idMap);
            caseExpr.setElseExpr(new ValueInt(sourceValue));
            module.setSelectColumns(new SelectColumns(caseExpr));
           
            // add where clause for self-join
            WhereClause where = new WhereClause();
            WhereTerm relation = new WhereTerm();
            relation.setLeftElementField(qualifiedLocation(aliasName, idColumn.getName()));
            // Joins the referenced row by its id to the id currently stored in the association
            // column.
            relation.setRightElementField(qualifiedLocation(assoc.getTableName(), column));
            where.addItem(relation);
            module.setWhere(where);
            
            // use sub select, falling back to the entity's own value when it yields null
            SubQuery subQuery = new SubQuery(module);
            // When no referenced row matches, the subquery gives null and the entity's own number
            // is used instead, so the OR never runs on null.
            ExtendedFunction caseWrapper = new ExtendedFunction(ExtendedFunction.FunctionType.COALESCE);
            caseWrapper.addItem(subQuery);
            caseWrapper.addItem(new ValueInt(sourceValue));
            shift = caseWrapper;
        }
        // As with the entity ids, OR acts as an add only when the stored id is below 2^48.
        shift.setOperatorType(SelectColumn.OperatorType.BITOR);
        group.add(shift);
        update.addTerm(column, group);
    }
    
    /**
     * Creates a new SelectorLocation object that contains the value {@code tableOrAlias.field}
     * @param tableOrAlias prefix to add
     * @param field field to alter
     * @return updated selector
     */
    private SelectorLocation qualifiedLocation(String tableOrAlias, String field) {
        return new SelectorLocation(tableOrAlias + "." + field);
    }
    
    /**
     * Assign every item his parent entry
     * @param info database structure
     */
    private void linkParentEntries(EntityGraph info) {
        // This throws when a parent name is not in the graph. Children are only added, never
        // cleared, so calling this twice on the same graph adds each child twice.
        for (EntityInfo entity : info.getEntities()) {
            // set parent - store reference
            if (entity.getParentName() != null)
                info.getEntity(entity.getParentName()).addChild(entity);
        }
    }
    
    /**
     * Builds list of file document id updates 
     * @return list of new file document ids to use
     */
    public List<SqlStatement> buildFileDocumentUpdates() {
        ArrayList<SqlStatement> result = Lists.newArrayList();
        
        QualifiedName version = _diff.getSourceVersion();
        if (version != null) {
            // before 3.0.0.4 the file name is derived from the id
            if (version.compareTo(QualifiedName.parse("3.0.0.4")) < 0)
                addFileDocumentIdUpdate(result, false);
            // in 4.0.6 the file name is taken from FileID
            else if (version.compareTo(QualifiedName.parse("4.0.6")) == 0)
                addFileDocumentIdUpdate(result, true);
        }
        
        return result;
    }
    
    /**
     * Adds an update that fills the FileDocument.__FileName__ field, and sets the matching sequence
     * to the highest source value.
     * @param result SQL statement buffer to write output to
     * @param useOriginalIds if true, __FileName__ is set to FileID, otherwise to the lower 48 bits of id
     */
    private void addFileDocumentIdUpdate(List<SqlStatement> result, boolean useOriginalIds) {
        NameGenerator names = _store.getVersionInfo();
        OqlQueryRenderer generator = _store.getSqlGenerator();
        String fileDocumentTable = names.tableName("System.FileDocument");
        UpdateQuery update = new UpdateQuery(fileDocumentTable);
        String targetColumn = names.columnName("System.FileDocument", "__FileName__");
        SelectorLocation source;
        
        if (useOriginalIds) {
            // update __FileName__ = FileID
            source = new SelectorLocation(names.columnName("System.FileDocument", "FileID"));
            update.addTerm(targetColumn, source);
        }
        else {
            // update __FileName__ = id & 0xFFFF.FFFF.FFFF
            source = new SelectorLocation(names.columnName("System.FileDocument", "id"));
            SelectColumnGroup group = new SelectColumnGroup();
            group.add(source);
            // Keeps the lower 48 bits, removing the entity number shifted in by the object
            // updates. Example: (3 << 48) | 42 becomes 42.
            ValueInt shiftMask = new ValueInt(0xFFFFFFFFFFFFL);
            shiftMask.setOperatorType(SelectColumn.OperatorType.BITAND);
            group.add(shiftMask);
            update.addTerm(targetColumn, group);
        }
        String rendered = generator.render(_store.getComponent().createSystemContext(), update).toString();
        result.add(new SqlStatement(rendered));
            
        // next step is to get the current max id
        SelectQuery maxQuery = new SelectQuery();
        maxQuery.setFrom(new FromClause(new FromLocation(fileDocumentTable)));
        // Reuses the source selector, so the maximum is taken from FileID or from the raw id, not
        // from the masked value.
        maxQuery.setSelectColumns(new SelectColumns(new AggregateExpr(AggregateExpr.AggregateFunction.MAX, source)));
        String query = generator.render(_store.getComponent().createSystemContext(), maxQuery).toString();
        
        Number maxValue = (Number) _dialect.executeScalar(query);
        // An empty table gives null, and then no file name or sequence statements are added.
        if (maxValue != null) {
            addFileNameUpdate(result, maxValue.longValue());
            // The sequence is created with start maximum + 1 and the maximum as its other value.
            // Example: a maximum of 500 gives 501 and 500.
            _dialect.createSequence(result, new Sequence(null, names.sequenceName(fileDocumentTable, targetColumn), maxValue.longValue() + 1, maxValue.longValue()));
        }
    }
    
    /**
     * Adds statements that update the file document id column in the metadata table to the specified
     * <code>name</code> value, for the row matching the default value of __FileName__
     * @param result SQL statement buffer to write output to
     * @param name value to set
     */
    private void addFileNameUpdate(List<SqlStatement> result, long name) {
        ColumnNames names = new ColumnNames(_store.getVersionInfo());
        // Throws if the metadata has no default value for __FileName__; only rows still holding
        // that default are updated.
        String defaultValue = ((MetaPrimitiveImpl) _store.getComponent().core().getMetaObject("System.FileDocument").getMetaPrimitive("__FileName__")).getDefaultValue().toString();
        
        FromLocation table = new FromLocation(names.getFileDocumentTable());
        UpdateQuery update = new UpdateQuery(table);
        // All matching rows get the same value, the highest source value.
        update.addUpdateTerm(new UpdateTerm(new SelectorLocation(names.getDocumentIdColumn()), new ValueInt(name)));
        
        // modify the rows that have the default value set
        WhereTerm where = new WhereTerm();
        where.setLeftElementField(new SelectorLocation(names.getFileNameColumn()));
        where.setRightElementField(new ValueString(defaultValue));
        WhereClause clause = new WhereClause();
        clause.addItem(where);
        update.setWhereClause(clause);
        
        result.add(new SqlStatement(_store.getSqlGenerator().render(_store.getComponent().createSystemContext(), update)));
    }
}
