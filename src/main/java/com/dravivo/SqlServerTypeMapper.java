/*
 * Maps JDBC type codes to SQL Server column type names and supplies SQL Server limits, minimum
 * versions and error code and state pairs. Callers compare those pairs against SQL exceptions.
 * getPrimitiveTypeName adds a length to nvarchar columns. Both it and getTypeNameByCode depend on
 * the major server version, which must be known before any type is mapped.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.sql.Types;

public class SqlServerTypeMapper extends SqlNameMapper {
  public static final int SQL_SERVER_2005_VERSION = 9;
  public static final int SQL_SERVER_2008_VERSION = 10;
  private static final int MAX_IDENTIFIER_LENGTH = 128;
  public SqlServerTypeMapper() {
  }

  @Override
  public String getPrimitiveTypeName(Column col) {
    StringBuilder sb = new StringBuilder();
    if(col.getType() == Types.NVARCHAR) {
      // Lengths 1 to 4000 get an explicit size, and zero, negative or larger lengths fall back to
      // the max type. Example: length 255 yields "nvarchar(255)" and 5000 yields "nvarchar(max)".
      if(col.getLength() > 0 && col.getLength() <= 4000) {
        sb.append(this.getTypeNameByCode(col.getType()));
        sb.append('(');
        sb.append(col.getLength());
        sb.append(')');
      } else {
        sb.append(this.getTypeNameByCode(Types.LONGNVARCHAR));
      }
    } else {
      sb.append(this.getTypeNameByCode(col.getType()));
    }

    return sb.toString();
  }

  @Override
  public String getTypeNameByCode(int sqlType) {
    // Type names depend on getMajorVersion, so a value of zero stops mapping instead of
    // guessing a type.
    if(this.getMajorVersion() == 0) {
      throw new ConnectionBusRuntimeException("The specific version of this database is not known, so it is not possible to choose the right column data type.");
    } else {
      switch(sqlType) {
        case Types.LONGNVARCHAR:
        case Types.LONGVARCHAR:
          return "nvarchar(max)";
        case Types.NVARCHAR:
        case Types.VARCHAR:
          // VARCHAR maps to nvarchar as well, so every character column is stored as Unicode.
          return "nvarchar";
        case Types.BIT:
        case Types.BOOLEAN:
          return "bit";
        case Types.BIGINT:
          return "bigint";
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BINARY:
          // Every binary kind maps to varbinary(max) with no length.
          return "varbinary(max)";
        case Types.DECIMAL:
          return "decimal(17, 6)";
        case Types.INTEGER:
          return "int";
        case Types.SMALLINT:
          return "smallint";
        case Types.REAL:
          return "real";
        case Types.FLOAT:
        case Types.DOUBLE:
          return "float(53)";
        case Types.TIMESTAMP:
          // Major versions below 10 get datetime; version 10 and above get datetime2(3).
          return this.getMajorVersion() < SQL_SERVER_2008_VERSION?"datetime":"datetime2(3)";
        default:
          // Any type code not listed is rejected rather than given a default.
          throw new ConnectionBusRuntimeException("SQL type \'" + sqlType + "\' isn\'t valid.");
      }
    }
  }

  @Override
  public int getNameLimit() {
    return MAX_IDENTIFIER_LENGTH;
  }

  @Override
  public SqlTypeInfo getRejectedConnectionError() {
    return new SqlTypeInfo(0, "08S01");
  }

  @Override
  public SqlTypeInfo getUnableToConnectError() {
    // Reuses the rejected-connection pair, so both failures are recognized by the same code and
    // state.
    return this.getRejectedConnectionError();
  }

  @Override
  public SqlTypeInfo getDatabaseNotFoundError() {
    return new SqlTypeInfo(4060, "S0001");
  }

  @Override
  public int getMinimalMajorVersion() {
    return SQL_SERVER_2005_VERSION;
  }

  @Override
  public int getMinimalMinorVersion() {
    return 0;
  }
}
