/*
 * Adapts a SqlNameMapper and a DomainModel into a one-argument Scala function, so buildModel's
 * foreach over persistable associations can pass each one to SchemaModelBuilder.addAssociation
 * with the same mapper and target schema.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaAssociation;

import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

/**
 * Scala callback adding each association to the schema; the association must be an MetaAssociation
 * or the cast fails.
 */
public final class AssociationAdder extends AbstractFunction1 implements Serializable
{
    public static final long serialVersionUID = 0L;

    private final SqlNameMapper nameMapper;
    private final DomainModel schema;

    public final void accept(IMetaAssociation assoc)
    {
        SchemaModelBuilder.MODULE$.addAssociation((MetaAssociation)assoc, nameMapper, schema);
    }

    @Override
    public final Object apply(Object object)
    {
        accept((IMetaAssociation)object);
        // The function works only through its effect on the shared schema, so apply hands back the
        // Unit value rather than a result.
        return BoxedUnit.UNIT;
    }

    public AssociationAdder(SqlNameMapper nameMapper, DomainModel schema)
    {
        this.nameMapper = nameMapper;
        this.schema = schema;
    }
}
