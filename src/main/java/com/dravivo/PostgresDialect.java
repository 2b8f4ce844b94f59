/*
 * Maps columns and SQL type codes onto PostgreSQL type names, caps generated names at 63
 * characters, and supplies SqlTypeInfo values with state strings for connection failures. The
 * minimum version reported is 8.2.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.sql.Types;

public class PostgresDialect extends SqlNameMapper {
  public static final int MAX_NAME_LENGTH = 63;


  @Override
  public String getPrimitiveTypeName(Column c) {
    StringBuilder schema = new StringBuilder();
    schema.append(getTypeNameByCode(c.getType()));
    // Unlike OracleDialect there is no upper bound, so length 5000 gives varchar(5000), and length
    // 0 gives plain varchar with no limit.
    if (c.getType() == Types.NVARCHAR && c.getLength() > 0) {
      schema.append('(').append(c.getLength()).append(')');
    }
    return schema.toString();
  }

  @Override
  public String getTypeNameByCode(int nType) {
    String type;
    switch (nType) {
      case Types.BIT:
      case Types.BOOLEAN:
        type = "bool";
        break;
      case Types.SMALLINT:
        type = "int2";
        break;
      case Types.INTEGER:
        type = "int4";
        break;
      case Types.BIGINT:
        type = "int8";
        break;
      case Types.FLOAT:
        type = "float8";
        break;
      case Types.REAL:
        type = "float4";
        break;
      case Types.DOUBLE:
        type = "float8";
        break;
      case Types.DECIMAL:
        type = "decimal(17, 6)";
        break;
      case Types.VARCHAR:
        type = "varchar";
        break;
      case Types.LONGVARCHAR:
        type = "text";
        break;
      case Types.TIMESTAMP:
        type = "timestamp";
        break;
      case Types.VARBINARY:
        type = "bytea";
        break;
      case Types.LONGVARBINARY:
        type = "bytea";
        break;
      case Types.LONGNVARCHAR:
        type = "text";
        break;
      case Types.NVARCHAR:
        type = "varchar";
        break;
      case Types.BINARY:
        type = "bytea";
        break;

      default:
        // A type code with no case here, such as Types.CHAR, raises a runtime exception.
        throw new ConnectionBusRuntimeException("SQL type '" + nType + "' isn't valid.");
    }
    return type;
  }

  @Override
  public int getNameLimit() {
    return MAX_NAME_LENGTH;
  }

  @Override
  public SqlTypeInfo getRejectedConnectionError() {
    // Each error here is described by a state string with 0 in the numeric slot, whereas
    // OracleDialect fills the number and leaves the string null.
    return new SqlTypeInfo(0, "08004");
  }

  @Override
  public SqlTypeInfo getUnableToConnectError() {
    return new SqlTypeInfo(0, "08001");
  }

  @Override
  public SqlTypeInfo getDatabaseNotFoundError() {
    return new SqlTypeInfo(0, "3D000");
  }

  @Override
  public int getMinimalMajorVersion() {
    return 8;
  }

  @Override
  public int getMinimalMinorVersion() {
    return 2;
  }
}
