/*
 * Base class for requests defined by query text. It stores the text and gives subclasses a
 * readable toString, while the subclasses parse the text in createRequest.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.ITextGetRequest;

public abstract class TextGetRequest extends AbstractGetRequest implements ITextGetRequest {

    private String query;
    
    @Override
    public String getQuery() {
    	return query;
    }

    @Override
    public void setQuery(String query) {
    	this.query = query;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getSimpleName());
        sb.append(" (depth = ");
        // Depth shows as -1 when there is no retrieval schema, and offset and amount appear only
        // when positive, so depth 1, offset 20 and amount 0 print as (depth = 1, offset = 20).
        sb.append(getRetrievalSchema() != null ? getRetrievalSchema().getAssociationDepth() : -1);
        if (getRetrievalSchema() != null) {
        	IRetrievalSchema schema = getRetrievalSchema();
        	if (schema.getOffset() > 0) {
	            sb.append(", offset = ").append(schema.getOffset());
	        }
	        if (schema.getAmount() > 0) {
	            sb.append(", amount = ").append(schema.getAmount());
	        }
        }
        sb.append("): ");
        
        // Newlines are replaced by spaces so that the query stays on one line.
        sb.append(query.replace("\n", " "));
        return sb.toString();
    }
}
