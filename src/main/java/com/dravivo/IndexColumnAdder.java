/*
 * Scala callback that, for each MetaPrimitive of an index, finds the entity's attribute by the
 * primitive's model GUID and appends it to the index as one ascending column.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaPrimitive;

import java.util.UUID;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

public final class IndexColumnAdder extends AbstractFunction1 implements Serializable
{
    public static final long serialVersionUID = 0L;

    private final Entity table;
    private final UUID uuid;
    private final EntityIndexSpec index;

    public final void accept(MetaPrimitive attributeInfo)
    {
        // Each column reuses the index's UUID; the attribute must already be on the entity, which
        // addObject ensures by adding primitives before indexes.
        EntityIndexColumn indexColumn = new EntityIndexColumn(uuid, table.getAttribute(attributeInfo.getModelGUID()), SortDirection.ASC);
        index.addIndexColumn(indexColumn);
    }

    @Override
    public final Object apply(Object object)
    {
        accept((MetaPrimitive)object);
        return BoxedUnit.UNIT;
    }

    public IndexColumnAdder(Entity table, UUID uuid, EntityIndexSpec index)
    {
        this.table = table;
        this.uuid = uuid;
        this.index = index;
    }
}
