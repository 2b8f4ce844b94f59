/*
 * Scala callback binding a meta object, a name mapper and the Entity under construction; addObject
 * runs it over the object's indices, and each MetaObjectIndex goes to SchemaModelBuilder.addIndex.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaObjectIndex;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

public final class IndexAdder extends AbstractFunction1 implements Serializable
{
    public static final long serialVersionUID = 0L;

    private final MetaObject object;
    private final SqlNameMapper nameMapper;
    private final Entity entity;

    public final void accept(MetaObjectIndex prim)
    {
        SchemaModelBuilder.MODULE$.addIndex(prim, object, nameMapper, entity);
    }

    @Override
    public final Object apply(Object object)
    {
        // Here object is the parameter, shadowing the field of that name; accept then reads the
        // field, the owning meta object.
        accept((MetaObjectIndex)object);
        return BoxedUnit.UNIT;
    }

    public IndexAdder(MetaObject object, SqlNameMapper nameMapper, Entity entity)
    {
        this.object = object;
        this.nameMapper = nameMapper;
        this.entity = entity;
    }
}
