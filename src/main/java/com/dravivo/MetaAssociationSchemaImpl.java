/*
 * Pairs an association name with the retrieval schema to use for it, both fixed at construction;
 * toString returns the bare name, so the object prints as that name.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.requests.IMetaAssociationSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;

public class MetaAssociationSchemaImpl implements IMetaAssociationSchema {

	private String name;
	private IRetrievalSchema retrievalSchema;

	public MetaAssociationSchemaImpl(String name, IRetrievalSchema retrievalSchema) {
		this.name = name;
		this.retrievalSchema = retrievalSchema;
	}

	@Override
	public String getMetaAssociationName() {
		return name;
	}

	@Override
	public IRetrievalSchema getRetrievalSchema() {
		return retrievalSchema;
	}

	@Override
	public String toString() {
		return name;
	}
}
