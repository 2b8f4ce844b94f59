package com.dravivo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.retrieve.query.oql.DeleteQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.InsertTerms;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerms;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.conf.Tokens;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Generates the SQL statements that migrate association links and reference columns from the old table layout to
 * the new one. New statements are added with the ListTarget#add...() methods; the order of the statements is
 * important.
 */
public class ListTarget {

    /**
     * Used for every statement built here; set once in the constructor and never replaced.
     */
    private final OqlQueryRenderer renderer;
    private final AlterStatementRegistry registry;
    private final NameGenerator nameGenerator;
    private final LocalComponent component;
    private final ICore core;

    /**
     * Create the target.
     * 
     * @param context The data store manager context
     * @param registry The schema statements.
     */
    public ListTarget(DataStore context, AlterStatementRegistry registry) {
        this.component = context.getComponent();
        this.core = component.core();
        renderer = context.getSqlGenerator();
        this.registry = registry;
        nameGenerator = context.getVersionInfo();
    }

    /**
     * Walks through the list of differences to create the statements for the SQL script.
     * 
     * @param statements The list with all SQL statements to be executed.
     * @param changes The set of changes.
     */
    protected void addStatements(List<SqlStatement> statements, Collection<EntityChange> changes) {
        // The three helpers share this target and so the same renderer, registry and name
        // generator.
        AssociationMigrator migrator = new AssociationMigrator(component, this);
        ForwardingStep forwardingStep = new ForwardingStep(this);
        ReferenceMigrator referenceMigrator = new ReferenceMigrator(this);
        // First pass, deepest old-chain tables first: chains, new associations and copied
        // reference columns are created before anything is removed, because the later removals and
        // inserts read from them.
        Collection<EntityChange> sortedChanges = orderByOldLink(changes);
        for (EntityChange change : sortedChanges) {
            // A new chain is built before the association or reference step of the same change, so
            // those steps can insert into the chain tables.
            if (change.hasNewChain()) {
                migrator.createAssociationChain(change.getNewTable(), change.getOldLink().getPrevious(), statements);
            }
            if (change.isLinkAdded()) {
                // An added link is fully handled by the association migrator, so a reference
                // change on the same entry is not also processed.
                migrator.createAssociation(change, statements);
                continue;
            } else if (change.isReferenceChanged()) {
                referenceMigrator.addReferences(registry, change, statements);
            }
        }
        // Second pass, in new-chain order from the roots down: removals and forwarding run only
        // after every addition of the first pass has been emitted.
        sortedChanges = orderByNewLink(changes);
        for (EntityChange change : sortedChanges) {
            if (change.isAssociationRemoved()) {
                forwardingStep.addToTarget(change, statements);
            } else if (change.isReferenceChanged()) {
                // Reference columns are dropped here, not in the first pass, because the inserts
                // emitted by removeReferences still select from them.
                referenceMigrator.removeReferences(registry, change, statements);
            }
        }
    }

    /**
     * Sort the changes along the new link chain, so that every change comes after the change of its previous table.
     * 
     * @param changes The list of changes. The collection itself is not modified.
     * @return The ordered changes.
     */
    private Collection<EntityChange> orderByNewLink(Collection<EntityChange> changes) {
        // Works on a copy, because matched entries are removed while iterating; the caller's
        // collection stays untouched.
        List<EntityChange> original = Lists.newArrayList(changes);
        Map<String, EntityChange> ordered = Maps.newLinkedHashMap();
        Iterator<EntityChange> iter = original.iterator();

        // Seeds the order with the roots: changes without a new link or without a previous link in
        // it.
        while (iter.hasNext()) {
            EntityChange table = iter.next();

            if (table.getNewLink() == null || table.getNewLink().getPrevious() == null) {
                // Newly created tables are dropped from the result but still removed from the
                // pending list, so they are never ordered and nothing can be placed under them.
                if (!table.isTableCreated()) {
                    // Keyed by old table name; a second change with the same name replaces the
                    // value but keeps the first position.
                    ordered.put(table.getOldTable().getName(), table);
                }
                iter.remove();
            }
        }

        // Matches of one pass are held back and merged only after the pass, so the result is built
        // level by level. Example: A is a root, B has A as previous and C has B: pass 1 adds B,
        // pass 2 adds C, giving A, B, C.
        Map<String, EntityChange> toAdd = Maps.newLinkedHashMap();
        iter = original.iterator();

        while (iter.hasNext()) {
            EntityChange source = iter.next();

            // Expects a new link with a previous here, since every change without one was removed
            // in the seeding loop.
            if (ordered.containsKey(source.getNewLink().getPrevious().getTable().getName())) {
                toAdd.put(source.getOldTable().getName(), source);
                iter.remove();
            }

            // At the end of each pass the iterator restarts on the remaining entries; the loop
            // ends once a pass starts with nothing left.
            if (!iter.hasNext()) {
                // We processed the complete set, add the additional rows from this iteration.
                ordered.putAll(toAdd);
                toAdd.clear();
                iter = original.iterator();
            }
        }

        return ordered.values();
    }

    /**
     * Sort the changes along the old link chain, so that every change comes after the change of its previous table,
     * and return them in reverse order.
     * 
     * @param changes The list of changes. The collection itself is not modified.
     * @return The ordered changes, in reverse order.
     */
    private Collection<EntityChange> orderByOldLink(Collection<EntityChange> changes) {
        // Works on a copy for the same reason as orderByNewLink.
        List<EntityChange> original = Lists.newArrayList(changes);

        Map<String, EntityChange> ordered = Maps.newLinkedHashMap();
        Iterator<EntityChange> iter = original.iterator();

        while (iter.hasNext()) {
            EntityChange table = iter.next();
            // Roots of the old chain seed the order; dropped tables are left out but still taken
            // off the pending list.
            if (table.getOldLink() == null || table.getOldLink().getPrevious() == null) {
                if (!table.isTableDropped()) {
                    // Keyed by new table name, unlike orderByNewLink which uses the old name.
                    ordered.put(table.getNewTable().getName(), table);
                }
                iter.remove();
            }
        }

        // Same level-by-level merge as orderByNewLink, walking the old chain instead.
        Map<String, EntityChange> toAdd = Maps.newLinkedHashMap();
        iter = original.iterator();

        while (iter.hasNext()) {
            EntityChange source = iter.next();
            if (ordered.containsKey(source.getOldLink().getPrevious().getTable().getName())) {
                toAdd.put(source.getNewTable().getName(), source);
                iter.remove();
            }

            if (!iter.hasNext()) {
                // We processed the complete set, add the additional rows from this iteration.
                ordered.putAll(toAdd);
                toAdd.clear();
                iter = original.iterator();
            }
        }

        // Reversed so the deepest tables come first. Example: levels A, B, C are returned as C, B,
        // A, so a child is migrated before its parent.
        return Lists.reverse(Lists.newArrayList(ordered.values()));
    }

    /**
     * Create the statement to update the key columns of the link target, using the key values of the link source.
     * 
     * @param fromLink This is the link on the source model
     * @param statements The list of statements to modify.
     */
    protected void updateKeyColumns(AssociationLink fromLink, List<SqlStatement> statements) {
        // The link's own table is updated with values from the next table in the chain, matched on
        // their single primary keys.
        Table targetTable = fromLink.getTable();
        // Both tables must have exactly one primary key column, otherwise getSinglePrimaryKey
        // throws.
        Column tLeftColumn = getSinglePrimaryKey(targetTable);
        Table sourceTable = fromLink.getNext().getTable();
        Column sLeftColumn = getSinglePrimaryKey(sourceTable);
        // Column names are qualified with their table, since both tables take part in the
        // correlated subquery.
        SelectorLocation selectTableLeftId = qualify(targetTable.getName(), tLeftColumn.getName());
        SelectorLocation selectSourceRightId = qualify(sourceTable.getName(), sLeftColumn.getName());

        // Update each reference column that exists in both tables
        Column sFirstColumn = sourceTable.getFirstColumn();
        Column tFirstColumn = targetTable.getFirstColumn();
        // A reference slot is copied only when both tables have it; up to four slots are handled,
        // each with its own UPDATE statement.
        if (sFirstColumn != null && tFirstColumn != null) {
            // Passed source key first and target key second; inside updateReferenceColumn the
            // first key ends up on the source side of the match.
            updateReferenceColumn(statements,
                    sourceTable,
                    targetTable,
                    sFirstColumn,
                    tFirstColumn,
                    selectSourceRightId,
                    selectTableLeftId);
        }
        Column sSecondColumn = sourceTable.getSecondColumn();
        Column tSecondColumn = targetTable.getSecondColumn();
        if (sSecondColumn != null && tSecondColumn != null) {
            updateReferenceColumn(statements,
                    sourceTable,
                    targetTable,
                    sSecondColumn,
                    tSecondColumn,
                    selectSourceRightId,
                    selectTableLeftId);
        }
        Column sThirdColumn = sourceTable.getThirdColumn();
        Column tThirdColumn = targetTable.getThirdColumn();
        if (sThirdColumn != null && tThirdColumn != null) {
            updateReferenceColumn(statements,
                    sourceTable,
                    targetTable,
                    sThirdColumn,
                    tThirdColumn,
                    selectSourceRightId,
                    selectTableLeftId);
        }
        Column sFourthColumn = sourceTable.getFourthColumn();
        Column tFourthColumn = targetTable.getFourthColumn();
        if (sFourthColumn != null && tFourthColumn != null) {
            updateReferenceColumn(statements,
                    sourceTable,
                    targetTable,
                    sFourthColumn,
                    tFourthColumn,
                    selectSourceRightId,
                    selectTableLeftId);
        }
    }

    /**
     * Update the reference column of the target table with the reference value of the source row whose key matches
     * the key of the target row.
     * 
     * @param statements The list with all SQL statements to be executed.
     * @param source The table providing the reference values.
     * @param target The table to update.
     * @param srcReferenceColumn The reference column of the source table.
     * @param tReferenceColumn The reference column of the target table.
     * @param selectTableLeftId The qualified key column of the source table.
     * @param selectSourceRightId The qualified key column of the target table.
     */
    protected void updateReferenceColumn(List<SqlStatement> statements,
            Table source,
            Table target,
            Column srcReferenceColumn,
            Column tReferenceColumn,
            SelectorLocation selectTableLeftId,
            SelectorLocation selectSourceRightId) {
        // Builds UPDATE target SET ref = (SELECT source.ref FROM source WHERE key match) WHERE
        // targetKey IN (SELECT sourceKey FROM source WHERE sourceKey IS NOT NULL).
        UpdateQuery query = new UpdateQuery(new FromLocation(target.getName()));

        SelectorLocation location = new SelectorLocation(tReferenceColumn.getName());
        SelectQuery select = new SelectQuery();

        select.setFrom(new FromClause(new FromLocation(source.getName())));
        select.setSelectColumns(new SelectColumns(qualify(source.getName(), srcReferenceColumn.getName())));

        WhereClause whereClause = new WhereClause();
        WhereTerm whereTerm = new WhereTerm();

        // Correlated match between the two key columns; for each target row this selects the
        // reference of the source row with the same key.
        whereTerm.setLeftElementField(selectTableLeftId);
        whereTerm.setRightElementField(selectSourceRightId);
        whereClause.addItem(whereTerm);
        select.setWhere(whereClause);

        UpdateTerm updateTerm = new UpdateTerm(location, new SubQuery(select));
        query.setUpdateTerms(new UpdateTerms(updateTerm));

        // Create the whereclause
        WhereClause outerWhereClause = new WhereClause();
        // The outer IN limits the update to target rows that have a matching source row, so rows
        // without a match keep their value instead of being set to null by an empty subquery.
        WhereTerm outerWhereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.IN);
        outerWhereTerm.setLeftElementField(selectSourceRightId);

        SelectQuery subselect = new SelectQuery();
        subselect.setFrom(new FromClause(new FromLocation(source.getName())));
        subselect.setSelectColumns(new SelectColumns(selectTableLeftId));
        WhereClause innerWhere = new WhereClause();
        WhereTerm denyNull = new WhereTerm();
        // Null keys are excluded from the IN list.
        denyNull.setDeny(true);
        denyNull.setLeftElementField(selectTableLeftId);
        denyNull.setRightElementField(ValueNull.getInstance());
        innerWhere.addItem(denyNull);
        subselect.addWhereClause(innerWhere);
        outerWhereTerm.setRightElementField(new SubQuery(subselect));
        outerWhereClause.addItem(outerWhereTerm);
        query.setWhereClause(outerWhereClause);
        // Rendered with a fresh system context; the SQL text is fixed at this point, so later
        // model changes do not alter this statement.
        statements.add(new SqlStatement(renderer.render(core.createSystemContext(), query)));
    }

    /**
     * Returns the primary key column of the given table.
     * 
     * @param table The source table.
     * @throws ConnectionBusRuntimeException If the table doesn't have exactly one primary key column.
     * @return The single primary key column.
     */
    protected static Column getSinglePrimaryKey(Table table) {
        // Composite or missing keys are rejected, because every generated statement matches rows
        // on one key column.
        List<Column> pColumns = table.getPrimaryKey().getColumns();
        if (pColumns.size() != 1) {
            throw new ConnectionBusRuntimeException("Expected one primary key column for table " + table.getName() + " but found " + pColumns.size() + ".");
        }
        Column leftColumn = pColumns.get(0);
        return leftColumn;
    }

    /**
     * Create an update query that sets the reference column of the given table to null for every row whose reference
     * is found in the key column. For example:
     * 
     * <pre>
     * UPDATE B SET ref = null WHERE ref IN (SELECT leftId FROM C);
     * </pre>
     * 
     * @param statements The list with all SQL statements to be executed.
     * @param keyColumn The key column whose values are looked up.
     * @param table The table to update.
     * @param sourceRef the column in the table that needs to be updated.
     */
    private void nullifyReferences(List<SqlStatement> statements, Column keyColumn, Table table,
            Column sourceRef) {
        // Only the reference column is set to null; the rows themselves stay.
        UpdateQuery deleteQuery = new UpdateQuery(new FromLocation(table.getName()));
        SelectorLocation selector = new SelectorLocation(sourceRef.getName());
        UpdateTerm term = new UpdateTerm(selector, ValueNull.getInstance());
        deleteQuery.setUpdateTerms(new UpdateTerms(term));
        // Select the leftIds to remove
        SelectQuery select = new SelectQuery();
        // The subquery column is not qualified, it is read from the key column's own table.
        select.setFrom(new FromClause(new FromLocation(keyColumn.getTable().getName())));
        selector = new SelectorLocation(keyColumn.getName());
        select.setSelectColumns(new SelectColumns(selector));
        WhereClause clause = new WhereClause();
        WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.IN);
        // Rows whose reference is already null are not matched by IN and stay unchanged.
        whereTerm.setLeftElementField(new SelectorLocation(sourceRef.getName()));
        whereTerm.setRightElementField(new SubQuery(select));
        clause.addItem(whereTerm);
        deleteQuery.setWhereClause(clause);
        statements.add(new SqlStatement(renderer.render(core.createSystemContext(), deleteQuery)));
    }

    /**
     * Create delete queries to remove the objects linked to the key column of the given table. The delete queries
     * remove entries from the listed reference columns. If an entry in this column points to an entry in the key
     * column, the given table will be removed. For example:
     * 
     * <pre>
     * DELETE FROM C WHERE someRef IN (SELECT leftId FROM TABLE)
     * </pre>
     * 
     * @param keyColumn The left id of the table linked to the references, the table to remove.
     * @param table The table for the reference columns, the table fro which the entries will be removed.
     * @param referenceColumns The list of reference columns to be removed.
     * @return A delete query referencing the table.
     */
    protected static DeleteQuery createDeleteQuery(Column keyColumn, String table,
            Column... referenceColumns) {
        DeleteQuery query = new DeleteQuery();
        query.setLocation(new FromLocation(table));
        // The terms are joined with OR, so a row is deleted when any of the listed reference
        // columns points to a key.
        WhereClause whereClause = new WhereClause(WhereClause.WhereClauseOperatorType.OR);
        for (Column column : referenceColumns) {
            SelectorLocation selector = new SelectorLocation(column.getName());
            // Each term gets its own subquery object rather than sharing one.
            SubQuery subQuery = createKeySubQuery(keyColumn);
            WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.IN, selector, subQuery);
            whereClause.addItem(whereTerm);
        }
        query.setWhereClause(whereClause);
        return query;
    }

    /**
     * Create a subquery for entries in the key column. This query is part of a where clause in a delete statement (or
     * some similar statement) retrieving keys to remove.
     * 
     * @param keyColumn The left id of the table linked to the references, the table to remove.
     * @return A subselect to be part of a where clause.
     */
    private static SubQuery createKeySubQuery(Column keyColumn) {
        // The select has no where clause, so every key of the key column's table is returned,
        // including nulls.
        SelectQuery select = new SelectQuery();
        SelectorLocation keyLocation = new SelectorLocation(keyColumn.getName());
        SelectColumns columns = new SelectColumns(keyLocation);
        select.setSelectColumns(columns);
        select.setFrom(new FromClause(new FromLocation(keyColumn.getTable().getName())));
        return new SubQuery(select);
    }

    /**
     * Returns true if the new chain of the change contains an entry that is also in the old chain.
     * 
     * @param change The table change to inspect.
     * @return true if an ancestor table of the new chain is also an ancestor in the old chain.
     */
    protected static boolean hasAssociationAncestor(EntityChange change) {
        // Starts above the change's own table: the table itself is never compared, only its
        // ancestors.
        AssociationLink newLink = change.getNewLink();
        while (newLink.getPrevious() != null) {
            newLink = newLink.getPrevious();
            // Returns on the first new-chain ancestor that is also an old-chain ancestor.
            if (isAncestorTable(newLink.getTable().getName(), change.getOldLink())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if one of the previous links of the source link is bound to the newTableName table.
     * 
     * @param newTableName The table to test for.
     * @param source The current source link.
     * @return true if newTableName is in the source chain.
     */
    protected static boolean isAncestorTable(String newTableName, AssociationLink source) {
        AssociationLink srcLink = source;
        // The source link itself is skipped; only tables reached through getPrevious count. A
        // single-link chain always gives false.
        while (srcLink.getPrevious() != null) {
            srcLink = srcLink.getPrevious();
            // Compared by table name with exact, case-sensitive equals.
            if (newTableName.equals(srcLink.getTable().getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add reference updates for the column specs of the fromLink. This is the UPDATE ... WHERE ref IN or
     * DELETE FROM ... WHERE ref IN SQL statement.
     * 
     * @param fromLink The link in the old model, containing the association and the target entity.
     * @param keyColumn The key column in the source table.
     * @param statements The SQL script.
     */
    protected void addReferenceUpdates(AssociationLink fromLink, Column keyColumn,
            List<SqlStatement> statements) {
        // Single matched columns are nullified, otherwise the rows are deleted
        for (ColumnSpec targetSpec : fromLink.getColumnSpecs()) {
            // Copies the spec's columns into an array so they can be passed to the varargs
            // createDeleteQuery.
            Column[] columns = new Column[targetSpec.getColumns().size()];
            targetSpec.getColumns().toArray(columns);
            // A one-column reference is cleared by setting it to null; a spec with more columns
            // has its whole row deleted.
            if (targetSpec.isSingleColumn()) {
                nullifyReferences(statements, keyColumn, targetSpec.getTable(), columns[0]);
            } else {
                statements.add(new SqlStatement(renderer().render(core.createSystemContext(),
                        createDeleteQuery(keyColumn, targetSpec.getTable().getName(), columns))));
            }
        }
    }

    /**
     * Add an insert statement. This is the INSERT ... SELECT SQL statement.
     * 
     * @param change The association.
     * @param statements The SQL script.
     */
    protected void addInsertStatements(EntityChange change, List<SqlStatement> statements) {
        AssociationLink oldLink = change.getOldLink();
        Column targetLeftColumn = getSinglePrimaryKey(change.getNewTable());

        // Use the id column of the old table as reference value when it exists.
        String hackColumnName = nameGenerator().getIdColumnName();
        Column hackColumn = change.getOldTable().getColumn(hackColumnName);
        // The insert goes into the table of the link after the new link.
        AssociationLink newLink = change.getNewLink().getNext();

        Column targetRightColumn = getSinglePrimaryKey(newLink.getTable());
        SelectColumn leftColumnReference;
        // With an id column, each row copies its own id value; without one, every row gets the old
        // link's label as a constant.
        if (hackColumn != null) {
            leftColumnReference = new SelectorLocation(hackColumnName);
        } else {
            leftColumnReference = new ValueString(oldLink.getLabel());
        }
        // The link row is inserted first; the chain inserts that follow add the rows for the
        // tables above it.
        addLinkInsert(statements, targetLeftColumn, oldLink, newLink, targetRightColumn, leftColumnReference);
        addChainInserts(statements, change, oldLink, targetLeftColumn, hackColumnName, hackColumn);
    }

    /**
     * Insert placeholder values for the reference on the target. This is used to match references to entries in the
     * target class.
     * 
     * @param statements The SQL statement script.
     * @param newTable The table the values are selected from.
     * @param leftId The column selected from the new table.
     * @param leftColumnReference The value inserted into the id column.
     * @param newLink The table the values are inserted into.
     * @param rightId The column receiving the selected values.
     */
    protected void addInsertFromSelect(List<SqlStatement> statements, Table newTable, Column leftId,
            SelectColumn leftColumnReference, Table newLink, String rightId) {
        // INSERT ... SELECT is positional: every insert term added below must be paired with a
        // select column at the same index, so both lists are always extended together.
        SelectColumns columns = new SelectColumns();
        InsertQuery query = new InsertQuery();
        query.setLocation(new FromLocation(newLink.getName()));
        InsertTerms insertTerms = query.getInsertTerms();
        // First pair: the target key column receives the selected key of the source table.
        insertTerms.addTerm(new UpdateTerm(new SelectorLocation(rightId)));
        SelectorLocation selector = new SelectorLocation(leftId.getName());
        columns.addColumns(selector);

        // Second pair: the id column receives either the old id column or a constant label.
        insertTerms.addTerm(new UpdateTerm(new SelectorLocation(nameGenerator().getIdColumnName())));
        columns.addColumns(leftColumnReference);
        // Default-valued columns are appended last, after both key pairs.
        addDefaultTerms(newLink, columns, insertTerms);

        // Create select statement
        SelectQuery selectQuery = new SelectQuery();
        selectQuery.setSelectColumns(columns);
        selectQuery.setFrom(new FromClause(new FromLocation(newTable.getName())));
        OrderByTerms orderByTerms = new OrderByTerms();
        // Rows are selected in key order, so the inserted rows follow the key order of the source
        // table.
        orderByTerms.addTerm(selector);
        selectQuery.setOrderByTerms(orderByTerms);
        setInsertSelect(query, selectQuery);
        statements.add(new SqlStatement(renderer().render(core.createSystemContext(), query)));
    }

    /**
     * Add the insert statement into the table of the top link, with values selected from the table of the old link.
     * 
     * @param statements The SQL script. The statement will be added to this statement set.
     * @param targetRightColumn The column whose values are selected from the old table.
     * @param fromLink the link in the old model; its table is the source of the select.
     * @param top The link whose table receives the insert.
     * @param targetLeftColumn The column receiving the selected values.
     * @param leftColumnReference The value inserted into the id column.
     */
    protected void addLinkInsert(List<SqlStatement> statements, Column targetRightColumn,
            AssociationLink fromLink, AssociationLink top, Column targetLeftColumn,
            SelectColumn leftColumnReference) {
        SelectColumns columns = new SelectColumns();

        InsertQuery insertQuery = new InsertQuery();
        Table targetTable = top.getTable();
        String linkName = targetTable.getName();
        Table sourceTable = fromLink.getTable();
        insertQuery.setLocation(new FromLocation(linkName));

        InsertTerms insertTerms = insertQuery.getInsertTerms();
        // Despite its name, this selector reads the column given as targetRightColumn from the
        // source table.
        SelectorLocation targetLeftSelector = new SelectorLocation(targetRightColumn.getName());
        // The key pair and id pair come first, then reference columns, then defaults, each adding
        // its insert term and select column together.
        addKeyTerm(targetLeftColumn, leftColumnReference, columns, insertTerms, targetLeftSelector);

        // Reference columns are copied only for slots present on both tables.
        addMatchedKeyTerms(columns, targetTable, sourceTable, insertTerms);
        addDefaultTerms(targetTable, columns, insertTerms);

        // Create select statement
        SelectQuery selectQuery = new SelectQuery();
        selectQuery.setSelectColumns(columns);
        // Values are read from the old link's table, not from the top link's table.
        selectQuery.setFrom(new FromClause(new FromLocation(fromLink.getTable().getName())));
        OrderByTerms orderByTerms = new OrderByTerms();
        // Ordered by the selected key, the same as addInsertFromSelect.
        orderByTerms.addTerm(targetLeftSelector);
        selectQuery.setOrderByTerms(orderByTerms);
        setInsertSelect(insertQuery, selectQuery);

        statements.add(new SqlStatement(renderer().render(core.createSystemContext(), insertQuery)));
    }

    /**
     * Adds the key terms for an insert query: the target column with the selected key, and the id column with the
     * given reference value.
     * 
     * @param targetLeftColumn This is the left column in the target class.
     * @param referenceTargetRightColumn Value of the id column.
     * @param columns The select columns.
     * @param terms The insert terms.
     * @param leftSelector The selected key column.
     */
    private void addKeyTerm(Column targetLeftColumn, SelectColumn referenceTargetRightColumn,
            SelectColumns columns, InsertTerms terms, SelectorLocation leftSelector) {
        // Add the target keys to the insert terms and the keys from the old source table to the select columns.
        terms.addTerm(new UpdateTerm(new SelectorLocation(targetLeftColumn.getName())));
        columns.addColumns(leftSelector);

        String hackColumnName = nameGenerator().getIdColumnName();
        terms.addTerm(new UpdateTerm(new SelectorLocation(hackColumnName)));
        columns.addColumns(referenceTargetRightColumn);
    }

    /**
     * Add key and insert terms from the source table to the target table. Every reference column of the linked table
     * is added to the insert terms, with the matching reference column of the source table as select column.
     * 
     * @param columns The columns containing the values from which the target values will be obtained in the migration
     *            script.
     * @param linkedTable The target table. This is the table on the other side of the link to migrate.
     * @param sourceTable This is the source table to migrate.
     * @param insertTerms The columns updated in the target table.
     */
    protected void addMatchedKeyTerms(SelectColumns columns, Table linkedTable, Table sourceTable,
            InsertTerms insertTerms) {
        Column toFirstColumn = linkedTable.getFirstColumn();
        Column fromFirstColumn = sourceTable.getFirstColumn();

        // A slot is copied only when both tables define it, so terms and columns stay paired.
        if (toFirstColumn != null && fromFirstColumn != null) {
            // Reference columns
            insertTerms.addTerm(new UpdateTerm(new SelectorLocation(toFirstColumn.getName())));
            columns.addColumns(new SelectorLocation(fromFirstColumn.getName()));
        }

        Column toSecondColumn = linkedTable.getSecondColumn();
        Column fromSecondColumn = sourceTable.getSecondColumn();
        if (toSecondColumn != null && fromSecondColumn != null) {
            // Reference columns
            insertTerms.addTerm(new UpdateTerm(new SelectorLocation(toSecondColumn.getName())));
            columns.addColumns(new SelectorLocation(fromSecondColumn.getName()));
        }

        Column toThirdColumn = linkedTable.getThirdColumn();
        Column fromThirdColumn = sourceTable.getThirdColumn();
        if (toThirdColumn != null && fromThirdColumn != null) {
            // Reference columns
            insertTerms.addTerm(new UpdateTerm(new SelectorLocation(toThirdColumn.getName())));
            columns.addColumns(new SelectorLocation(fromThirdColumn.getName()));
        }

        Column toFourthColumn = linkedTable.getFourthColumn();
        Column fromFourthColumn = sourceTable.getFourthColumn();
        if (toFourthColumn != null && fromFourthColumn != null) {
            // Reference columns
            insertTerms.addTerm(new UpdateTerm(new SelectorLocation(toFourthColumn.getName())));
            columns.addColumns(new SelectorLocation(fromFourthColumn.getName()));
        }
    }

    /**
     * Add the query to provide the source values for the insert statements.
     * 
     * @param insertQuery The query to generate the insert SQL statement.
     * @param selectQuery The query that retrieves the insert values.
     */
    protected void setInsertSelect(InsertQuery insertQuery, SelectQuery selectQuery) {
        insertQuery.setInsertSelectQuery(selectQuery);
    }

    /**
     * Add the columns with default values of the table.
     * 
     * @param newTable The table whose columns are inspected.
     * @param columns The select columns.
     * @param insertTerms The insert terms.
     */
    protected void addDefaultTerms(Table newTable, SelectColumns columns, InsertTerms insertTerms) {
        // Only columns with a non-empty default are added; the id column is skipped because the
        // key terms already set it, and adding it again would name it twice.
        for (Column column : newTable.getColumns()) {
            if (column.getName().equals(nameGenerator.getIdColumnName()) || StringUtils.isEmpty(column.getDefaultValue())) {
                // Skip the id column and columns without a default value.
                continue;
            }
            // The insert term is added before its select column so both lists stay aligned.
            insertTerms.addTerm(new UpdateTerm(new SelectorLocation(column.getName())));
            SelectColumn updateColumn;
            // Autonumber columns draw from their sequence through the nextvalue function instead
            // of copying a fixed default.
            if (column.isAutoNumber()) {
                ExtendedFunction function = new ExtendedFunction("nextvalue");
                String seqName = nameGenerator.getSequenceName(newTable.getName(), column.getName());
                ValueString seqValue = new ValueString(seqName);
                function.addItem(seqValue);
                updateColumn = function;
            } else {
                // A default that fails to parse becomes a null value, so the column is still
                // listed and receives null.
                Object parsed = parseDefaultValue(column.getType(), column.getDefaultValue());
                updateColumn = ValueUnknown.getInstanceWithValue(parsed);
            }
            columns.addColumns(updateColumn);
        }
    }

    /**
     * Parse a default value string into the value for the given JDBC type.
     *
     * @param type The JDBC type code
     * @param defaultValue The default value
     * @return The parsed value, or null if the value could not be parsed.
     */
    protected Object parseDefaultValue(int type, String defaultValue) {
        Object result;
        // Values written as [%...%] are tokens resolved at migration time with a system context,
        // whatever the column type.
        if (defaultValue.startsWith("[%") && defaultValue.endsWith("%]")) {
            result = Tokens.resolveTokens(component, core.createSystemContext(), defaultValue);
            // Calendar results are stored as a Timestamp with the same instant in milliseconds.
            if (result instanceof Calendar) {
                result = new java.sql.Timestamp(((Calendar) result).getTime().getTime());
            }
        } else {
            switch (type) {
            case Types.BOOLEAN:
                // Any text other than true, in any case, gives false; this never fails.
                result = Boolean.parseBoolean(defaultValue);
                break;
            case Types.INTEGER:
                // Text that is not an integer throws NumberFormatException, which is not caught
                // here. The same holds for BIGINT.
                result = Integer.parseInt(defaultValue);
                break;
            case Types.BIGINT:
                result = Long.parseLong(defaultValue);
                break;
            case Types.DOUBLE:
                // A comma decimal separator is accepted: "3,5" becomes "3.5" and parses to 3.5.
                // Text that is not a number throws.
                if (defaultValue.indexOf(",") != -1) {
                    defaultValue = defaultValue.replace(",", ".");
                }
                result = Double.parseDouble(defaultValue);
                // The text NaN parses to Not a Number; such a default is logged and not copied.
                if (Double.isNaN((double) result)) {
                    core.getLogger("ConnectionBus").warn("Float/currency string value '" + defaultValue + "' resolved to Not a Number. Did not copy default value.");
                    result = null;
                }
                break;
            case Types.TIMESTAMP:
                DateFormat dateFormat = null;
                // The format is chosen by length only: 19 characters for date, hours, minutes and
                // seconds, 16 for date with hours and minutes, 10 for date alone. Any other length
                // is logged and not copied.
                if (defaultValue.length() == 19) {
                    // Seems to be a dateTime
                    dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                } else if (defaultValue.length() == 16) {
                    dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                } else if (defaultValue.length() == 10) {
                    dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                }
                try {
                    if (dateFormat != null) {
                        // Parsed as UTC, so the stored instant does not depend on the server time
                        // zone.
                        dateFormat.setTimeZone(TimeZoneUtil.getUTCTimeZone());
                        result = new Timestamp(dateFormat.parse(defaultValue).getTime());
                    } else {
                        core.getLogger("ConnectionBus").warn("Could not determine date format of '" + defaultValue + "'. Did not copy default value.");
                        result = null;
                    }
                } catch (ParseException e) {
                    core.getLogger("ConnectionBus").warn("Failed to parse date default value '" + defaultValue + "'", e);
                    result = null;
                }
                break;
            case Types.NVARCHAR:
            // Strings and every type not listed keep the raw default text.
            default:
                result = defaultValue;
                break;
            }
        }
        return result;
    }

    /**
     * Add an insert chain for a link change to a new table. This set of statements adds a sequence of entries to the
     * target class.
     * 
     * @param statements The list of statements to modify.
     * @param change The Change to migrate.
     * @param oldLink The source link.
     * @param targetLeftColumn The left column of the target table. This column is the column holding the link references
     *            to the entries of the source table.
     * @param hackColumnName The name of the id column.
     * @param hackColumn The id column of the old table, or null if it doesn't exist.
     */
    protected void addChainInserts(List<SqlStatement> statements, EntityChange change, AssociationLink oldLink,
            Column targetLeftColumn,
            String hackColumnName, Column hackColumn) {
        // Walks from the new link up through its previous links; each table above receives one
        // insert from the old link's table.
        AssociationLink targetLink = change.getNewLink();
        String rightId;

        // Add information from the entity chain in the target table
        while (targetLink.getPrevious() != null) {
            targetLink = targetLink.getPrevious();
            // Do not add reference values for the first table, this reference is added in the link.
            if (targetLink.getPrevious() != null) {
                // The receiving column is the single primary key of the chain table.
                rightId = getSinglePrimaryKey(targetLink.getTable()).getName();
                if (hackColumn != null) {
                    // Reads from the old link's table, whereas addLinkedValues reads from the new
                    // table.
                    addInsertFromSelect(statements,
                            oldLink.getTable(),
                            targetLeftColumn,
                            new SelectorLocation(hackColumnName),
                            targetLink.getTable(),
                            rightId);
                } else {
                    addInsertFromSelect(statements,
                            oldLink.getTable(),
                            targetLeftColumn,
                            new ValueString(oldLink.getLabel()),
                            targetLink.getTable(),
                            rightId);
                }
            }
        }
    }

    /**
     * Creates a qualified selector from the given table and column.
     * 
     * @param table The table name.
     * @param column The column name.
     * @return A SelectorLocation that represents the qualified name of the column.
     */
    protected static SelectorLocation qualify(String table, String column) {
        // Joins table and column with a dot: table T and column c give "T.c". Names are not quoted
        // here.
        return new SelectorLocation(table + "." + column);
    }

    /**
     * Helper method to access the renderer
     * 
     * @return The renderer
     */
    protected OqlQueryRenderer renderer() {
        return renderer;
    }

    /**
     * Helper method to access the registry
     * 
     * @return The registry
     */
    protected AlterStatementRegistry registry() {
        return registry;
    }

    /**
     * Helper method to access the nameGenerator
     * 
     * @return The name generator
     */
    protected NameGenerator nameGenerator() {
        return nameGenerator;
    }

    /**
     * Returns the component of the data store.
     * 
     * @return The component.
     */
    public LocalComponent component() {
        return component;
    }
}
