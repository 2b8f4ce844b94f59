/*
 * Describes SQL Server to schema generation: it maps java.sql.Types codes to column type names,
 * reports the identifier length limit and supported versions, and supplies the error states used
 * for connection and missing-database failures. getColumnType builds on getTypeName. Every type
 * lookup depends on the version held by the parent, and getTypeName refuses to answer while that
 * version is zero, the value getDefaultVersion gives.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.sql.Types;

public class SqlServerDialect extends NameGenerator
{
    /**
     * Major version numbers compared against getVersion(); this one is also the lowest supported
     * version.
     */
    public static final int SQL_SERVER_2005_VERSION = 9;

    /**
     * From this version on, TIMESTAMP maps to datetime2(3) instead of datetime.
     */
    public static final int SQL_SERVER_2008_VERSION = 10;

    /**
     * Longest identifier, in characters, reported by getMaxNameLength.
     */
    private static final int MAX_NAME_LENGTH = 128;

    @Override
    public String getColumnType(Column column)
    {
        StringBuilder columnType = new StringBuilder();
        // Only NVARCHAR gets a length; every other type uses the bare name from getTypeName.
        if (column.getType() == Types.NVARCHAR) {
            // Lengths 1 to 4000 give a sized type, e.g. 255 becomes nvarchar(255); a length of 0,
            // a negative one or one above 4000, such as 5000, falls back to nvarchar(max).
            if ((column.getLength() > 0) && (column.getLength() <= 4000)) {
                columnType.append(getTypeName(column.getType()));
                columnType.append('(');
                columnType.append(column.getLength());
                columnType.append(')');
            } else {
                columnType.append(getTypeName(Types.LONGNVARCHAR));
            }
        } else {
            columnType.append(getTypeName(column.getType()));
        }
        return columnType.toString();
    }

    @Override
    public String getTypeName(int type)
    {
        // The check runs before the switch, so while the version is zero even types whose name
        // does not depend on the version throw.
        if (getVersion() == 0) {
            throw new ConnectionBusRuntimeException("The specific version of this "
                    +
                    "database is not known, so it is not possible to choose the"
                    + " right column data type.");
        }

        String sqlTypeName;

        switch (type) {
            case Types.BIT:
            case Types.BOOLEAN: {
                sqlTypeName = "bit";
                break;
            }
            case Types.BIGINT: {
                sqlTypeName = "bigint";
                break;
            }
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY: {
                sqlTypeName = "varbinary(max)";
                break;
            }
            case Types.NVARCHAR:
            case Types.VARCHAR: {
                sqlTypeName = "nvarchar";
                break;
            }
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR: {
                sqlTypeName = "nvarchar(max)";
                break;
            }
            case Types.DECIMAL: {
                sqlTypeName = "decimal(17, 6)"; // 17 digits, 6 after dot.
                break;
            }
            case Types.SMALLINT: {
                sqlTypeName = "smallint";
                break;
            }
            case Types.FLOAT:
            case Types.DOUBLE: {
                sqlTypeName = "float(53)";
                break;
            }
            case Types.REAL: {
                sqlTypeName = "real";
                break;
            }
            case Types.TIMESTAMP: {
                // Version 9 gets datetime; version 10 and above get datetime2(3), whose precision
                // of 3 keeps milliseconds.
                if (getVersion() < SQL_SERVER_2008_VERSION) {
                    sqlTypeName = "datetime";
                } else {
                    sqlTypeName = "datetime2(3)";
                }
                break;
            }
            case Types.INTEGER: {
                sqlTypeName = "int";
                break;
            }
            // Any other code, such as Types.DATE or Types.CHAR, is rejected rather than mapped.
            default: {
                throw new ConnectionBusRuntimeException("SQL type '" + type +
                        "' isn't valid.");
            }
        }

        return sqlTypeName;
    }

    @Override
    public int getMaxNameLength()
    {
        return MAX_NAME_LENGTH;
    }

    @Override
    public SqlErrorState getUnableToConnectError()
    {
        // Each call returns a new SqlErrorState.
        return new SqlErrorState(0, "08S01");
    }

    @Override
    public SqlErrorState getRejectedConnectionError()
    {
        // Delegates, so a rejected connection and a failed connection report the same state.
        return getUnableToConnectError();
    }

    @Override
    public SqlErrorState getDatabaseNotFoundError()
    {
        return new SqlErrorState(4060, "S0001");
    }

    @Override
    public int getLowestSupportedVersion()
    {
        return SQL_SERVER_2005_VERSION;
    }

    @Override
    public int getDefaultVersion()
    {
        // Zero stands for "version not known" and makes getTypeName throw until a version is
        // set.
        return 0;
    }
}
