/*
 * Scala function mapping a MetaPrimitive to its name; addIndex maps an index's attributes through
 * it to get the name array passed to getIndexName.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaPrimitive;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

public final class AttributeNameMapper extends AbstractFunction1 implements Serializable
{
    public static final long serialVersionUID = 0L;

    public final String attributeName(MetaPrimitive attrInfo)
    {
        return attrInfo.getName();
    }

    @Override
    public final Object apply(Object object)
    {
        return attributeName((MetaPrimitive)object);
    }
}
