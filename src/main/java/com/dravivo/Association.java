/*
 * Holds the metadata of one association between a parent and a child entity: its id, name, link
 * table name, the two entities, the column that holds each side, and an index name that can only
 * be set after construction. describe renders these fields as indented text for logging.
 * TableBuilder reads the table, column and index names to build either a link table or, for the
 * System.owner and System.changedBy associations, a column in the parent entity's table.
 */
package com.dravivo;

import java.util.UUID;

public class Association {

    private final UUID   guid;
    private final String name;
    private final String tableName;
    private final Entity parent;
    private final Entity child;
    private final String parentColumnName;
    private final String childColumnName;
    /**
     * The only mutable field. It stays null until setIndexName is called, and while it is null
     * describe leaves out its line.
     */
    private String       indexName;

    public Association(UUID guid, String name, String tableName, Entity parent, Entity child, String parentColumnName, String childColumnName) {
        this.guid = guid;
        this.name = name;
        this.tableName = tableName;
        this.parent = parent;
        this.child = child;
        this.parentColumnName = parentColumnName;
        this.childColumnName = childColumnName;
    }

    public UUID getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    public Entity getParent() {
        return parent;
    }

    public Entity getChild() {
        return child;
    }

    public String getParentColumnName() {
        return parentColumnName;
    }

    public String getChildColumnName() {
        return childColumnName;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    @Override
    public String toString() {
        return describe(0);
    }

    /**
     * Builds a multi-line listing: a header at the given indent, then one "label: value" line per
     * field one level deeper. With indent 0, the header is at level 0 and the fields are at level
     * 1. Both the parent and the child entity must be non-null, because their guids are read.
     */
    public String describe(int indent) {
        StringBuilder builder = new StringBuilder();
        SqlWhitespace.appendIndent(builder, indent).append("ASSOCIATION");

        indent += 1;

        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("guid: ")
                .append(getGuid());
        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("association name: ")
                .append(getName());
        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("table name: ")
                .append(getTableName());
        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("parent guid: ").
                append(getParent().getGuid());
        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("child guid: ")
                .append(getChild().getGuid());
        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("parent column name: ")
                .append(getParentColumnName());
        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("child column name: ")
                .append(getChildColumnName());
        // The index name line appears only after an index name has been set.
        if (getIndexName() != null) {
            SqlWhitespace.appendNewlineAndIndent(builder, indent).append("association index name: ")
                    .append(getIndexName());
        }

        return builder.toString();
    }
}
