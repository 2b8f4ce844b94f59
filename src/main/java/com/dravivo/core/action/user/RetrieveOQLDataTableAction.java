/*
 * Runs an OQL query, or a caller-built get request, through the connection bus and returns the
 * first table of the raw result. Both public constructors first call the private one, which caches
 * the session's component and its connection bus. For the query form, executeAction builds the
 * request on its first run and keeps it in the field, so a second run reuses it. Either way, the
 * result type is forced to RAW and the association depth to -1 before sending.
 */
package com.dravivo.core.action.user;

import com.dravivo.core.action.Context;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IOQLTextGetRequest;
import com.dravivo.core.CoreException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.core.UserAction;
import org.json.JSONObject;

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;

public class RetrieveOQLDataTableAction extends UserAction<IDataTable> {
    private final ConnectionBus connectionBus;
    private final LocalComponent component;
    private String oqlQuery;
    private int offset;
    private int amount;
    /**
     * Null after the query constructor until executeAction builds and stores a request.
     */
    private IGetRequest request;

    private RetrieveOQLDataTableAction(Context context) {
        super(context);
        this.component = context.getSession().getComponent();
        this.connectionBus = this.component.connectionBus();
    }

    /**
     * Note the argument order, amount before offset, which differs from the order of the fields.
     */
    public RetrieveOQLDataTableAction(Context context, String oqlQuery, int amount, int offset) {
        this(context);
        if (oqlQuery == null) {
            throw new IllegalArgumentException("OQL query should not be null");
        }
        this.oqlQuery = oqlQuery;
        this.offset = offset;
        this.amount = amount;
        this.setMetaInfo(new JSONObject().put("type", "RetrieveOQLDataTableAction").put("oqlQuery", oqlQuery).put("amount", amount).put("offset", offset));
    }

    /**
     * In this form the oqlQuery, offset and amount fields are never used.
     */
    public RetrieveOQLDataTableAction(Context context, IGetRequest request) {
        this(context);
        if (request == null) {
            throw new IllegalArgumentException("Request should not be null");
        }
        this.request = request;
        this.setMetaInfo(new JSONObject().put("type", "RetrieveOQLDataTableAction").put("request", request.toString()));
    }

    @Override
    public IDataTable executeAction() throws Exception {

        if (request == null) {
            // The request comes from the component's core, while the retrieval schema below comes
            // from the connection bus.
            IOQLTextGetRequest getRequest = component.core().createOQLTextGetRequest();
            if (getRequest == null) {
                throw new CoreException("Connectionbus could not create a valid request");
            }
            IRetrievalSchema retrievalSchema = component.connectionBus().createRetrievalSchema();
            getRequest.setQuery(oqlQuery);
            retrievalSchema.setOffset(offset);
            retrievalSchema.setAmount(amount);
            getRequest.setRetrievalSchema(retrievalSchema);
            request = getRequest;
        }
        else if (request.getRetrievalSchema() == null) {
            IRetrievalSchema retrievalSchema = this.component.connectionBus().createRetrievalSchema();
            request.setRetrievalSchema(retrievalSchema);
        }
        // This overwrites whatever result type and association depth the caller's request held.
        request.setResultType(ResultType.RAW);
        request.getRetrievalSchema().setAssociationDepth(-1);
        IDataSet result = connectionBus.doRequest(this.getContext(), request);
        // Unlike the XPath raw action, an empty table list is an error here rather than a null
        // result.
        if (!result.getTables().isEmpty()) {
            return result.getTables().get(0);
        }
        else {
            throw new CoreException("Query result is not valid");
        }
    }
}
