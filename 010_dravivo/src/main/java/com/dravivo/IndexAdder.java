package com.dravivo;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

/**
 * Scala callback adding each index of one object to its table through SchemaModelBuilder.addIndex.
 */
public final class IndexAdder extends AbstractFunction1 implements Serializable
{
    public static final long serialVersionUID = 0L;

    private final MetaObjectInfo object;
    private final SqlNameMapper model;
    private final Entity table;

    public final void accept(IndexInfo prim)
    {
        SchemaModelBuilder.MODULE$.addIndex(prim, object, model, table);
    }

    @Override
    public final Object apply(Object object)
    {
        accept((IndexInfo)object);
        return BoxedUnit.UNIT;
    }

    public IndexAdder(MetaObjectInfo object, SqlNameMapper model, Entity table)
    {
        this.object = object;
        this.model = model;
        this.table = table;
    }
}
