package com.dravivo;

import java.util.Date;
import java.util.List;

/**
 * Mutable holder for a named, dated set of TableDiff entries between two qualified schemas;
 * every field is null until set.
 */
public class SchemaSnapshot
{
    private List<TableDiff> tables;
    private String name;
    private Date date;
    private QualifiedName schemaFrom;
    private QualifiedName schemaTo;

    public void setTables(List<TableDiff> tables)
    {
        this.tables = tables;
    }

    public List<TableDiff> getTables()
    {
        return this.tables;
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
