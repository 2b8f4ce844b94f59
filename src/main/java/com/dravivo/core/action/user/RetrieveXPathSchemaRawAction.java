/*
 * Runs an XPath query on the connection bus with a retrieval schema and returns the single result
 * table as it comes back. One constructor takes a ready schema; the other writes the offset,
 * amount and sort order into the schema it is given. The optional flags for read-only access,
 * unrestricted results and the query timeout are read when the request is built. They must be set
 * before executeAction to take effect.
 */
package com.dravivo.core.action.user;

import com.dravivo.core.CoreException;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus;
import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IXPathTextGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.UserAction;

import java.util.Map;

import org.json.JSONObject;

public class RetrieveXPathSchemaRawAction
        extends UserAction<IDataTable> {

    private final ConnectionBus connectionBus;
    private final java.lang.String xpathQuery;
    private final boolean shouldRetrieveCount;
    private final boolean disableSecurity;
    /**
     * Off by default. When on, the request asks for access rights value 1.
     */
    private boolean checkOnlyReadAccess;
    private final IRetrievalSchema retrievalSchema;
    private boolean doNotRestrictResultsBySecurity;
    private int queryExecutionTimeout;

    /**
     * The schema is used as given, and its amount, offset and sort expressions are only copied
     * into the meta-info.
     */
    public RetrieveXPathSchemaRawAction(IContext context, java.lang.String xpath, boolean returnsCount, boolean disableSecurity, IRetrievalSchema retrievalSchema) {
        super(context);
        if (xpath == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }
        if (retrievalSchema == null) {
            throw new IllegalArgumentException("RetrievalSchema should not be null");
        }
        this.connectionBus = this.getComponent().connectionBus();
        this.xpathQuery = xpath;
        this.shouldRetrieveCount = returnsCount;
        this.disableSecurity = disableSecurity;
        this.retrievalSchema = retrievalSchema;
        this.metaInfo = new JSONObject().put("type", "RetrieveXPathSchemaRawAction").put("xpath", xpath).put("returnsCount", returnsCount).put("amount", retrievalSchema.getAmount()).put("offset", retrievalSchema.getOffset()).put("sort", (Object)retrievalSchema.getSortExpressions());
    }

    /**
     * Unlike the other constructor, this one does not null-check the schema but calls setters on
     * it straight away, so a null schema fails with NullPointerException. The caller's schema
     * object is changed in place.
     */
    public RetrieveXPathSchemaRawAction(IContext context, java.lang.String xpath, boolean returnsCount, boolean disableSecurity, IRetrievalSchema retrievalSchema, int offset, int amount, Map<java.lang.String, java.lang.String> sort) {
        super(context);
        if (xpath == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }
        if (sort == null) {
            throw new IllegalArgumentException("Sort should not be null");
        }
        this.connectionBus = this.getComponent().connectionBus();
        this.xpathQuery = xpath;
        this.shouldRetrieveCount = returnsCount;
        this.disableSecurity = disableSecurity;
        this.retrievalSchema = retrievalSchema;
        retrievalSchema.setOffset(offset);
        retrievalSchema.setAmount(amount);
        for (Map.Entry<java.lang.String, java.lang.String> stringStringEntry : sort.entrySet()) {
            // Only the exact value "asc" gives ascending order. Any other value, including "ASC",
            // gives descending. Sort expressions are added to any the schema already holds.
            retrievalSchema.addSortExpression(stringStringEntry.getKey(), stringStringEntry.getValue().equals("asc") ? ISortExpression.SortDirection.ASC : ISortExpression.SortDirection.DESC);
        }
        this.metaInfo = new JSONObject().put("type", "RetrieveXPathSchemaRawAction").put("xpath", xpath).put("returnsCount", returnsCount).put("amount", amount).put("offset", offset).put("sort", sort);
    }

    public IDataTable executeAction()
            throws Exception {
        return this.retrieveXPathSchemaRaw(this.getContext(), this.xpathQuery, this.shouldRetrieveCount, this.retrievalSchema);
    }

    public IDataTable retrieveXPathSchemaRaw(IContext context, java.lang.String xpath, boolean retrieveCount, IRetrievalSchema retrievalSchemaName)
            throws ConnectionBusException, CoreException {
        IDataTable result = null;
        IXPathTextGetRequest request = this.connectionBus.createXPathTextGetRequest();
        if (request != null) {
            request.setRetrieveCount(retrieveCount);
            request.setQuery(xpath);
            request.setQueryTimeout(this.queryExecutionTimeout);
            // A distinct schema asks for RAW rows, since distinct results may not map to whole
            // entities, and otherwise ENTITY. A null schema falls through to ENTITY.
            if (retrievalSchemaName != null && retrievalSchemaName.isDistinct()) {
                request.setResultType(ResultType.RAW);
            } else {
                request.setResultType(ResultType.ENTITY);
            }
            request.setRetrievalSchema(retrievalSchemaName);
            request.setSecurityDisabled(this.disableSecurity);
            if (this.checkOnlyReadAccess) {
                request.setAccessRightsToRetrieve(1);
            }
            if (this.doNotRestrictResultsBySecurity) {
                request.setDoNotRestrictResultsBySecurity(true);
            }
            IDataSet dataSet = this.connectionBus.doRequest(context, request);
            // Anything other than exactly one table, none or several, is logged at debug level and
            // returns null instead of throwing, so callers must handle a null table.
            if (dataSet.getTables().size() == 1) {
                result = (IDataTable)dataSet.getTables().get(0);
            } else {
                this.getComponent().core().getLogger("Core").debug("Query result is not valid.");
            }
            return result;
        }
        // Reached only when the bus returned no request object.
        throw new CoreException("Connectionbus could not create a valid request");
    }

    public void setCheckOnlyReadAccess(boolean enabled) {
        this.checkOnlyReadAccess = enabled;
    }

    public final void setDoNotRestrictResultsBySecurity(boolean doNotRestrictResultsBySecurity) {
        this.doNotRestrictResultsBySecurity = doNotRestrictResultsBySecurity;
    }

    public void setQueryExecutionTimeout(int timeout) {
        this.queryExecutionTimeout = timeout;
    }
}
