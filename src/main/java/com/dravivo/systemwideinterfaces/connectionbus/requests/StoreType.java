package com.dravivo.systemwideinterfaces.connectionbus.requests;

/**
 * StoreType contains the type of operation the datasource needs to perform on the IDravivoObjects (IStoreRequest used)
 */
public enum StoreType {
	
	/**
	 * A new IDravivoObject needs to be stored
	 */
	CREATE,
	
	/**
	 * One or more IDravivoObject need to be retrieved (IRetrieveRequest used)
	 */
	READ,
	
	/**
	 * One or more IDravivoObject need be updated
	 */
	UPDATE,
	
	/**
	 * One or more IDravivoObject need to be deleted
	 */
	DELETE


}
