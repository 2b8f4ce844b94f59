/*
 * Holds a fetch size and a batch size as plain values, both 0 until set; the setters store
 * whatever is passed.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IRequestData;

public class RequestDataImpl implements IRequestData {

	private int fetchSize;
	private int batchSize;

	@Override
	public int getFetchSize() {
		return fetchSize;
	}

	@Override
	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}
}
