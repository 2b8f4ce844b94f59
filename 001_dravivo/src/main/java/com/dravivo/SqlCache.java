package com.dravivo;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Rendered SQL of the insert and delete statements of a data store, by the key the store chooses
 * (a table name with its first column, or a table definition), so each is rendered once.
 */
public class SqlCache {
	private final ConcurrentMap<Object, String> cache = new ConcurrentHashMap<Object, String>();

	/**
	 * The SQL kept under the key, or null.
	 */
	public String getCachedSql(Object key) {
		return cache.get(key);
	}

	public void putCachedSql(Object key, String sql) {
		cache.put(key, sql);
	}

	public void clear() {
		cache.clear();
	}
}
