/*
 * Maps JDBC type codes to HSQLDB column type names and supplies HSQLDB identifier limits and error
 * codes. getPrimitiveTypeName builds on getTypeNameByCode and adds a length for NVARCHAR. The
 * error accessors let callers such as HsqldbDatabaseConnector recognise refused connections and
 * missing databases by vendor code or SQL state.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.sql.Types;

public class HsqldbDialect extends SqlNameMapper {
    /**
     * Longest identifier length, returned by getNameLimit.
     */
    public static final int MAX_IDENTIFIER_LENGTH = 128;

    @Override
    public String getPrimitiveTypeName(Column column) {
        StringBuilder sb = new StringBuilder();
        sb.append(getTypeNameByCode(column.getType()));
        // Only NVARCHAR gets a length: length 200 gives VARCHAR_IGNORECASE(200), and a length of 0
        // or below gives VARCHAR_IGNORECASE(2147483647). VARCHAR maps to the same type name but
        // gets no length.
        if (column.getType() == Types.NVARCHAR) {
            sb.append('(');
            if (column.getLength() > 0) {
                sb.append(column.getLength());
            } else {
                sb.append(Integer.MAX_VALUE);
            }
            sb.append(')');
        }
        return sb.toString();
    }

    @Override
    public String getTypeNameByCode(int typeCode) {
        String typeName;
        switch (typeCode) {
            case Types.BINARY:
                typeName = "BINARY";
                break;
            case Types.VARBINARY:
                typeName = "VARBINARY";
                break;
            case Types.LONGVARBINARY:
                typeName = "LONGVARBINARY";
                break;
            // VARCHAR and NVARCHAR both become HSQLDB's case-insensitive text type, and both long
            // text codes become LONGVARCHAR.
            case Types.VARCHAR:
            case Types.NVARCHAR:
                typeName = "VARCHAR_IGNORECASE";
                break;
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
                typeName = "LONGVARCHAR";
                break;
            case Types.BOOLEAN:
            case Types.BIT:
                typeName = "BOOLEAN";
                break;
            case Types.SMALLINT:
                typeName = "SMALLINT";
                break;
            case Types.INTEGER:
                typeName = "INT";
                break;
            case Types.BIGINT:
                typeName = "BIGINT";
                break;
            case Types.DOUBLE:
                typeName = "DOUBLE";
                break;
            case Types.FLOAT:
                typeName = "FLOAT";
                break;
            case Types.REAL:
                typeName = "REAL";
                break;
            case Types.TIMESTAMP:
                typeName = "TIMESTAMP";
                break;
            // Every DECIMAL gets precision 17 and scale 6, whatever the column says.
            case Types.DECIMAL:
                typeName = "DECIMAL(17, 6)";
                break;
            // Any code not listed, such as Types.DATE or Types.CHAR, throws.
            default:
                throw new ConnectionBusRuntimeException("SQL type '" + typeCode + "' isn't valid.");
        }
        return typeName;
    }

    @Override
    public int getNameLimit() {
        return MAX_IDENTIFIER_LENGTH;
    }

    @Override
    public SqlTypeInfo getRejectedConnectionError() {
        return new SqlTypeInfo(-80, "08000");
    }

    @Override
    public SqlTypeInfo getUnableToConnectError() {
        // A refused connection and a failed connection report the same code and state.
        return getRejectedConnectionError();
    }

    @Override
    public SqlTypeInfo getDatabaseNotFoundError() {
        return new SqlTypeInfo(-465, "S1000");
    }

    @Override
    public String getErrorExplanation(int vendorCode, String sqlState) {
        // Only vendor code -454 with state S1000 gets an explanation; every other pair returns
        // null.
        if ("S1000".equals(sqlState) && -454 == vendorCode) {
            StringBuilder sb = new StringBuilder();
            sb.append("You tried to upgrade an old HSQLDB database. However, the last time this project ran, the Dravivo Runtime did not stop normally.");
            sb.append(" Start your project with the previous version of the Modeler and then shutdown the Dravivo Runtime properly.");
            return sb.toString();
        }
        return null;
    }

    @Override
    public int getMinimalMajorVersion() {
        return 0;
    }

    @Override
    public int getMinimalMinorVersion() {
        return 0;
    }
}
