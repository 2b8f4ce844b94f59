/*
 * Base for retrieval requests given as query text; it stores that text and describes it together
 * with the retrieval schema's depth, offset and amount.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.ITextGetRequest;

public abstract class TextGetRequestBase extends AbstractRetrieveRequest implements ITextGetRequest
{
	private String queryText;

	@Override
	public String getQuery()
	{
		return queryText;
	}
	
	@Override
	public void setQuery(String query)
	{
		queryText = query;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName());
		sb.append(" (depth = ");
		// Depth shows -1 when there is no schema; offset and amount appear only when positive, for
		// example OqlTextGetRequest (depth = 2, amount = 10): text.
		sb.append(getRetrievalSchema() != null ? getRetrievalSchema().getAssociationDepth() : -1);
		if (getRetrievalSchema() != null)
		{
			IRetrievalSchema rs = getRetrievalSchema();
			if(rs.getOffset() > 0)
				sb.append(", offset = ").append(rs.getOffset());
			if(rs.getAmount() > 0)
				sb.append(", amount = ").append(rs.getAmount());
		}
		sb.append("): ");
		// Query text must be set first; newlines become spaces so the description stays on one
		// line.
		sb.append(queryText.replace("\n", " "));
		return sb.toString();
	}
}
