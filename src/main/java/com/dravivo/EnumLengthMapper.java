/*
 * Scala function mapping an enum value to the length of its identifier, boxed as an Integer;
 * addPrimitive takes the maximum of these to size enum columns.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

public final class EnumLengthMapper extends AbstractFunction1 implements Serializable
{
    public static final long serialVersionUID = 0L;

    public final int identifierLength(IMetaEnumValue value)
    {
        return value.getIdentifier().length();
    }

    @Override
    public final Object apply(Object object)
    {
        return BoxesRunTime.boxToInteger(identifierLength((IMetaEnumValue)object));
    }
}
