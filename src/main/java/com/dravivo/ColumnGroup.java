/*
 * Holds a table, some of its columns and a uniqueness flag, set once; PathNode collects these
 * groups as a node's indexes.
 */
package com.dravivo;

import java.util.List;

public class ColumnGroup
{
    private final Table table;
    private final List<Column> columns;
    private final boolean unique;

    public ColumnGroup(Table table, List<Column> columns, boolean unique)
    {
        // The caller's list is kept, not copied.
        this.columns = columns;
        this.table = table;
        this.unique = unique;
    }

    public Table getTable()
    {
        return this.table;
    }

    public List<Column> getColumns()
    {
        return this.columns;
    }

    public boolean isUnique()
    {
        return this.unique;
    }
}
