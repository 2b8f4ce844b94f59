package com.dravivo;

import com.google.common.collect.Lists;

import java.sql.Types;
import java.util.List;

/**
 * Builds the fixed tables that hold the schema description inside the database.
 */
public class SystemTables {

    /**
     * The returned list is new on each call, and its order follows the order of the builder calls
     * below.
     */
    public static List<Table> createSystemTables(SqlNameMapper meta) {
        List<Table> systemTables = Lists.newArrayList();

        SystemSchema systemSchema = new SystemSchema(meta);
        Table tables = createTablesTable(systemSchema);
        Table attributes = createAttributesTable(systemSchema);
        // Each builder is identified by the table name it passes to Table, not by its method name.
        // createSequencesTable builds the index table, and createEntitiesTable builds the sequence
        // table.
        Table indexes = createSequencesTable(systemSchema);
        Table indexColumns = createIndexColumnsTable(systemSchema);
        Table associations = createAssociationsTable(systemSchema);
        Table module = createModuleTable(systemSchema);
        Table entities = createEntitiesTable(systemSchema);
        Table identifiers = createAttributeSequencesTable(systemSchema);

        systemTables.add(tables);
        systemTables.add(attributes);
        systemTables.add(indexes);
        systemTables.add(indexColumns);
        systemTables.add(associations);
        systemTables.add(module);
        systemTables.add(entities);
        systemTables.add(identifiers);
        return systemTables;
    }

    /**
     * Built separately from createSystemTables. It holds one row per component id, with a prefix
     * of at most 5 characters.
     */
    public static Table createSequenceTable(SqlNameMapper meta) {
        SystemSchema systemSchema = new SystemSchema(meta);
        Table sequence = new Table(systemSchema.getComponentTableName());
        Column componentIdCol = new Column(sequence,
            systemSchema.getComponentIdColumnName(), Types.NVARCHAR, 36,
            null, false, true);
        Column componentPrefixCol = new Column(sequence,
            systemSchema.getComponentPrefixColumnName(), Types.NVARCHAR, 5, null, false,
            true);

        sequence.addColumn(componentIdCol);
        sequence.addColumn(componentPrefixCol);

        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(componentIdCol);
        sequence.setPrimaryKey(primaryKey);
        return sequence;
    }

    private static Table createTablesTable(SystemSchema systemSchema) {
        Table table = new Table(systemSchema.getEntityTableName());

        // An NVARCHAR length of 36 fits a UUID in its canonical text form, and the id columns in
        // these tables use it.
        Column idCol = new Column(table,
            systemSchema.getEntityIdColumnName(), Types.NVARCHAR, 36, null,
            false, true);
        Column nameCol = new Column(table,
            systemSchema.getEntityNameColumnName(), Types.NVARCHAR, 511, null,
            false, true);
        Column tableNameCol = new Column(table,
            systemSchema.getEntityTableNameColumnName(), Types.NVARCHAR, 255, null,
            false, true);
        Column superEntityIdCol = new Column(table,
            systemSchema.getEntitySuperEntityIdColumnName(), Types.NVARCHAR, 255, null,
            false, false);

        table.addColumn(idCol);
        table.addColumn(nameCol);
        table.addColumn(tableNameCol);
        table.addColumn(superEntityIdCol);

        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(idCol);
        table.setPrimaryKey(primaryKey);

        // The name column is indexed so that lookups by entity name do not have to scan the table.
        Index nameIndex = new Index(table,
                systemSchema.getEntityNameColumnNames());
        nameIndex
                .addColumn(new IndexColumn(nameCol,
                        SortDirection.ASC));

        table.addIndex(nameIndex);
        return table;
    }

    private static Table createAttributesTable(SystemSchema systemSchema) {
        Table table = new Table(systemSchema.getAttributeTableName());

        Column idCol = new Column(table,
            systemSchema.getAttributeIdColumnName(), Types.NVARCHAR, 36, null,
            false, true);
        Column entityIdCol = new Column(table,
            systemSchema.getAttributeEntityIdColumnName(), Types.NVARCHAR, 255,
            null, false, true);
        Column nameCol = new Column(table,
            systemSchema.getAttributeNameColumnName(), Types.NVARCHAR, 255, null,
            false, true);
        Column columnNameCol = new Column(table,
            systemSchema.getAttributeColumnNameColumnName(), Types.NVARCHAR, 255,
            null, false, true);
        Column typeCol = new Column(table,
            systemSchema.getAttributeTypeColumnName(), Types.INTEGER, 0, null,
            false, true);
        Column lengthCol = new Column(table,
            systemSchema.getAttributeLengthColumnName(), Types.INTEGER, 0, null,
            false, false);
        Column defaultValueCol = new  Column(table,
            systemSchema.getAttributeDefaultValueColumnName(), Types.NVARCHAR, 0, null,
            false, false);
        Column isAutoNumberCol = new Column(table,
            systemSchema.getAttributeIsAutoNumberColumnName(), Types.BOOLEAN, 0,
            null, false, true);

        table.addColumn(idCol);
        table.addColumn(entityIdCol);
        table.addColumn(nameCol);
        table.addColumn(columnNameCol);
        table.addColumn(typeCol);
        table.addColumn(lengthCol);
        table.addColumn(defaultValueCol);
        table.addColumn(isAutoNumberCol);

        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(idCol);
        table.setPrimaryKey(primaryKey);

        return table;
    }

    private static Table createSequencesTable(SystemSchema systemSchema) {
        Table table = new Table(systemSchema.getIndexTableName());

        Column idCol = new Column(table,
            systemSchema.getIndexIdColumnName(), Types.NVARCHAR, 36, null, false,
            true);
        Column indexTableIdCol = new Column(table,
            systemSchema.getIndexTableIdColumnName(), Types.NVARCHAR, 36, null,
            false, true);
        Column indexNameCol = new Column(table,
            systemSchema.getIndexNameColumnName(), Types.NVARCHAR, 255, null, false,
            true);
        table.addColumn(idCol);
        table.addColumn(indexTableIdCol);
        table.addColumn(indexNameCol);

        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(idCol);
        table.setPrimaryKey(primaryKey);

        return table;
    }

    private static Table createIndexColumnsTable(SystemSchema systemSchema) {
        Table table = new Table(systemSchema.getIndexColumnTableName());

        Column indexIdCol = new Column(table,
            systemSchema.getIndexColumnIndexIdColumnName(), Types.NVARCHAR, 36, null,
            false, true);
        Column columnIdCol = new Column(table,
            systemSchema.getIndexColumnColumnIdColumnName(), Types.NVARCHAR, 36, null,
            false, true);
        // Sort order is stored as a BIT, which matches the two values of SortDirection. The
        // ordinal keeps each column's position within its index.
        Column sortOrderCol = new Column(table,
            systemSchema.getIndexColumnSortOrderColumnName(), Types.BIT, 0,
            null, false, true);
        Column ordinalCol = new Column(table,
            systemSchema.getIndexColumnOrdinalColumnName(), Types.INTEGER, 0,
            null, false, true);
        table.addColumn(indexIdCol);
        table.addColumn(columnIdCol);
        table.addColumn(sortOrderCol);
        table.addColumn(ordinalCol);

        // The key is (index id, column id), so a given column can appear at most once in each
        // index.
        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(indexIdCol);
        primaryKey.addColumn(columnIdCol);
        table.setPrimaryKey(primaryKey);

        return table;
    }

    private static Table createEntitiesTable(SystemSchema systemSchema) {
        Table table = new Table(systemSchema.getSequenceTableName());

        Column nameCol = new Column(table, systemSchema.getSequenceNameColumnName(), Types.NVARCHAR, 255, null, false, true);
        Column attributeIdCol = new Column(table, systemSchema.getSequenceAttributeIdColumnName(), Types.NVARCHAR, 36, null, false, true);
        Column startValueCol = new Column(table, systemSchema.getSequenceStartValueColumnName(), Types.BIGINT, 0, null, false, true);
        Column currentValueCol = new Column(table, systemSchema.getSequenceCurrentValueColumnName(), Types.BIGINT, 0, null, false, false);

        table.addColumn(nameCol);
        table.addColumn(attributeIdCol);
        table.addColumn(startValueCol);
        table.addColumn(currentValueCol);

        // Keyed by attribute id, so each attribute has at most one sequence. The sequence name has
        // its own separate index.
        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(attributeIdCol);
        table.setPrimaryKey(primaryKey);

        Index nameIndex = new Index(table, systemSchema.getSequenceNameColumnNames());
        nameIndex.addColumn(new IndexColumn(nameCol, SortDirection.ASC));

        table.addIndex(nameIndex);
        return table;
    }

    private static Table createAssociationsTable(SystemSchema systemSchema) {
        Table table = new Table(systemSchema.getAssociationTableName());

        Column idCol = new Column(table, systemSchema.getAssociationIdColumnName(), Types.NVARCHAR, 36, null, false, true);
        Column nameCol = new Column(table, systemSchema.getAssociationNameColumnName(), Types.NVARCHAR, 511, null, false, true);
        Column tableNameCol = new Column(table, systemSchema.getAssociationTableNameColumnName(), Types.NVARCHAR, 255, null, false, true);
        Column parentEntityIdCol = new Column(table, systemSchema.getAssociationParentEntityIdColumnName(), Types.NVARCHAR, 36, null, false, true);
        Column childEntityIdCol = new Column(table, systemSchema.getAssociationChildEntityIdColumnName(), Types.NVARCHAR, 36, null, false, true);
        Column parentColumnNameCol = new Column(table, systemSchema.getAssociationParentColumnNameColumnName(), Types.NVARCHAR, 255, null, false, true);
        Column childColumnNameCol = new Column(table, systemSchema.getAssociationChildColumnNameColumnName(), Types.NVARCHAR, 255, null, false, true);
        Column indexNameCol = new  Column(table, systemSchema.getAssociationIndexNameColumnName(), Types.NVARCHAR, 255, null, false, false);

        table.addColumn(idCol);
        table.addColumn(nameCol);
        table.addColumn(tableNameCol);
        table.addColumn(parentEntityIdCol);
        table.addColumn(childEntityIdCol);
        table.addColumn(parentColumnNameCol);
        table.addColumn(childColumnNameCol);
        table.addColumn(indexNameCol);

        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(idCol);
        table.setPrimaryKey(primaryKey);
        return table;
    }

    private static Table createModuleTable(SystemSchema systemSchema) {
        Table table = new Table(systemSchema.getVersionTableName());

        Column numberCol = new Column(table, systemSchema.getVersionNumberColumnName(), Types.NVARCHAR, 255, null, false, true);
        Column syncDateCol = new Column(table, systemSchema.getVersionLastSyncDateColumnName(), Types.TIMESTAMP, 0, null, false, true);
        Column pamvCol = new Column(table, systemSchema.getVersionPreAnalysisMigrationVersionColumnName(), Types.NVARCHAR, 255, null, false, true);
        Column mvCol = new Column(table, systemSchema.getVersionModelVersionColumnName(), Types.NVARCHAR, 255, null, false, false);
        Column pnCol = new Column(table, systemSchema.getVersionSprintrProjectNameColumnName(), Types.NVARCHAR, 511, null, false, false);

        table.addColumn(numberCol);
        table.addColumn(syncDateCol);
        table.addColumn(pamvCol);
        table.addColumn(mvCol);
        table.addColumn(pnCol);

        // Version rows are keyed by the version number.
        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(numberCol);
        table.setPrimaryKey(primaryKey);
        return table;
    }

    private static Table createAttributeSequencesTable(SystemSchema systemSchema) {
        Table table = new Table(systemSchema.getEntityIdentifierTableName());

        Column idCol = new Column(table, systemSchema.getEntityIdentifierIdColumnName(), Types.NVARCHAR, 36, null, false, true);
        Column shortIdCol = new Column(table, systemSchema.getEntityIdentifierShortIdColumnName(), Types.SMALLINT, 0, null, false, false);
        Column sequenceCol = new Column(table, systemSchema.getEntityIdentifierObjectSequenceColumnName(), Types.BIGINT, 0, null, false, false);

        table.addColumn(idCol);
        table.addColumn(shortIdCol);
        table.addColumn(sequenceCol);

        // Rows are keyed by id. The short id gets its own index for lookups by that value.
        Index index = new Index(table, systemSchema.getEntityIdentifierShortIdColumnNames());
        index.addColumn(new IndexColumn(shortIdCol, SortDirection.ASC));
        table.addIndex(index);

        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(idCol);
        table.setPrimaryKey(primaryKey);
        return table;
    }
}
