/*
 * Keeps four independent lookups: table schemas by key, a second schema map used by the delete put
 * and find methods, alias strings, and table names keyed by DataTableSchema.buildKey(). Being
 * Hashtables, each call is synchronized, and null keys or values throw NullPointerException.
 */
package com.dravivo;

import java.util.Hashtable;
import java.util.Map;

/**
 * Registry of table schemas, aliases and table names.
 */
public class MappingRegistry {
	private final Map<String, DataTableSchema> tables = new Hashtable<String, DataTableSchema>();
	private final Map<String, DataTableSchema> tablesByAlias = new Hashtable<String, DataTableSchema>();
	private final Map<String, String> aliases  = new Hashtable<String, String>();
	private final Map<String, String>  tableNames = new Hashtable<String, String>();
	
	public final void putTableSchema(String key, DataTableSchema tableSchema){
		this.tables.put(key, tableSchema);
	}
	
	public final DataTableSchema findTableSchema(String key){
		return this.tables.get(key);
	}
	
	public final void putDeleteTableSchema(String key, DataTableSchema tableSchema){
		this.tablesByAlias.put(key, tableSchema);
	}
	
	public final DataTableSchema findDeleteTableSchema(String key){
		return this.tablesByAlias.get(key);
	}
	
	public final void putAlias(String key, String tableName){
		this.aliases.put(key, tableName);
	}
	
	public final String getAlias(String key){
		return this.aliases.get(key);
	}

	/**
	 * Keyed by buildKey(), so two schema objects with the same key share one table-name entry and
	 * a later put replaces it.
	 */
	public final void putTableName(DataTableSchema table, String tableName) {
		this.tableNames.put(table.buildKey(), tableName);
	}
	
	public final String getTableName(DataTableSchema table) {
		return this.tableNames.get(table.buildKey());
	}

}
