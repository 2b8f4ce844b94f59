/*
 * Scala callback binding a name mapper and the Entity under construction; addObject runs it over
 * the object's non-virtual declared primitives, each becoming one attribute via addPrimitive.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaPrimitive;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

public final class PrimitiveAdder extends AbstractFunction1 implements Serializable
{
    public static final long serialVersionUID = 0L;

    private final SqlNameMapper nameMapper;
    private final Entity entity;

    public final void accept(MetaPrimitive prim)
    {
        SchemaModelBuilder.MODULE$.addPrimitive(prim, nameMapper, entity);
    }

    @Override
    public final Object apply(Object object)
    {
        // Anything other than a MetaPrimitive fails this cast with a ClassCastException before the
        // entity changes.
        accept((MetaPrimitive)object);
        return BoxedUnit.UNIT;
    }

    public PrimitiveAdder(SqlNameMapper nameMapper, Entity entity)
    {
        this.nameMapper = nameMapper;
        this.entity = entity;
    }
}
