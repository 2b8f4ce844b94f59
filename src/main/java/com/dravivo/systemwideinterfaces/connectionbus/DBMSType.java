/*
 * Database kinds; getType matches a name case-insensitively, throwing on unknown names.
 */
package com.dravivo.systemwideinterfaces.connectionbus;

public enum DBMSType {
DB2,HSQLDB,MYSQL,POSTGRESQL,SQLSERVER,ORACLE;
public static DBMSType getType(String type){
	return DBMSType.valueOf(type.toUpperCase());
}
}
