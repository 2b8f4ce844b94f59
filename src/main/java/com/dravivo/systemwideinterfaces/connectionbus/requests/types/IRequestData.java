package com.dravivo.systemwideinterfaces.connectionbus.requests.types;

/**
 * Settings of how a request fetches its data.
 */
public interface IRequestData {

	/**
	 * @return the number of rows fetched from the database at a time
	 */
	public int getFetchSize();

	/**
	 * Sets the number of rows fetched from the database at a time.
	 */
	public void setFetchSize(int fetchSize);
}
