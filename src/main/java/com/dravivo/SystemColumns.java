/*
 * Fixed names and id type for columns the schema defines itself; addObject names its sub-object
 * column after SUBMETAOBJECT_NAME.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class SystemColumns
{
    public static final IMetaPrimitive.PrimitiveType ID_TYPE = IMetaPrimitive.PrimitiveType.Long;
    public static final String ID_COLUMN = "id";
    public static final String SUBMETAOBJECT_NAME = "submetaobjectname";
}
