/*
 * Collects object identifiers and turns them into a query that selects all columns of the rows
 * whose ID matches them. Identifiers are added to and removed from a mutable list. createRequest
 * reads that list at call time and builds a new literal list from it, so later changes do not
 * reach a response that was already built. The response also carries this request's settings.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IIdentifierGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class IdentifierRetrievalRequest extends AbstractGetRequest implements IIdentifierGetRequest  {

	private List<IDravivoIdentifier> identifiers ;
	
	public IdentifierRetrievalRequest() {
        this.identifiers = new ArrayList<IDravivoIdentifier>();
	}
	
	@Override
    public void addIdentifier(IDravivoIdentifier identifier) {
        identifiers.add(identifier);
    }
	
	/**
	 * A null collection is ignored. Duplicates are kept, because the list does not remove them.
	 */
	public void addIdentifiers(Collection<IDravivoIdentifier> identifiers) {
		if (identifiers != null)
			this.identifiers.addAll(identifiers);
	}

	@Override
	public List<IDravivoIdentifier> getIdentifiers() {
		// Returns the internal list itself, so changes made by the caller alter the request.
		return identifiers;
	}

	@Override
	public void removeIdentifier(IDravivoIdentifier identifier) {
		// Removes only the first equal entry; an identifier that is not present is ignored.
		identifiers.remove(identifier);
		
	}
    
	@Override
	public DataGetRequest createRequest(IContext context) {
		QueryExpression query = new QueryExpression();
	        
	    SelectColumn all = new SelectColumn("*");
	    query.setColumns(new ExpressionList(all));
	    
	    TableName mainTable = new TableName("?");
	    query.setFrom(new SelectItemList(mainTable));
	    
	    CompoundCondition where = new CompoundCondition();
	    // Exactly one identifier gives ID = value. Any other count, including zero, gives an IN
	    // list.
	    ComparisonCondition.ComparisonOperator op = identifiers.size() == 1 ? ComparisonCondition.ComparisonOperator.EQUAL : ComparisonCondition.ComparisonOperator.IN;
	    ComparisonCondition c = new ComparisonCondition(op);
	    c.setLeft(new SelectColumn("ID"));
	    
	    ListValue<StringLiteral> list = new ListValue<StringLiteral>(identifiers.size());
	    for (IDravivoIdentifier id : identifiers) {
	    	// Each identifier is written as a string literal prefixed with ID_, so identifier 42
	    	// becomes 'ID_42'.
	    	list.add(new StringLiteral("ID_" + id.toLong()));
	    }
	    c.setRight(list);
	    where.add(c);
	    
	    query.setWhere(where);

	    RetrievalResponse response = new RetrievalResponse();
	    // This request's settings are copied to the response before the query is attached.
	    copyRequestSettings(this, response);
	    response.setResult(query);
	    return response;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(this.getClass().getSimpleName()).append(": ");
		sb.append(" Object types: [");
		// The set drops repeated object types, so three identifiers of two types list two names,
		// in no fixed order.
		Set<String> types = new HashSet<String>();
		for (IDravivoIdentifier id : identifiers)
			types.add(id.getObjectType());
		
		sb.append(StringUtils.join(types.toArray(), ','));
        sb.append("]");
        return sb.toString();
	}

	@Override
	public String toTraceString() {
		StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getSimpleName());
        sb.append(SystemUtils.LINE_SEPARATOR);
        sb.append('{');
       // Each identifier goes on its own tab-indented line between the braces.
       for (IDravivoIdentifier id : identifiers) {
    	   sb.append(SystemUtils.LINE_SEPARATOR);
    	   sb.append("\t");
    	   sb.append(id);
       	
       }
        sb.append(SystemUtils.LINE_SEPARATOR);
        sb.append('}');
        return sb.toString();
	}
}
