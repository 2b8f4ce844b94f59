/*
 * Plain bean with no checks or copying: getTableChanges returns the very list given to
 * setTableChanges, and the stored Date is the caller's own mutable object.
 */
package com.dravivo;

import java.util.Date;
import java.util.List;

/**
 * Mutable holder for a named, dated set of TableDiff entries between two qualified schemas;
 * every field is null until set.
 */
public class SchemaSnapshot
{
    private List<TableDiff> tableChanges;
    private String name;
    private Date date;
    /**
     * The two schema names are independent of each other and of tableChanges; nothing ties the
     * diffs to them.
     */
    private QualifiedName schemaFrom;
    private QualifiedName schemaTo;

    public void setTableChanges(List<TableDiff> tableChanges)
    {
        this.tableChanges = tableChanges;
    }

    public List<TableDiff> getTableChanges()
    {
        return this.tableChanges;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public Date getDate()
    {
        return this.date;
    }

    public void setSchemaFrom(QualifiedName schemaFrom)
    {
        this.schemaFrom = schemaFrom;
    }

    public QualifiedName getSchemaFrom()
    {
        return this.schemaFrom;
    }

    public void setSchemaTo(QualifiedName schemaTo)
    {
        this.schemaTo = schemaTo;
    }

    public QualifiedName getSchemaTo()
    {
        return this.schemaTo;
    }
}
