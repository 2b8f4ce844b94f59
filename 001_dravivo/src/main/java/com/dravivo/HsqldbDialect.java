/*
 * Describes HSQLDB to the name generator: it maps integer column type codes to HSQLDB type names,
 * builds column type declarations, and reports the name length limit, numeric precision and scale,
 * and the error code and SQL state pairs for connection and upgrade failures. getColumnType builds
 * on getTypeName, and errorMessage turns one specific error pair into readable guidance for the
 * user.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

public class HsqldbDialect extends NameGenerator {
    public static final int MAX_NAME_LENGTH = 128;

    @Override
    public String getColumnType(Column columnDefinition) {
        StringBuilder declarationBuilder = new StringBuilder();
        declarationBuilder.append(this.getTypeName(columnDefinition.getType()));
        if (columnDefinition.getType() == -9) {
            declarationBuilder.append('(');
            if (columnDefinition.getLength() > 0) {
                declarationBuilder.append(columnDefinition.getLength());
            } else {
                declarationBuilder.append(2147483647);
            }

            declarationBuilder.append(')');
        }

        return declarationBuilder.toString();
    }

    @Override
    public String getTypeName(int columnType) {
        String typeName;
        switch (columnType) {
            case -16:
                typeName = "LONGVARCHAR";
                break;
            case -9:
                typeName = "VARCHAR_IGNORECASE";
                break;
            case -7:
                typeName = "BOOLEAN";
                break;
            case -5:
                typeName = "BIGINT";
                break;
            case -4:
                typeName = "LONGVARBINARY";
                break;
            case -3:
                typeName = "VARBINARY";
                break;
            case -2:
                typeName = "BINARY";
                break;
            case -1:
                typeName = "LONGVARCHAR";
                break;
            default:
                switch (columnType) {
                    case 3:
                        // DECIMAL precision and scale are fixed here at 17 and 6, independent of
                        // getNumericPrecision and getNumericScale, which both return 0.
                        typeName = "DECIMAL(17, 6)";
                        break;
                    case 4:
                        typeName = "INT";
                        break;
                    case 5:
                        typeName = "SMALLINT";
                        break;
                    case 6:
                        typeName = "FLOAT";
                        break;
                    case 7:
                        typeName = "REAL";
                        break;
                    case 8:
                        typeName = "DOUBLE";
                        break;
                    default:
                        switch (columnType) {
                            case 12:
                                typeName = "VARCHAR_IGNORECASE";
                                break;
                            case 16:
                                typeName = "BOOLEAN";
                                break;
                            default:
                                if (columnType != 93)
                                    throw new ConnectionBusRuntimeException("SQL type '" + columnType + "' isn't valid.");
                                typeName = "TIMESTAMP";
                        }
                }
        }

        return typeName;
    }

    /**
     * Returns the literal 128, the same value as MAX_NAME_LENGTH.
     */
    @Override
    public int getMaxNameLength() {
        return 128;
    }

    @Override
    public SqlErrorState getUnableToConnectError() {
        return new SqlErrorState(-80, "08000");
    }

    /**
     * Returns the same pair as getUnableToConnectError, so the two conditions cannot be told apart
     * by code or state.
     */
    @Override
    public SqlErrorState getRejectedConnectionError() {
        return this.getUnableToConnectError();
    }

    @Override
    public SqlErrorState upgradeErrorState() {
        return new SqlErrorState(-465, "S1000");
    }

    @Override
    public String errorMessage(int errorCode, String sqlState) {
        if ("S1000".equals(sqlState) && -454 == errorCode) {
            StringBuilder explanationBuilder = new StringBuilder();
            explanationBuilder.append("You tried to upgrade an old HSQLDB database. However, the last time this project ran, the Dravivo Runtime did not stop normally.");
            explanationBuilder.append(" Start your project with the previous version of the Modeler and then shutdown the Dravivo Runtime properly.");
            return explanationBuilder.toString();
        } else {
            return null;
        }
    }

    @Override
    public int getNumericPrecision() {
        return 0;
    }

    @Override
    public int getNumericScale() {
        return 0;
    }
}
