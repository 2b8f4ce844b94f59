/*
 * Pairs an association name with a retrieval schema and exposes both through
 * IMetaAssociationSchema; both values are set only in the constructor, since the class has no
 * setters.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.requests.IMetaAssociationSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;

public class MetaAssociationSchemaImpl implements IMetaAssociationSchema {
	
	private String associationName;
	
	private IRetrievalSchema retrievalSchema;

	public MetaAssociationSchemaImpl(String associationName, IRetrievalSchema retrievalSchema) {
		this.associationName = associationName;
		this.retrievalSchema = retrievalSchema;
	}

	@Override
	public String getMetaAssociationName() {
		return associationName;
	}

	@Override
	public IRetrievalSchema getRetrievalSchema() {
		return retrievalSchema;
	}
	
	/**
	 * Renders only the association name; the retrieval schema does not appear in the text.
	 */
	@Override
	public String toString() {
		return associationName;
	}
}
