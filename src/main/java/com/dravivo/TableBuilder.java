/*
 * Turns the in-memory Entity and Association model into Table definitions. createEntityTable
 * builds a table with a BIGINT id primary key, one column per attribute, a column for each
 * System.owner or System.changedBy parent association, and one index per entity index spec.
 * createAssociationTable builds a two-column link table for any other association. Names of
 * generated columns come from the data store's name mapper, while attribute and association column
 * names are used as stored.
 */
package com.dravivo;

import java.sql.Types;

public class TableBuilder {
    private final JdbcDataStore dataStore;
    private final SqlNameMapper nameMapper;

    public TableBuilder(JdbcDataStore dataStore) {
        this.dataStore = dataStore;
        this.nameMapper = dataStore.getNameMapper();
    }

    public Table createEntityTable(Entity entity) {
        // The owner, changed-by, created-date and changed-date column names are mapped from the
        // entity name and passed to the Table constructor.
        String ownerName = nameMapper.mapColumnName(entity.getName(), "System.owner");
        String changedByName = nameMapper.mapColumnName(entity.getName(), "System.changedBy");
        String createdDateName = nameMapper.mapColumnName(entity.getName(), "createdDate");
        String changedDateName = nameMapper.mapColumnName(entity.getName(), "changedDate");
        Table table = new Table(entity.getTableName(), ownerName, changedByName, createdDateName, changedDateName);

        // The id column name is mapped with mapColumnName, but createIndex later looks it up with
        // getColumnName. Both must yield the same name for the id column to be found.
        Column idCol = new Column(table, this.dataStore.getNameMapper().mapColumnName(entity.getName(), "id"), Types.BIGINT, 0, null, false, true);

        table.addColumn(idCol);

        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(idCol);
        table.setPrimaryKey(primaryKey);

        for (Attribute attribute : entity.getAttributes()) {
            table.addColumn(createAttributeColumn(table, attribute));
        }

        // Only these two system associations become columns here. Every other parent association
        // gets its own table from createAssociationTable.
        for (Association association : entity.getParentAssociations()) {
            if ("System.owner".equals(association.getName()) || "System.changedBy".equals(association.getName()))
                table.addColumn(createAssociationColumn(table, association));
        }

        // Indexes are added after all columns because createIndex resolves each index column by
        // name from this table.
        for (EntityIndexSpec index : entity.getIndexes()) {
            table.addIndex(createIndex(table, index));
        }

        return table;
    }

    /**
     * For a system association, returns the parent entity's whole table instead of a link table.
     */
    public Table createAssociationTable(Association association) {
        if ("System.owner".equals(association.getName()) || "System.changedBy".equals(association.getName())) {
            // System associations are stored as columns of the parent entity's table
            return createEntityTable(association.getParent());
        }

        if ("System.owner".equals(association.getName()) || "System.changedBy".equals(association.getName())) {
            return createEntityTable(association.getParent());
        }

        // Builds the link table. The parent and child columns are both BIGINT and form a composite
        // primary key, so each pair can be stored only once.
        Table table = new Table(association.getTableName());

        Column parentColumn = new Column(table, association.getParentColumnName(), Types.BIGINT, 0, null, false, true);
        Column childColumn = new Column(table, association.getChildColumnName(), Types.BIGINT, 0, null, false, true);
        table.addColumn(parentColumn);
        table.addColumn(childColumn);

        PrimaryKey primaryKey = new PrimaryKey();
        primaryKey.addColumn(parentColumn);
        primaryKey.addColumn(childColumn);
        table.setPrimaryKey(primaryKey);

        Column parentColumnPojoRef = table.getColumn(association.getParentColumnName());
        Column childColumnPojoRef = table.getColumn(association.getChildColumnName());

        // The primary key leads with the parent column, so this index leads with the child column.
        // Each side thus has an index that starts with it.
        table.addIndex(createAssociationIndex(table, association, childColumnPojoRef, parentColumnPojoRef)); // Order: inverted

        return table;
    }

    /**
     * Adds each column ascending, in argument order. The index name comes from setIndexName and is
     * null if that was never called.
     */
    private Index createAssociationIndex(Table table, Association association, Column... columns) {
        Index index = new Index(table, association.getIndexName());
        for (Column column : columns){
            index.addColumn(new IndexColumn(column, SortDirection.ASC));
        }
        return index;
    }

    /**
     * The SQL type comes from the mapper's code for the primitive type. Auto-number columns get a
     * Sequence copied from the attribute's sequence. Its current value is unboxed, so it must be
     * non-null here.
     */
    public Column createAttributeColumn(Table table, Attribute attribute) {
        Column column = new Column(table, attribute.getColumnName(), dataStore.getNameMapper().getSqlTypeCode(attribute.getType()), attribute.getLength(), attribute.getDefaultValue(), attribute.isAutoNumber(), false);
        AttributeSequence sequence = attribute.getSequence();
        if (sequence != null)
            column.setSequence(new Sequence(column, sequence.getName(), sequence.getStartValue(), sequence.getCurrentValue().longValue()));
        return column;
    }

    /**
     * A system association column is a BIGINT named by the association's child column name.
     */
    protected static Column createAssociationColumn(Table table, Association association) {
        return new Column(table, association.getChildColumnName(), Types.BIGINT, 0, null, false, false);
    }

    /**
     * Adds the spec's columns in their listed order, then the entity's id column ascending as the
     * last part. A spec on (name DESC) yields (name DESC, id ASC).
     */
    protected Index createIndex(Table table, EntityIndexSpec index) {
        Index sqlIndex = new Index(table, index.getName());
        for (EntityIndexColumn indexColumn : index.getIndexColumns()) {
            sqlIndex.addColumn(createIndexColumn(table, indexColumn));
        }

        String id = nameMapper.getColumnName(index.getEntity().getName(), "id");
        sqlIndex.addColumn(new IndexColumn(table.getColumn(id), SortDirection.ASC));
        return sqlIndex;
    }

    /**
     * Looks the column up by name in the table being built, so the matching attribute column must
     * already have been added.
     */
    private static IndexColumn createIndexColumn(Table table, EntityIndexColumn indexColumn) {
        return new IndexColumn(table.getColumn(indexColumn.getColumnName()), indexColumn.getSortDirection());
    }

}
