/*
 * Holds the state that one query-mapping pass reads: the caller's context, the get request, the
 * query being mapped, the retrieval schema, the result type, the name mapper, the access context
 * and several flags. Values come in through the constructor and the setters. copy builds a new
 * instance that shares the same referenced objects and carries over every field.
 */
package com.dravivo;

import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Set;
import java.util.UUID;

public class QueryContext implements Cloneable
{
    protected IContext context;
    protected IGetRequest request;
    protected QueryExpression scope;
    protected IRetrievalSchema schema;
    protected ResultType resultType;
    protected boolean distinct;
    /**
     * Defaults to true; the sub-query contexts built in SelectListMapper switch it off.
     */
    protected boolean retrieveAll = true;
    protected boolean subQuery;
    protected SqlNameMapper cursor;
    protected AccessContext mapping;
    protected boolean securityDisabled;
    protected boolean marked;
    /**
     * Held by reference: copy hands the same set to the new instance, so a change to it shows in
     * both.
     */
    protected Set<UUID> objectIds;
    private final ICore core; 

    /**
     * The request must be non-null, because the security flag is read from it here. The schema,
     * result type, mapping and the other flags keep their defaults until they are set.
     */
    public QueryContext(IContext context, ICore core, SqlNameMapper cursor,
                        IGetRequest req, QueryExpression query)
    {
        this.context = context;
        this.core = core;
        this.cursor = cursor;
        this.request = req;
        this.scope = query;
        this.securityDisabled = req.isSecurityDisabled();
    }
    public void setContext(IContext context)
    {
        this.context = context;
    }
    public void setRequest(IGetRequest request)
    {
        this.request = request;
    }
    public void setScope(QueryExpression scope)
    {
        this.scope = scope;
    }
    public void setSchema(IRetrievalSchema schema)
    {
        this.schema = schema;
    }
    public void setResultType(ResultType resultType)
    {
        this.resultType = resultType;
    }
    public void setDistinct(boolean distinct)
    {
        this.distinct = distinct;
    }
    public void setRetrieveAll(boolean retrieveAll)
    {
        this.retrieveAll = retrieveAll;
    }
    public void setMapping(AccessContext mapping)
    {
        this.mapping = mapping;
    }
    
    public final void setSecurityDisabled(boolean securityDisabled)
    {
		this.securityDisabled = securityDisabled;
	}
    
    /**
     * The constructor reads the security flag from the request again, so the flag is reassigned
     * afterwards to keep any value set through setSecurityDisabled. All other fields are copied as
     * references, not deep copies.
     */
    public QueryContext copy()
    {
        QueryContext clone = new QueryContext(context, core, cursor, request, scope);
        clone.schema = schema;
        clone.resultType = resultType;
        clone.distinct = distinct;
        clone.retrieveAll = retrieveAll;
        clone.mapping = mapping;
        clone.securityDisabled = securityDisabled;
        clone.marked = marked;
        clone.objectIds = objectIds;
        clone.subQuery = subQuery;
        return clone;
    }
    public final boolean isMarked()
    {
        return marked;
    }
    public final void setMarked(boolean marked)
    {
        this.marked = marked;
    }
	public void setObjectIds(Set<UUID> objectIds) 
	{
		this.objectIds = objectIds;
	}
	public final Set<UUID> getObjectIds() 
	{
		return objectIds;
	}
	public final boolean isSubQuery() {
		return subQuery;
	}
	public final void setSubQuery(boolean subQuery) {
		this.subQuery = subQuery;
	}
	public ICore getCore() {
		return core;
	}
    
    /**
     * Delegates to copy instead of Object.clone, so this method never throws, even though its
     * signature allows it.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
    	return copy();
    }
}
