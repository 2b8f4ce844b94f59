/*
 * The supported database kinds; fromName upper-cases its input, so "postgresql" matches
 * POSTGRESQL.
 */
package com.dravivo;

public enum DatabaseType
{
	HSQLDB, POSTGRESQL,SQLSERVER, ORACLE;
	
	public static DatabaseType fromName(String dbType)
	{
		return DatabaseType.valueOf(dbType.toUpperCase());
	}
}
