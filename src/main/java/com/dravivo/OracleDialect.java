/*
 * Maps columns, SQL type codes and names onto Oracle conventions. NVARCHAR widths above 2000 fall
 * back to nclob, generated names are upper-cased and held to 30 characters, and auto-number
 * sequence names are built once per table and cached in sequenceNames. Date and timestamp values
 * read from a result set are fetched again with a calendar. Connection-error lookups return fixed
 * SqlTypeInfo values, and the minimum version reported is 10.2.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class OracleDialect extends SqlNameMapper {
  /**
   * These caps feed getNameLimit, and getPrimitiveTypeName uses them to choose between
   * nvarchar2(n) and nclob.
   */
  protected static final int MAX_NAME_LENGTH = 30;
  protected static final int MAX_VARCHAR_LENGTH = 2000;


  @Override
  public Object readValue(ResultSet results, int columnIndex) throws SQLException {
    // The driver's oracle.sql TIMESTAMP and DATE objects, and the java.sql Timestamp and Date, are
    // all fetched again through getTimestamp or getDate with a calendar from copyCalendar(), while
    // any other value is returned as getObject gave it.
    Object result = results.getObject(columnIndex);

    if (result instanceof oracle.sql.TIMESTAMP) {
      result = results.getTimestamp(columnIndex, copyCalendar());
    } else if (result instanceof oracle.sql.DATE) {
      result = results.getDate(columnIndex, copyCalendar());
    } else if (result instanceof java.sql.Timestamp) {
      result = results.getTimestamp(columnIndex, copyCalendar());
    } else if (result instanceof java.sql.Date) {
      result = results.getDate(columnIndex, copyCalendar());
    }

    return result;
  }

  @Override
  protected String toSuffixedDbName(String name, int limit, int suffix) {
    // Locale.ENGLISH keeps upper-casing independent of the default locale, which in Turkish, for
    // example, would map i to a dotted capital.
    return super.toSuffixedDbName(name, limit, suffix).toUpperCase(Locale.ENGLISH);
  }

  @Override
  public String getPrimitiveTypeName(Column c) {
    StringBuilder schemaBuilder = new StringBuilder();
    // For example, NVARCHAR of length 200 gives nvarchar2(200), while length 0 or 4000 gives
    // nclob, and other types carry no length.
    if (c.getType() == Types.NVARCHAR) {
      if (c.getLength() > 0 && c.getLength() <= MAX_VARCHAR_LENGTH) {
        schemaBuilder.append(getTypeNameByCode(c.getType()));
        schemaBuilder.append('(').append(c.getLength()).append(')');
      } else {
        schemaBuilder.append(getTypeNameByCode(Types.LONGNVARCHAR));
      }
    } else {
      schemaBuilder.append(getTypeNameByCode(c.getType()));
    }
    return schemaBuilder.toString();
  }

  @Override
  public String getTypeNameByCode(int nType) {
    String type;
    switch (nType) {
      case Types.BIT:
      case Types.BOOLEAN:
        type = "number(1)";
        break;
      case Types.SMALLINT:
        type = "number(5)";
        break;
      case Types.INTEGER:
        type = "number(10)";
        break;
      case Types.BIGINT:
        type = "number(20)";
        break;
      case Types.FLOAT:
        type = "binary_double";
        break;
      case Types.REAL:
        type = "binary_float";
        break;
      case Types.DOUBLE:
        type = "binary_double";
        break;
      case Types.DECIMAL:
        type = "number(17, 6)";
        break;
      case Types.VARCHAR:
        type = "nvarchar2";
        break;
      case Types.LONGVARCHAR:
        type = "nclob";
        break;
      case Types.TIMESTAMP:
        type = "TIMESTAMP(3)";
        break;
      case Types.VARBINARY:
        type = "blob";
        break;
      case Types.LONGVARBINARY:
        type = "blob";
        break;
      case Types.LONGNVARCHAR:
        type = "nclob";
        break;
      case Types.NVARCHAR:
        type = "nvarchar2";
        break;
      case Types.BINARY:
        type = "blob";
        break;
      default:
        // A type code with no case here, such as Types.CHAR, fails with a runtime exception rather
        // than returning null.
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
    return new SqlTypeInfo(17002, null);
  }

  @Override
  public SqlTypeInfo getUnableToConnectError() {
    return getRejectedConnectionError();
  }

  @Override
  public SqlTypeInfo getDatabaseNotFoundError() {
    return null;
  }

  public String getIdSequenceName(String objectName) {
    // Names are cached under a key joined from the object name and "id", so repeat calls for one
    // table return the same sequence.
    String key = joinNames(objectName, "id");
    String sequence = sequenceNames.get(key);
    if (sequence == null) {
      // For example, a hash code of 12345 gives the suffix "_12345_MXSEQ", which is 12 characters
      // and leaves 18 of the 30 for the base name.
      String suffix = "_" + Math.abs(objectName.hashCode()) + "_MXSEQ";
      int maxLength = getNameLimit() - suffix.length();
      // Only the part of the object name after the first "$" forms the base of the sequence name.
      String targetName = StringUtils.substringAfter(objectName, "$");
      int count = 1;
      // count rises on each pass, so while a candidate is already one of the cached values, the
      // next suffix number is tried.
      do {
        sequence = toSuffixedDbName(targetName, maxLength, count++).toUpperCase(Locale.ENGLISH) + suffix;
      } while (sequenceNames.containsValue(sequence));
      sequenceNames.put(key, sequence);
    }
    return sequence;
  }

  @Override
  public int getMinimalMajorVersion() {
    return 10;
  }

  @Override
  public int getMinimalMinorVersion() {
    return 2;
  }

  @Override
  protected String getIndexPrefix() {
    return "IDX_";
  }

  @Override
  protected String getSequenceSuffix() {
    return "_MXSEQ";
  }
}
