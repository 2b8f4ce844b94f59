package com.dravivo.systemwideinterfaces.connectionbus.requests.types;

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.util.List;

/**
 * A request that retrieves objects by their identifiers.
 */
public interface IIdentifierGetRequest extends IGetRequest {

	/**
	 * Adds an identifier of an object to retrieve.
	 */
	public void addIdentifier(IDravivoIdentifier identifier);

	/**
	 * Removes an identifier from this request.
	 */
	public void removeIdentifier(IDravivoIdentifier identifier);

	/**
	 * @return the identifiers of the objects to retrieve
	 */
	public List<IDravivoIdentifier> getIdentifiers();
}
