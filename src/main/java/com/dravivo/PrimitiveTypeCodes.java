/*
 * Translates between the primitive type enum and the integer codes stored in the attributes system
 * table's type column. toCode and fromCode are exact inverses over the eleven listed types. Both
 * directions throw ConnectionBusRuntimeException for any value outside that set.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class PrimitiveTypeCodes {

    /**
     * Codes are grouped with gaps: the numeric types use 0 to 4, then come 10, 20, 30 and 31, 40
     * and 50. A value in a gap, such as 5, is rejected by fromCode.
     */
    private static final int AUTO_NUMBER = 0;
    private static final int CURRENCY    = 1;
    private static final int FLOAT       = 2;
    private static final int INTEGER     = 3;
    private static final int LONG        = 4;
    private static final int BOOLEAN     = 10;
    private static final int DATE_TIME   = 20;
    private static final int STRING      = 30;
    private static final int HASH_STRING = 31;
    private static final int ENUM        = 40;
    private static final int BINARY      = 50;

    /**
     * An enum constant with no case falls through the switch to the throw. A null argument fails
     * inside the switch before reaching it.
     */
    public static int toCode(IMetaPrimitive.PrimitiveType primitiveType) {
        switch (primitiveType) {
            case AutoNumber:
                return AUTO_NUMBER;
            case Currency:
                return CURRENCY;
            case Float:
                return FLOAT;
            case Integer:
                return INTEGER;
            case Long:
                return LONG;
            case Boolean:
                return BOOLEAN;
            case DateTime:
                return DATE_TIME;
            case String:
                return STRING;
            case HashString:
                return HASH_STRING;
            case Enum:
                return ENUM;
            case Binary:
                return BINARY;
        }
        throw new ConnectionBusRuntimeException("Unknown primitive type: " + primitiveType);
    }

    /**
     * For example, 31 returns HashString and 32 throws.
     */
    public static IMetaPrimitive.PrimitiveType fromCode(int primitiveTypeAsCode) {
        switch (primitiveTypeAsCode) {
            case AUTO_NUMBER:
                return IMetaPrimitive.PrimitiveType.AutoNumber;
            case CURRENCY:
                return IMetaPrimitive.PrimitiveType.Currency;
            case FLOAT:
                return IMetaPrimitive.PrimitiveType.Float;
            case INTEGER:
                return IMetaPrimitive.PrimitiveType.Integer;
            case LONG:
                return IMetaPrimitive.PrimitiveType.Long;
            case BOOLEAN:
                return IMetaPrimitive.PrimitiveType.Boolean;
            case DATE_TIME:
                return IMetaPrimitive.PrimitiveType.DateTime;
            case STRING:
                return IMetaPrimitive.PrimitiveType.String;
            case HASH_STRING:
                return IMetaPrimitive.PrimitiveType.HashString;
            case ENUM:
                return IMetaPrimitive.PrimitiveType.Enum;
            case BINARY:
                return IMetaPrimitive.PrimitiveType.Binary;
        }
        throw new ConnectionBusRuntimeException("Unknown primitive type: " + primitiveTypeAsCode);
    }

}
