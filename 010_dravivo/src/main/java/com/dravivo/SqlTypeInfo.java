package com.dravivo;

/**
 * SQL type code paired with its dialect type name.
 */
public class SqlTypeInfo {
	public int typeCode;
	public String typeName;

	public SqlTypeInfo(int typeCode, String typeName) {
		this.typeCode = typeCode;
		this.typeName = typeName;
	}
}
