/*
 * Runs an XPath aggregate query on the connection bus with a given retrieval schema and returns
 * the first value of the first row as a Long. The constructor fixes the query, schema and security
 * flag. The timeout can be set afterwards, but must be set before executeAction to take effect.
 */
package com.dravivo.core.action.user;

import com.dravivo.core.CoreException;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IXPathTextGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.UserAction;

import org.json.JSONObject;

public class RetrieveXPathAggregateSchemaAction
        extends UserAction<Long> {

    private final ConnectionBus connectionBus;
    private final java.lang.String xpathQuery;
    private final IRetrievalSchema retrievalSchema;
    /**
     * Not final and not set by the constructor, so it stays 0 unless setQueryExecutionTimeout is
     * called first.
     */
    private int queryExecutionTimeout;
    private final boolean disableSecurity;

    public RetrieveXPathAggregateSchemaAction(IContext context, java.lang.String xpathQuery, IRetrievalSchema retrievalSchema, boolean disableSecurity) {
        super(context);
        if (xpathQuery == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }
        if (retrievalSchema == null) {
            throw new IllegalArgumentException("RetrievalSchema should not be null");
        }
        this.connectionBus = this.getComponent().connectionBus();
        this.xpathQuery = xpathQuery;
        this.retrievalSchema = retrievalSchema;
        this.disableSecurity = disableSecurity;
        this.metaInfo = new JSONObject().put("type", "RetrieveXPathAggregateSchemaAction").put("xpath", xpathQuery).put("schema", retrievalSchema.toString()).put("disableSecurity", disableSecurity);
    }

    public Long executeAction()
            throws Exception {
        Long result = null;
        Number num = this.retrieveAggregateNumber(this.getContext(), this.xpathQuery);
        // Only the upper-case SUM prefix maps an empty result to 0. Other empty results, including
        // a lower-case sum, return null.
        if (num == null && this.xpathQuery.startsWith("SUM")) {
            result = 0L;
        } else if (num != null) {
            // longValue truncates, so an aggregate of 2.7 comes back as 2.
            result = num.longValue();
        }
        return result;
    }

    public Number retrieveAggregateNumber(IContext context, java.lang.String xpath)
            throws Exception {
        Number num = null;
        IXPathTextGetRequest request = this.connectionBus.createXPathTextGetRequest();
        if (request != null) {
            // Count retrieval is off, since only the single aggregate value in the first row is
            // read.
            request.setRetrieveCount(false);
            request.setRetrievalSchema(this.retrievalSchema);
            request.setResultType(ResultType.ENTITY);
            request.setQuery(xpath);
            request.setQueryTimeout(this.queryExecutionTimeout);
            request.setSecurityDisabled(this.disableSecurity);
            IDataSet set = this.connectionBus.doRequest(context, request);
            // With no table, or an empty first table, num stays null, which the caller treats as
            // an empty aggregate.
            if (set.getTables().size() > 0 && ((IDataTable)set.getTables().get(0)).getRows().size() > 0) {
                IDataRow row = (IDataRow)((IDataTable)set.getTables().get(0)).getRows().get(0);
                try {
                    // Reads column 0 of the first row. A non-numeric value becomes a
                    // CoreException, and null passes through as null.
                    num = (Number)row.getValue(null, 0);
                }
                catch (ClassCastException e) {
                    throw new CoreException("The value returned by the ConnectionBus is not a number");
                }
            }
            return num;
        }
        // Reached only when the bus returned no request object.
        throw new CoreException("Connectionbus could not create a valid request");
    }

    public void setQueryExecutionTimeout(int timeout) {
        this.queryExecutionTimeout = timeout;
    }
}
