/*
 * Maps SQL type codes, the 63 character identifier limit and connection error states onto
 * PostgreSQL for the shared NameGenerator base; getColumnType builds on getTypeName.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.sql.Types;

/**
 * Dialect definition for PostgreSQL.
 */
public class PostgresDialect extends NameGenerator {

	public static final int MAX_IDENTIFIER_LENGTH = 63;

	@Override
	public String getColumnType(Column column) {
		StringBuilder str = new StringBuilder();
		str.append(getTypeName(column.getType()));
		// Only NVARCHAR gets a length: 100 gives varchar(100) while 0 leaves a bare varchar, and
		// VARCHAR columns never get one.
		if (column.getType() == Types.NVARCHAR && column.getLength() > 0) {
			// NVARCHAR is currently mapped to VARCHAR, with the proper length
			str.append('(');
			str.append(column.getLength());
			str.append(')');
		}
		return str.toString();
	}

	@Override
	public String getTypeName(int sqlType) {
		String result;
		switch (sqlType) {
		case Types.BIT:
		case Types.BOOLEAN:
			result = "bool";
			break;
		case Types.SMALLINT:
			result = "int2";
			break;
		case Types.INTEGER:
			result = "int4";
			break;
		case Types.BIGINT:
			result = "int8";
			break;
		case Types.DECIMAL:
			result = "decimal(17, 6)";
			break;
		case Types.REAL:
			result = "float4";
			break;
		case Types.FLOAT:
		case Types.DOUBLE:
			result = "float8";
			break;
		case Types.TIMESTAMP:
			result = "timestamp";
			break;
		case Types.VARCHAR:
		case Types.NVARCHAR:
			result = "varchar";
			break;
		case Types.LONGNVARCHAR:
		case Types.LONGVARCHAR:
			result = "text";
			break;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			result = "bytea";
			break;
		default:
			// Unlisted codes such as Types.DATE or Types.CHAR throw instead of getting a default
			// name.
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
		// These states use standard SQLSTATE codes with the vendor code left 0; 08004 and 08001
		// are connection exceptions and 3D000 is an invalid catalog name.
		return new SqlErrorState(0, "08004");
	}

	@Override
	public SqlErrorState getUnableToConnectError() {
		return new SqlErrorState(0, "08001");
	}

	@Override
	public SqlErrorState getDatabaseNotFoundError() {
		return new SqlErrorState(0, "3D000");
	}

	@Override
	public int getNumericPrecision() {
		return 8;
	}
	
	@Override
	public int getNumericScale() {
		return 2;
	}
}
