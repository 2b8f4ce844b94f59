/*
 * Maps the model's primitive types onto the six OQL data types used in queries.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public enum DataType {
	BOOLEAN, DATETIME, FLOAT, INTEGER, LONG, STRING;

	/**
	 * Several primitives collapse: HashString and Enum become STRING, AutoNumber becomes LONG and
	 * Currency becomes FLOAT. Any other type throws ConnectionBusRuntimeException, and a null type
	 * throws NullPointerException at the switch.
	 */
	public static DataType parse(IMetaPrimitive.PrimitiveType type){
		switch (type) {
		case Boolean:
		    return DataType.BOOLEAN;
		case String:
		case HashString:
		case Enum:
			return DataType.STRING;
		case AutoNumber:
		case Long:
			return DataType.LONG;
		case Integer:
			return DataType.INTEGER;
		case Float:
		case Currency:
			return DataType.FLOAT;
		case DateTime:
			return DataType.DATETIME;
		default:
			throw new ConnectionBusRuntimeException("No known OQL data type for primitive type " + type);
		}
	}

}
