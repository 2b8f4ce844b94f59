package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;

/**
 * Case expression with a source column key.
 */
public class SourcedCaseExpr extends CaseExpr
{
    /** Source column reference of the case expression. */
    private ColumnKey source;

    /**
     * Construct a new instance with a given single source.
     *
     * @param sourceCol the source
     */
    public SourcedCaseExpr(ColumnKey sourceCol)
    {
        // Uses the setter so a single initialization path stores the source.
        setSource(sourceCol);
    }

    /**
     * Set the source column for the expression.
     *
     * @param source source column for reference
     */
    public void setSource(ColumnKey source)
    {
        this.source = source;
    }

    /**
     * Returns the source column of the expression.
     *
     * @return the column reference.
     */
    public ColumnKey getSource()
    {
        return source;
    }
}
