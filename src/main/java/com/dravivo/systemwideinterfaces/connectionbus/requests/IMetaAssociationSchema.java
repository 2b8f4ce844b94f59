package com.dravivo.systemwideinterfaces.connectionbus.requests;

/**
 * Tells a retrieval to follow an association and how to retrieve the objects at its other end.
 */
public interface IMetaAssociationSchema {

	/**
	 * @return the name of the association to follow
	 */
	public String getMetaAssociationName();

	/**
	 * @return the retrieval schema for the objects at the other end of the association
	 */
	public IRetrievalSchema getRetrievalSchema();
}
