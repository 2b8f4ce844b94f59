package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;

/**
 * The select queries a data store runs for one retrieval, each giving one table of the data set,
 * and the fetch size: with a positive fetch size, the rows of a query are read in pages of that
 * size.
 */
public class QueryWrapper extends DataStoreRequest {
	private final SelectQuery[] queries;
	private int fetchSize;

	public QueryWrapper(SelectQuery... queries) {
		this.queries = queries;
	}

	public SelectQuery[] getQueries() {
		return queries;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}
}
