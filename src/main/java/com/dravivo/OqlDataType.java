/*
 * Data types named in OQL casts, with a mapping from meta-model primitive types.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType;

public enum OqlDataType
{
  BOOLEAN, DATETIME, FLOAT, INTEGER, LONG, STRING;

  public static OqlDataType fromPrimitiveType(PrimitiveType pt)
  {
    // Several primitive types share a target: Currency maps to FLOAT, AutoNumber to LONG, and
    // HashString and Enum to STRING. Any type not listed throws ConnectionBusRuntimeException, and
    // a null argument fails in the switch itself.
    switch (pt)
    {
    case Boolean:
      return BOOLEAN;

    case DateTime:
      return DATETIME;

    case Float:
    case Currency:
      return FLOAT;

    case Integer:
      return INTEGER;

    case AutoNumber:
    case Long:
      return LONG;

    case String:
    case HashString:
    case Enum:
      return STRING;

    default:
      throw new ConnectionBusRuntimeException("No known OQL data type for primitive type " + pt);
    }
  }
}
