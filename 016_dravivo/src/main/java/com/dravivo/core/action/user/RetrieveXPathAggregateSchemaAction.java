/*
 * Runs an aggregate XPath query through the connection bus and returns the single number it yields
 * as a Long. The constructor rejects a null query or schema, takes the connection bus from the
 * session's component and records the query, schema and security flag as meta info. executeAction
 * calls retrieveAggregateNumber, which builds the request from the stored schema, timeout and
 * security flag. It then reads the first cell of the first returned row. Call
 * setQueryExecutionTimeout before executing, because the timeout is read only when the request is
 * built.
 */
package com.dravivo.core.action.user;

import com.dravivo.core.action.Context;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus;
import com.dravivo.core.connectionbus.data.DataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.core.connectionbus.requests.types.XPathTextGetRequest;
import com.dravivo.core.CoreException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.UserAction;
import org.json.JSONObject;

import scala.Option;

public class RetrieveXPathAggregateSchemaAction extends UserAction<Long> {

    private final ConnectionBus connectionBus;
    private final String xpathQuery;
    private final IRetrievalSchema retrievalSchema;
    /**
     * Not final and not set by the constructor, so it stays 0 unless setQueryExecutionTimeout is
     * called. The value is passed unchanged to the request.
     */
    private int queryExecutionTimeout;
    private final boolean disableSecurity;

    public RetrieveXPathAggregateSchemaAction(Context context, String xpathQuery, IRetrievalSchema retrievalSchema, boolean disableSecurity) {
        super(context);
        if (xpathQuery == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }
        if (retrievalSchema == null) {
            throw new IllegalArgumentException("RetrievalSchema should not be null");
        }
        this.connectionBus = context.getSession().getComponent().connectionBus();
        this.xpathQuery = xpathQuery;
        this.retrievalSchema = retrievalSchema;
        this.disableSecurity = disableSecurity;
        this.setMetaInfo(new JSONObject().put("type", "RetrieveXPathAggregateSchemaAction").put("xpath", xpathQuery).put("schema", retrievalSchema.toString()).put("disableSecurity", disableSecurity));
    }

    @Override
    public Long executeAction() throws Exception {
        Long returnValue = null;
        Number value = retrieveAggregateNumber(getContext(), this.xpathQuery);
        // A null here means no row came back or the first cell was null. A query starting with
        // "SUM" turns that into 0; any other query, such as one starting with "MAX", returns null.
        // The check is case-sensitive, so "sum(...)" also returns null.
        if (value == null && xpathQuery.startsWith("SUM")) {
            return 0L;
        }
        else if (value != null) {
            // longValue drops any fractional part, so a Double of 12.7 becomes 12.
            returnValue = value.longValue();
        }
        return returnValue;
    }

    public Number retrieveAggregateNumber(IContext context, String xpathQuery) throws Exception {
        Number aggregateNumber = null;

        // A null request is not retried; it falls through to the CoreException in the else branch.
        XPathTextGetRequest request = connectionBus.createXPathTextGetRequest();
        if (request != null) {
            request.setRetrieveCount(false);
            request.setRetrievalSchema(retrievalSchema);
            request.setResultType(ResultType.ENTITY);
            request.setQuery(xpathQuery);
            request.setQueryTimeout(queryExecutionTimeout);
            request.setSecurityDisabled(disableSecurity);
            // The bus answers with a Scala Option. An empty Option or a table with no rows leaves
            // aggregateNumber null.
            Option treeMapDataTableOption = connectionBus.doRequest(context, request);
            if (treeMapDataTableOption.nonEmpty() && ((DataTable) treeMapDataTableOption.get()).getRows().size() > 0) {
                IDataRow dataRow = ((DataTable) treeMapDataTableOption.get()).getRows().get(0);
                try {
                    // Only column 0 of row 0 is read, and any further rows or columns are ignored.
                    // A null cell casts to null without error. A non-numeric value raises
                    // ClassCastException, which is rethrown as CoreException.
                    aggregateNumber = (Number) dataRow.getValue(null, 0);
                }
                catch (ClassCastException ex) {
                    throw new CoreException("The value returned by the ConnectionBus is not a number");
                }
            }
        }
        else {
            throw new CoreException("Connectionbus could not create a valid request");
        }
        return aggregateNumber;
    }

    public void setQueryExecutionTimeout(int queryExecutionTimeout) {
        this.queryExecutionTimeout = queryExecutionTimeout;
    }
}
