package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaObjectAccess;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;

/**
 * Case expression with a source column key.
 */
public class SourcedCaseExpr extends CaseExpr
{
    /** Source column reference of the case expression. */
    private MetaObjectAccess source;

    /**
     * Construct a new instance with a given single source.
     *
     * @param sourceCol the source
     */
    public SourcedCaseExpr(MetaObjectAccess sourceCol)
    {
        // Uses the setter so a single initialization path stores the source.
        setSource(sourceCol);
    }

    /**
     * Set the source column for the expression.
     *
     * @param source source column for reference
     */
    public void setSource(MetaObjectAccess source)
    {
        this.source = source;
    }

    /**
     * Returns the source column of the expression.
     *
     * @return the column reference.
     */
    public MetaObjectAccess getSource()
    {
        return source;
    }
}
