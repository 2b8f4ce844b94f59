package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaObject;

import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

/**
 * Scala callback adding each meta object to the schema; the object must be a MetaObject or the
 * cast fails.
 */
public final class ObjectAdder extends AbstractFunction1 implements Serializable
{
    public static final long serialVersionUID = 0L;

    private final SqlNameMapper nameMapper;
    private final DomainModel schema;

    public final void accept(IMetaObject obj)
    {
        SchemaModelBuilder.MODULE$.addObject((MetaObject)obj, nameMapper, schema);
    }

    @Override
    public final Object apply(Object object)
    {
        accept((IMetaObject)object);
        return BoxedUnit.UNIT;
    }

    public ObjectAdder(SqlNameMapper nameMapper, DomainModel schema)
    {
        this.nameMapper = nameMapper;
        this.schema = schema;
    }
}
