package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;

import java.util.List;

/**
 * The reference callback adds and removes references in the model.
 */
public class ReferenceMigrator {

    private final ListTarget target;

    /**
     * Holds the target whose renderer, registry and name generator all generated statements go
     * through.
     */
    public ReferenceMigrator(ListTarget target) {
        this.target = target;
    }

    /**
     * Add reference columns to the table of the old link, copied from the table of the next link, and fill them with
     * the values of the next table.
     *
     * @param registry The registry with SQL statements that cannot be part of the regular list of statements, since
     *            they alter the table type.
     * @param change This is the change to be migrated.
     * @param statements The SQL script.
     */
    public void addReferences(AlterStatementRegistry registry, EntityChange change, List<SqlStatement> statements) {
        // The old link is expected to have both a next link and a previous link, since both are
        // dereferenced below.
        AssociationLink oldLink = change.getOldLink();
        // When the new chain already shares an ancestor with the old chain, no columns are copied;
        // only the chain cleanup below runs.
        if (!ListTarget.hasAssociationAncestor(change)) {
            AssociationLink destLink = oldLink.getNext();
            Table targetTable = oldLink.getTable();
            Table sourceTable = destLink.getTable();
            // Copy the references from the source table.
            Column sFirstColumn = sourceTable.getFirstColumn();
            Column tFirstColumn = null;
            if (sFirstColumn != null) {
                // The copy is bound to the target table and added to the in-memory model too, so
                // later steps see it as one of the table's reference columns.
                tFirstColumn = sFirstColumn.copy();
                tFirstColumn.setTable(targetTable);
                targetTable.addColumn(tFirstColumn);
                // Schema changes go through the registry, because they alter the table and cannot
                // run as regular statements.
                registry.addColumn(statements, tFirstColumn);
            }
            Column sSecondColumn = sourceTable.getSecondColumn();
            Column tSecondColumn = null;
            if (sSecondColumn != null) {
                tSecondColumn = sSecondColumn.copy();
                tSecondColumn.setTable(targetTable);
                targetTable.addColumn(tSecondColumn);
                registry.addColumn(statements, tSecondColumn);
            }
            Column sThirdColumn = sourceTable.getThirdColumn();
            Column tThirdColumn = null;
            if (sThirdColumn != null) {
                tThirdColumn = sThirdColumn.copy();
                tThirdColumn.setTable(targetTable);
                targetTable.addColumn(tThirdColumn);
                registry.addColumn(statements, tThirdColumn);
            }
            Column sFourthColumn = sourceTable.getFourthColumn();
            Column tFourthColumn = null;
            if (sFourthColumn != null) {
                tFourthColumn = sFourthColumn.copy();
                tFourthColumn.setTable(targetTable);
                targetTable.addColumn(tFourthColumn);
                registry.addColumn(statements, tFourthColumn);
            }
            // Filled only after all four columns exist, because the updates write into the copied
            // columns.
            target.updateKeyColumns(oldLink, statements);
        }
        // Runs whether or not columns were copied; it walks up from the previous link of the old
        // chain.
        addChainLink(oldLink.getTable(), oldLink.getPrevious(), change.getNewLink(), statements);
    }

    /**
     * Remove the reference columns from the new table, after the linked values have been inserted.
     * 
     * @param registry The registry with SQL statements that cannot be part of the regular list of statements, since
     *            they alter the table type.
     * @param change This is the change to be migrated.
     * @param statements The SQL script.
     */
    public void removeReferences(AlterStatementRegistry registry, EntityChange change, List<SqlStatement> statements) {
        // With a shared ancestor, only the chain tables below that ancestor get values; otherwise
        // the full link and chain inserts are used.
        if (ListTarget.hasAssociationAncestor(change)) {
            addLinkedValues(statements, change);
        } else {
            target.addInsertStatements(change, statements);
        }
        // Remove the reference columns of the table
        Table table = change.getNewTable();
        Column column = table.getFirstColumn();
        if (column != null) {
            table.removeColumn(column);
            registry.dropColumnFromTable(statements, column);
        }
        column = table.getSecondColumn();
        if (column != null) {
            table.removeColumn(column);
            registry.dropColumnFromTable(statements, column);
        }
        column = table.getThirdColumn();
        if (column != null) {
            table.removeColumn(column);
            registry.dropColumnFromTable(statements, column);
        }
        column = table.getFourthColumn();
        if (column != null) {
            table.removeColumn(column);
            registry.dropColumnFromTable(statements, column);
        }
    }

    /**
     * Remove the rows and references that belong to the previous links of the old chain, until a table is reached
     * that is an ancestor in the new chain.
     * 
     * @param table The table holding the key column.
     * @param oldLink The current link in the old model
     * @param newLink The equivalent link in the new model
     * @param statements The SQL script.
     */
    private void addChainLink(Table table, AssociationLink oldLink, AssociationLink newLink,
            List<SqlStatement> statements) {
        // The ancestor table is already earlier in the chain, abort now.
        if (ListTarget.isAncestorTable(oldLink.getTable().getName(), newLink)) {
            return;
        }
        // Remap the reference columns
        Column keyColumn = ListTarget.getSinglePrimaryKey(table);
        Column fromColumn = ListTarget.getSinglePrimaryKey(oldLink.getTable());
        // Delete the rows of the old link table that are linked to the key column
        statements.add(new SqlStatement(target.renderer().render(target.component().createSystemContext(),
                ListTarget.createDeleteQuery(keyColumn, oldLink.getTable().getName(), fromColumn))));
        // Remove the statements that link to the old references
        target.addReferenceUpdates(oldLink, keyColumn, statements);
        // Recurses up the old chain until its top or until an ancestor is found.
        if (oldLink.getPrevious() != null) {
            addChainLink(table, oldLink.getPrevious(), newLink, statements);
        }
    }

    /**
     * Inserts the linked values for each previous table of the new chain, until a table is reached that is also an
     * ancestor in the old chain.
     * 
     * @param statements The SQL script.
     * @param change The change for which statements are generated.
     */
    private void addLinkedValues(List<SqlStatement> statements, EntityChange change) {
        AssociationLink oldLink = change.getOldLink();
        Column targetLeftColumn = ListTarget.getSinglePrimaryKey(change.getNewTable());

        // Use the id column of the old table as reference value when it exists.
        String hackColumnName = target.nameGenerator().getIdColumnName();
        Column hackColumn = change.getOldTable().getColumn(hackColumnName);
        AssociationLink targetLink = change.getNewLink();

        String rightId;
        // Add information from the entity chain in the target table
        while (targetLink.getPrevious() != null) {
            // Begins at the first table above the new link; the change's own table is never filled
            // here.
            targetLink = targetLink.getPrevious();
            // Stop adding the left ids when the table is an ancestor
            if (ListTarget.isAncestorTable(targetLink.getTable().getName(), oldLink)) {
                break;
            }
            rightId = ListTarget.getSinglePrimaryKey(targetLink.getTable()).getName();
            if (hackColumn != null) {
                // Values are selected from the new table, which still holds the reference columns
                // at this point.
                target.addInsertFromSelect(statements, change.getNewTable(),
                        targetLeftColumn, new SelectorLocation(hackColumnName), targetLink.getTable(), rightId);
            } else {
                target.addInsertFromSelect(statements, change.getNewTable(),
                        targetLeftColumn, new ValueString(oldLink.getLabel()), targetLink.getTable(), rightId);
            }
        }
    }
}
