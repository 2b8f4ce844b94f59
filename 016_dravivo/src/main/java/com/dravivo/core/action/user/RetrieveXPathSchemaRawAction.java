/*
 * Runs an XPath query through the connection bus and returns the rows as a DataTable shaped by a
 * RetrievalSchema. The constructors store the query, the count flag, the security flag and the
 * schema; the second constructor also writes offset, amount and sort order into the schema. The
 * optional setters for read-only access, unrestricted results and query timeout must be called
 * before the action runs, because executeAction reads those fields when it builds the request.
 */
package com.dravivo.core.action.user;

import com.dravivo.core.action.Context;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus;
import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.core.connectionbus.data.DataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.core.connectionbus.requests.RetrievalSchema;
import com.dravivo.core.connectionbus.requests.types.GetRequest$;
import com.dravivo.core.connectionbus.requests.types.XPathTextGetRequest;
import com.dravivo.core.CoreException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.UserAction;
import org.json.JSONObject;

import java.util.Map;

import scala.Option;

public class RetrieveXPathSchemaRawAction extends UserAction<IDataTable> {
    private final String xpathQuery;
    private final boolean shouldRetrieveCount;
    private final boolean disableSecurity;
    private final RetrievalSchema retrievalSchema;
    /**
     * Defaults to false, so without setCheckOnlyReadAccess the request keeps its default access
     * rights.
     */
    private boolean checkOnlyReadAccess;
    private boolean doNotRestrictResultsBySecurity;
    /**
     * Defaults to 0 and is passed to the request unchanged as its query timeout.
     */
    private int queryExecutionTimeout;

    private LocalComponent component;
    private final ConnectionBus connectionBus;

    public RetrieveXPathSchemaRawAction(Context context, String xpathQuery, boolean shouldRetrieveCount, boolean disableSecurity, RetrievalSchema retrievalSchema) {
        super(context);
        if (xpathQuery == null)
            throw new IllegalArgumentException("XPath query should not be null");
        if (retrievalSchema == null)
            throw new IllegalArgumentException("RetrievalSchema should not be null");

        this.component = context.getSession().getComponent();
        this.connectionBus = component.connectionBus();
        this.xpathQuery = xpathQuery;
        this.shouldRetrieveCount = shouldRetrieveCount;
        this.disableSecurity = disableSecurity;
        this.retrievalSchema = retrievalSchema;

        // The meta info describes this action by its query, count flag, and the amount, offset and
        // sort expressions read from the schema.
        setMetaInfo(new JSONObject()
                .put("type", "RetrieveXPathSchemaRawAction")
                .put("xpath", xpathQuery)
                .put("returnsCount", shouldRetrieveCount)
                .put("amount", retrievalSchema.getAmount())
                .put("offset", retrievalSchema.getOffset())
                .put("sort", (Object) retrievalSchema.getSortExpressions())
        );
    }


    public RetrieveXPathSchemaRawAction(Context context, String xpathQuery, boolean shouldRetrieveCount, boolean disableSecurity, RetrievalSchema retrievalSchema, int offset, int amount, Map<String, String> sort) {
        super(context);

        if (xpathQuery == null)
            throw new IllegalArgumentException("XPath query should not be null");

        if (sort == null)
            throw new IllegalArgumentException("Sort should not be null");


        this.component = context.getSession().getComponent();
        this.connectionBus = component.connectionBus();
        this.xpathQuery = xpathQuery;
        this.shouldRetrieveCount = shouldRetrieveCount;
        this.disableSecurity = disableSecurity;
        this.retrievalSchema = retrievalSchema;

        // The offset and amount given here replace the ones already in the schema, which is
        // changed in place.
        this.retrievalSchema.setOffset(offset);
        this.retrievalSchema.setAmount(amount);

        // apply sort to retrievalSchema
        for(Map.Entry<String, String> entry: sort.entrySet()){
            // Only the exact value "asc" sorts ascending; any other value, such as "ASC" or
            // "desc", gives DESC. Sort expressions are added in the map's iteration order.
            this.retrievalSchema.addSortExpression(entry.getKey(), entry.getValue().equals("asc") ? ISortExpression.SortDirection.ASC :  ISortExpression.SortDirection.DESC);
        }

        setMetaInfo(new JSONObject()
                .put("type", "RetrieveXPathSchemaRawAction")
                .put("xpath", xpathQuery)
                .put("returnsCount", shouldRetrieveCount)
                .put("amount", amount)
                .put("offset", offset)
                .put("sort", sort));
    }

    @Override
    public DataTable executeAction() throws Exception {
        return retrieveXPathSchemaRaw(getContext(), xpathQuery, shouldRetrieveCount, retrievalSchema);
    }


    public DataTable retrieveXPathSchemaRaw(final IContext context, final String query, final boolean retrieveCount,
                                            final RetrievalSchema retrievalSchema) throws ConnectionBusException, CoreException {
        DataTable result = null;

        XPathTextGetRequest request = connectionBus.createXPathTextGetRequest();
        // A null request means the bus could not create one, and the method then throws a
        // CoreException.
        if(request != null) {

            request.setRetrieveCount(retrieveCount);
            request.setQuery(query);
            request.setQueryTimeout(queryExecutionTimeout);

            // Set result type !!!
            if(retrievalSchema != null && retrievalSchema.isDistinct()){
                request.setResultType(ResultType.RAW);
            } else {
                request.setResultType(ResultType.ENTITY);
            }

            request.setRetrievalSchema(retrievalSchema);
            request.setSecurityDisabled(disableSecurity);

            // Read access is requested only when the flag was set; otherwise the request keeps its
            // default access rights.
            if(checkOnlyReadAccess) {
                request.setAccessRightsToRetrieve(GetRequest$.MODULE$.ReadAccess());
            }
            // When the flag is false the request is left unchanged.
            if(doNotRestrictResultsBySecurity) {
                request.setDoNotRestrictResultsBySecurity(true);
            }

            // doRequest returns a Scala Option. An empty Option is logged at debug level and the
            // method returns null.
            Option da = connectionBus.doRequest(context, request);
            if (da.nonEmpty()) {
                result = (DataTable) da.get();
            } else {
                component.core().getLogger("Core").debug("Query result is not valid.");
            }

        } else {
            throw new CoreException("Connectionbus could not create a valid request");
        }

        // The result is null whenever the bus returned no table.
        return result;
    }

    public void setCheckOnlyReadAccess(boolean checkOnlyReadAccess) {
        this.checkOnlyReadAccess = checkOnlyReadAccess;
    }

    public final void setDoNotRestrictResultsBySecurity(boolean doNotRestrictResultsBySecurity) {
        this.doNotRestrictResultsBySecurity = doNotRestrictResultsBySecurity;
    }

    public void setQueryExecutionTimeout(int queryExecutionTimeout) {
        this.queryExecutionTimeout = queryExecutionTimeout;
    }

}
