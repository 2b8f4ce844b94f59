/*
 * Holds the inputs for translating one select query: the runtime, name generator, parser and
 * request, plus the retrieval schema, result type and a set of flags and visited ids. An instance
 * is built directly or from a parent QueryContext, adjusted through setters, and copied field by
 * field when a derived query needs its own settings.
 */
package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.connectionbus.QueryParser;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Set;
import java.util.UUID;

public class QueryOptions implements Cloneable{
    protected IContext context;
    protected IGetRequest request;
    protected SelectQuery query;
    protected IRetrievalSchema retrievalSchema;
    protected ResultType resultType;
    protected boolean extraFlag;
    protected boolean enabled = true;
    protected boolean cascade;
    protected NameGenerator nameMapper;
    protected QueryContext parent;
    protected boolean securityDisabled;
    protected boolean inline;
    /**
     * Null until set; copies share the same set.
     */
    protected Set<UUID> visitedIds;
    private final ICore core;
    private final QueryParser queryParser;

    public QueryOptions (IContext aContext, ICore aDravivoRuntime, NameGenerator aNameMapper, QueryParser aQueryParser, IGetRequest aRequest, SelectQuery aQuery) {
        this.context = aContext;
        this.core = aDravivoRuntime;
        this.nameMapper = aNameMapper;
        this.queryParser = aQueryParser;
        this.request = aRequest;
        this.query = aQuery;
        // The request must not be null here, and the security flag starts from the request's
        // setting until setSecurityDisabled overrides it.
        this.securityDisabled = aRequest.isSecurityDisabled();
    }

    public QueryOptions(QueryContext parent, SelectQuery query) {
        // Takes context, core, names, parser and request from the parent, but the parent field
        // itself stays null until setParent is called.
        this(parent.getContext(), parent.getCore(), parent.getNames(), parent.getParser(), parent.getRequest(), query);
    }

    public void setContext(IContext context) {
        this.context = context;
    }

    public void setRequest(IGetRequest request) {
        this.request = request;
    }

    public void setQuery(SelectQuery query) {
        this.query = query;
    }

    public void setRetrievalSchema(IRetrievalSchema retrievalSchema) {
        this.retrievalSchema = retrievalSchema;
    }

    public void setResultType(ResultType resultType) {
        this.resultType = resultType;
    }

    public void setExtraFlag(boolean extraFlag) {
        this.extraFlag = extraFlag;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setParent(QueryContext parent) {
        this.parent = parent;
    }

    public final void setSecurityDisabled(boolean securityDisabled) {
        this.securityDisabled = securityDisabled;
    }

    /**
     * A shallow copy that shares the query, schema, request and visitedIds set with this object,
     * so ids added through one are seen by the other. The security flag is first read from the
     * request and then overwritten with this object's value.
     */
    public QueryOptions copy() {
    	QueryOptions result = new QueryOptions(this.context, this.core, this.nameMapper, this.queryParser, this.request, this.query);
    	result.retrievalSchema = this.retrievalSchema;
    	result.resultType = this.resultType;
    	result.extraFlag = this.extraFlag;
    	result.enabled = this.enabled;
    	result.parent = this.parent;
    	result.securityDisabled = this.securityDisabled;
    	result.inline = this.inline;
    	result.visitedIds = this.visitedIds;
    	result.cascade = this.cascade;    	

        return result;
    }

    public final boolean isInline() {
        return this.inline;
    }

    public final void setInline(boolean inline) {
        this.inline = inline;
    }

	public void setVisitedIds(Set<UUID> visitedIds) {
		this.visitedIds = visitedIds;
	}

    public final Set<UUID> getVisitedIds() {
        return this.visitedIds;
    }

    public final boolean isCascade() {
        return this.cascade;
    }

    public final void setCascade(boolean cascade) {
        this.cascade = cascade;
    }

	public ICore getCore() {
		return core;
	}

	public QueryParser getQueryParser() {
		return queryParser;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Delegates to copy rather than Object.clone, so it returns the same shallow copy and
		// never throws CloneNotSupportedException.
		return copy();
	}


}
