/*
 * Defines, as Table objects, the bookkeeping tables that store the schema metadata itself:
 * entities, attributes, indexes, index columns, associations, version, sequences and entity
 * identifiers, plus a separate component table. Every table, column and index name comes from a
 * SystemSchema built over the given name mapper. Readers such as DatabaseVersionChecker, which
 * builds its own SystemSchema, therefore see the same names only when they use the same mapper.
 * Each builder adds columns in a fixed order, sets a primary key, and for some tables adds one
 * ascending secondary index.
 */
package com.dravivo;

import com.google.common.collect.Lists;

import java.sql.Types;
import java.util.List;

public class SystemTables {

    /**
     * Builds the eight metadata tables and returns them in this fixed order: entities, attributes,
     * indexes, index columns, associations, version, sequences, identifiers. The component table
     * is not in the list and is built only by createComponentTable.
     */
    public static List<Table> createSystemTables(SqlNameMapper nameMapper) {
        List<Table> systemTables = Lists.newArrayList();

        SystemSchema systemSchema = new SystemSchema(nameMapper);
        Table entities = createEntitiesTable(systemSchema);
        Table attributes = createAttributesTable(systemSchema);
        Table indexes = createIndexesTable(systemSchema);
        Table indexColumns = createIndexColumnsTable(systemSchema);
        Table associations = createAssociationsTable(systemSchema);
        Table version = createVersionTable(systemSchema);
        Table sequences = createSequencesTable(systemSchema);
        Table identifiers = createEntityIdentifiersTable(systemSchema);

        systemTables.add(entities);
        systemTables.add(attributes);
        systemTables.add(indexes);
        systemTables.add(indexColumns);
        systemTables.add(associations);
        systemTables.add(version);
        systemTables.add(sequences);
        systemTables.add(identifiers);
        return systemTables;
    }

    /**
     * Builds the component table with an id column and a five-character prefix column, keyed on
     * the id alone. The Column arguments follow the order seen in
     * TableBuilder.createAttributeColumn: name, SQL type, length, default value, auto-number flag
     * and a final flag.
     */
    public static Table createComponentTable(SqlNameMapper nameMapper) {
        SystemSchema systemSchema = new SystemSchema(nameMapper);
        Table table = new Table(systemSchema.componentTableName());
        Column componentIdCol = new Column(table,
            systemSchema.componentIdColumnName(), Types.NVARCHAR, 36,
            null, false, true);
        Column componentPrefixCol = new Column(table,
            systemSchema.componentPrefixColumnName(), Types.NVARCHAR, 5, null, false,
            true);

        table.addColumn(componentIdCol);
        table.addColumn(componentPrefixCol);

        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(componentIdCol);
        table.setPrimaryKey(primaryKey);
        return table;
    }

    private static Table createEntitiesTable(SystemSchema systemSchema) {
        Table table = new Table(systemSchema.entityTableName());

        // 36 characters holds a UUID in its standard text form: 32 hex digits plus 4 hyphens.
        Column idCol = new Column(table,
            systemSchema.entityIdColumnName(), Types.NVARCHAR, 36, null,
            false, true);
        Column nameCol = new Column(table,
            systemSchema.entityNameColumnName(), Types.NVARCHAR, 511, null,
            false, true);
        Column tableNameCol = new Column(table,
            systemSchema.entityTableNameColumnName(), Types.NVARCHAR, 255, null,
            false, true);
        // The only column of this table whose final Column flag is false.
        Column superEntityIdCol = new Column(table,
            systemSchema.entitySuperEntityIdColumnName(), Types.NVARCHAR, 255, null,
            false, false);

        table.addColumn(idCol);
        table.addColumn(nameCol);
        table.addColumn(tableNameCol);
        table.addColumn(superEntityIdCol);

        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(idCol);
        table.setPrimaryKey(primaryKey);

        // An ascending secondary index on the entity name, with its name taken from the schema.
        // The id is already covered by the primary key.
        Index nameIndex = new Index(table,
                systemSchema.entityNameIndexName());
        nameIndex
                .addColumn(new IndexColumn(nameCol,
                        SortDirection.ASC));

        table.addIndex(nameIndex);
        return table;
    }

    private static Table createAttributesTable(SystemSchema systemSchema) {
        Table table = new Table(systemSchema.attributeTableName());

        Column idCol = new Column(table,
            systemSchema.attributeIdColumnName(), Types.NVARCHAR, 36, null,
            false, true);
        Column entityIdCol = new Column(table,
            systemSchema.attributeEntityIdColumnName(), Types.NVARCHAR, 255,
            null, false, true);
        Column nameCol = new Column(table,
            systemSchema.attributeNameColumnName(), Types.NVARCHAR, 255, null,
            false, true);
        Column columnNameCol = new Column(table,
            systemSchema.attributeColumnNameColumnName(), Types.NVARCHAR, 255,
            null, false, true);
        // Holds the integer code from PrimitiveTypeCodes, so changing a code there changes the
        // meaning of this column in rows that are already stored. Length 0 is passed for
        // fixed-size types such as INTEGER and BOOLEAN.
        Column typeCol = new Column(table,
            systemSchema.attributeTypeColumnName(), Types.INTEGER, 0, null,
            false, true);
        Column lengthCol = new Column(table,
            systemSchema.attributeLengthColumnName(), Types.INTEGER, 0, null,
            false, false);
        // Unlike the other NVARCHAR columns, this text column is given length 0. Its final flag is
        // false, as it is for the length column.
        Column defaultValueCol = new  Column(table,
            systemSchema.attributeDefaultValueColumnName(), Types.NVARCHAR, 0, null,
            false, false);
        Column isAutoNumberCol = new Column(table,
            systemSchema.attributeIsAutoNumberColumnName(), Types.BOOLEAN, 0,
            null, false, true);

        table.addColumn(idCol);
        table.addColumn(entityIdCol);
        table.addColumn(nameCol);
        table.addColumn(columnNameCol);
        table.addColumn(typeCol);
        table.addColumn(lengthCol);
        table.addColumn(defaultValueCol);
        table.addColumn(isAutoNumberCol);

        // Keyed on the attribute id alone. The owning entity id is an ordinary column with no
        // index of its own here.
        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(idCol);
        table.setPrimaryKey(primaryKey);

        return table;
    }

    private static Table createIndexesTable(SystemSchema systemSchema) {
        Table table = new Table(systemSchema.indexTableName());

        Column idCol = new Column(table,
            systemSchema.indexIdColumnName(), Types.NVARCHAR, 36, null, false,
            true);
        // Stored at the same 36-character width as the index id.
        Column indexTableIdCol = new Column(table,
            systemSchema.indexTableIdColumnName(), Types.NVARCHAR, 36, null,
            false, true);
        Column indexNameCol = new Column(table,
            systemSchema.indexNameColumnName(), Types.NVARCHAR, 255, null, false,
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
        Table table = new Table(systemSchema.indexColumnTableName());

        Column indexIdCol = new Column(table,
            systemSchema.indexColumnIndexIdColumnName(), Types.NVARCHAR, 36, null,
            false, true);
        Column columnIdCol = new Column(table,
            systemSchema.indexColumnColumnIdColumnName(), Types.NVARCHAR, 36, null,
            false, true);
        // Sort order is stored as a single BIT, which has room for exactly the two values of
        // SortDirection.
        Column sortOrderCol = new Column(table,
            systemSchema.indexColumnSortOrderColumnName(), Types.BIT, 0,
            null, false, true);
        Column ordinalCol = new Column(table,
            systemSchema.indexColumnOrdinalColumnName(), Types.INTEGER, 0,
            null, false, true);
        table.addColumn(indexIdCol);
        table.addColumn(columnIdCol);
        table.addColumn(sortOrderCol);
        table.addColumn(ordinalCol);

        // A composite key of index id and column id, so a given column can appear only once per
        // index.
        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(indexIdCol);
        primaryKey.addColumn(columnIdCol);
        table.setPrimaryKey(primaryKey);

        return table;
    }

    private static Table createSequencesTable(SystemSchema systemSchema) {
        Table table = new Table(systemSchema.sequenceTableName());

        // The name is not part of the key. It gets its own ascending index further down.
        Column nameCol = new Column(table, systemSchema.sequenceNameColumnName(), Types.NVARCHAR, 255, null, false, true);
        Column attributeIdCol = new Column(table, systemSchema.sequenceAttributeIdColumnName(), Types.NVARCHAR, 36, null, false, true);
        // BIGINT matches the long start value and nullable Long current value of
        // AttributeSequence. Of the two, only the current value column has its final flag set to
        // false.
        Column startValueCol = new Column(table, systemSchema.sequenceStartValueColumnName(), Types.BIGINT, 0, null, false, true);
        Column currentValueCol = new Column(table, systemSchema.sequenceCurrentValueColumnName(), Types.BIGINT, 0, null, false, false);

        table.addColumn(nameCol);
        table.addColumn(attributeIdCol);
        table.addColumn(startValueCol);
        table.addColumn(currentValueCol);

        // Keyed by attribute id, so each attribute has at most one sequence row.
        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(attributeIdCol);
        table.setPrimaryKey(primaryKey);

        Index nameIndex = new Index(table, systemSchema.sequenceNameIndexName());
        nameIndex.addColumn(new IndexColumn(nameCol, SortDirection.ASC));

        table.addIndex(nameIndex);
        return table;
    }

    private static Table createAssociationsTable(SystemSchema systemSchema) {
        Table table = new Table(systemSchema.associationTableName());

        // Entity ids and the association id use the 36-character UUID width. Names and column
        // names allow 255 characters, or 511 for the association name.
        Column idCol = new Column(table, systemSchema.associationIdColumnName(), Types.NVARCHAR, 36, null, false, true);
        Column nameCol = new Column(table, systemSchema.associationNameColumnName(), Types.NVARCHAR, 511, null, false, true);
        Column tableNameCol = new Column(table, systemSchema.associationTableNameColumnName(), Types.NVARCHAR, 255, null, false, true);
        Column parentEntityIdCol = new Column(table, systemSchema.associationParentEntityIdColumnName(), Types.NVARCHAR, 36, null, false, true);
        Column childEntityIdCol = new Column(table, systemSchema.associationChildEntityIdColumnName(), Types.NVARCHAR, 36, null, false, true);
        Column parentColumnNameCol = new Column(table, systemSchema.associationParentColumnNameColumnName(), Types.NVARCHAR, 255, null, false, true);
        Column childColumnNameCol = new Column(table, systemSchema.associationChildColumnNameColumnName(), Types.NVARCHAR, 255, null, false, true);
        // The only column here with a false final flag, which matches Association.indexName being
        // null until it is set.
        Column indexNameCol = new  Column(table, systemSchema.associationIndexNameColumnName(), Types.NVARCHAR, 255, null, false, false);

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

    /**
     * DatabaseVersionChecker reads this table back and matches the number, last sync date and
     * pre-analysis migration version columns by name. The model version and project name columns
     * are not read there.
     */
    private static Table createVersionTable(SystemSchema systemSchema) {
        Table table = new Table(systemSchema.versionTableName());

        Column numberCol = new Column(table, systemSchema.versionNumberColumnName(), Types.NVARCHAR, 255, null, false, true);
        Column syncDateCol = new Column(table, systemSchema.versionLastSyncDateColumnName(), Types.TIMESTAMP, 0, null, false, true);
        Column preAnalysisMigrationVersionCol = new Column(table, systemSchema.versionPreAnalysisMigrationVersionColumnName(), Types.NVARCHAR, 255, null, false, true);
        Column modelVersionCol = new Column(table, systemSchema.versionModelVersionColumnName(), Types.NVARCHAR, 255, null, false, false);
        Column projectNameCol = new Column(table, systemSchema.versionSprintrProjectNameColumnName(), Types.NVARCHAR, 511, null, false, false);

        table.addColumn(numberCol);
        table.addColumn(syncDateCol);
        table.addColumn(preAnalysisMigrationVersionCol);
        table.addColumn(modelVersionCol);
        table.addColumn(projectNameCol);

        // Keyed on the version number text.
        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(numberCol);
        table.setPrimaryKey(primaryKey);
        return table;
    }

    /**
     * Stores one row per entity id, with a SMALLINT short id and a BIGINT object sequence. Both of
     * those have the final flag false.
     */
    private static Table createEntityIdentifiersTable(SystemSchema systemSchema) {
        Table table = new Table(systemSchema.entityIdentifierTableName());

        Column idCol = new Column(table, systemSchema.entityIdentifierIdColumnName(), Types.NVARCHAR, 36, null, false, true);
        Column shortIdCol = new Column(table, systemSchema.entityIdentifierShortIdColumnName(), Types.SMALLINT, 0, null, false, false);
        Column sequenceCol = new Column(table, systemSchema.entityIdentifierObjectSequenceColumnName(), Types.BIGINT, 0, null, false, false);

        table.addColumn(idCol);
        table.addColumn(shortIdCol);
        table.addColumn(sequenceCol);

        // An ascending index on the short id, separate from the primary key on the id.
        Index index = new Index(table, systemSchema.entityIdentifierShortIdIndexName());
        index.addColumn(new IndexColumn(shortIdCol, SortDirection.ASC));
        table.addIndex(index);

        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(idCol);
        table.setPrimaryKey(primaryKey);
        return table;
    }
}
