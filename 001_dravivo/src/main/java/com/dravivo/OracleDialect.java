/*
 * Maps SQL types, the name length cap and connection error states onto Oracle for the shared
 * NameGenerator base. Date and timestamp values read back are fetched again with the dialect
 * calendar. Abbreviated identifiers are upper-cased. Sequence names join the entity name with a
 * hash suffix and are cached in the inherited generatedNames map, so each entity keeps one name.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Locale;

import oracle.sql.DATE;
import oracle.sql.TIMESTAMP;

import org.apache.commons.lang3.StringUtils;

public class OracleDialect extends NameGenerator {
	
	protected static final int MAX_IDENTIFIER_LENGTH = 30;
	protected static final int MAX_NVARCHAR_LENGTH = 2000;
	
	@Override
	public Object readValue(ResultSet resultSet, int columnIndex) throws SQLException {
		// getObject only detects the value's class; any Oracle or JDBC date or timestamp is then
		// read again with getCalendar() so the calendar's time zone applies, while other values
		// pass through unchanged.
		Object obj = resultSet.getObject(columnIndex);
		if (obj instanceof TIMESTAMP) {
			obj = resultSet.getTimestamp(columnIndex, getCalendar());
		} else if (obj instanceof DATE) {
			obj = resultSet.getDate(columnIndex, getCalendar());
		} else if (obj instanceof Timestamp) {
			obj = resultSet.getTimestamp(columnIndex, getCalendar());
		} else if (obj instanceof Date) {
			obj = resultSet.getDate(columnIndex, getCalendar());
		}
		return obj;
	}
	
	@Override
	protected String abbreviateIdentifier(String constraintName, int maxLength, int version) {
		// Locale.ENGLISH keeps upper-casing the same under any default locale, since some locales
		// map letters like i differently.
		return super.abbreviateIdentifier(constraintName, maxLength, version).toUpperCase(
				Locale.ENGLISH);
	}
	
	@Override
	public String getColumnType(Column column) {
		StringBuilder str = new StringBuilder();
		if(column.getType() == Types.NVARCHAR){
			// Lengths from 1 to 2000 keep a bounded type, e.g. 255 gives nvarchar2(255); a length
			// of 0 or 4000 falls back to nclob.
			if(column.getLength() > 0 && column.getLength() <= MAX_NVARCHAR_LENGTH){
				str.append(getTypeName(column.getType()));
				str.append('(');
				str.append(column.getLength());
				str.append(')');
			}
			else
				str.append(getTypeName(Types.LONGNVARCHAR));
		}
		else
			str.append(getTypeName(column.getType()));
		return str.toString();
	}
	
	@Override
	public String getTypeName(int sqlType) {
		String result;
		switch (sqlType) {
		//Oracle does not contain Boolean datatype
		case Types.BOOLEAN:
		case Types.BIT:
			result = "number(1)";
			break;
		case Types.SMALLINT:
			result = "number(5)";
			break;
		case Types.INTEGER:
			result = "number(10)";
			break;
		case Types.BIGINT:
			result = "number(20)";
			break;
		case Types.DECIMAL:
			result = "number(17, 6)";
			break;
		case Types.REAL:
			result = "binary_float";
			break;
		case Types.FLOAT:
		case Types.DOUBLE:
			result = "binary_double";
			break;
		case Types.TIMESTAMP:
			result = "TIMESTAMP(3)";
			break;
		case Types.VARCHAR:
		case Types.NVARCHAR:
			result = "nvarchar2";
			break;
		case Types.LONGNVARCHAR:
		case Types.LONGVARCHAR:
			result = "nclob";
			break;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			result = "blob";
			break;
		default:
			// Any other code, such as Types.DATE or Types.CHAR, is rejected.
			throw new ConnectionBusRuntimeException("SQL type '" + sqlType + "' isn't valid.");
		}
		return result;
	}
	
	@Override
	public int getMaxNameLength() {
		return MAX_IDENTIFIER_LENGTH;
	}
	
	@Override
	public SqlErrorState getRejectedConnectionError() {
		return new SqlErrorState(17002, null);
	}

	@Override
	public SqlErrorState getUnableToConnectError() {
		// Both connection failures map to the same error state.
		return getRejectedConnectionError();
	}

	@Override
	public SqlErrorState getDatabaseNotFoundError() {
		return null;
	}
	
	public String getSequenceName(String entityName) {
		// The cache key is the entity's id attribute column, so the same sequence name is reused
		// on later calls.
		String attribColumn = getAttributeColumn(entityName, "id");
		String result = (String) generatedNames.get(attribColumn);
		if (result == null) {
			// E.g. a hash of 12345 gives the suffix _12345_MXSEQ, 12 characters, leaving 18 for
			// the abbreviated entity name.
			String nameSuffix = "_" + Math.abs(entityName.hashCode()) + "_MXSEQ";
			// Generate a constraint with the maximum length.
			int length = getMaxNameLength() - nameSuffix.length();

			// avoid Module$ prefix in the constraint name
			entityName = StringUtils.substringAfter(entityName, "$");

			// Create a constraint name, so the name length constraint
			// (OracleDialect = 30) is met.
			int version = 1;
			// Each pass gives abbreviateIdentifier a higher version and repeats while the
			// candidate is already among the generated names.
			do {
				result = abbreviateIdentifier(entityName, length, version++)
						.toUpperCase(Locale.ENGLISH) + nameSuffix;
			} while (generatedNames.containsValue(result));
			generatedNames.put(attribColumn, result);
		}
		return result;
	}
	
	@Override
	public int getNumericPrecision() {
		return 10;
	}
	
	@Override
	public int getNumericScale() {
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
