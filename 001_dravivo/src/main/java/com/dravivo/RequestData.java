/*
 * Mutable holder for a request's fetch size and row limit, two plain ints that stay 0 until they
 * are set.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IRequestData;

public class RequestData implements IRequestData {

	private int fetchSize;
	private int rowLimit;

	@Override
	public int getFetchSize() {
		return fetchSize;
	}

	@Override
	public void setFetchSize(int size) {
		this.fetchSize = size;
	}

	public int getRowLimit() {
		return rowLimit;
	}

	public void setRowLimit(int rowLimit) {
		this.rowLimit = rowLimit;
	}
	
}
