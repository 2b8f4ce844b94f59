/*
 * Retrieves objects for an XPath query using a caller-supplied retrieval schema, and can also
 * return a count and bypass security. The first constructor keeps the schema as given. The second
 * writes offset, amount and sort into the schema before passing it on. executeAction hands the
 * query, count flag, security flag and schema to RetrieveXPathSchemaRawAction. It then converts
 * each returned row into an object through the scheme manager and marks it with its initial state.
 */
package com.dravivo.core.action.user;

import com.google.common.collect.Lists;
import com.dravivo.core.action.Context;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserAction;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public class RetrieveXPathSchemaAction extends UserAction<List<IDravivoObject>> {

    private final String xpathQuery;
    private final IRetrievalSchema retrievalSchema;
    private final boolean shouldRetrieveCount;
    private final boolean disableSecurity;
    private final LocalComponent component;

    public RetrieveXPathSchemaAction(Context context, String xpathQuery, IRetrievalSchema retrievalSchema, boolean shouldRetrieveCount, boolean disableSecurity) {
        super(context);
        this.component = context.getSession().getComponent();
        if (xpathQuery == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }
        if (retrievalSchema == null) {
            throw new IllegalArgumentException("RetrievalSchema should not be null");
        }
        this.xpathQuery = xpathQuery;
        this.retrievalSchema = retrievalSchema;
        this.shouldRetrieveCount = shouldRetrieveCount;
        this.disableSecurity = disableSecurity;
        // Amount, offset and sort are read from the schema, so schema changes made after
        // construction do not appear here. The cast selects the put overload that takes an Object.
        this.setMetaInfo(new JSONObject().put("type", "RetrieveXPathSchemaAction").put("xpath", xpathQuery).put("returnsCount", shouldRetrieveCount).put("amount", retrievalSchema.getAmount()).put("offset", retrievalSchema.getOffset()).put("sort", (Object) retrievalSchema.getSortExpressions()));
    }

    public RetrieveXPathSchemaAction(Context context, String xpathQuery, boolean shouldRetrieveCount, boolean disableSecurity, IRetrievalSchema retrievalSchema, int offset, int amount, Map<String, String> sort) {
        // fillRetrievalSchema runs before the delegated constructor, so the schema that
        // constructor checks and records already carries the offset, amount and sort.
        this(context, xpathQuery, fillRetrievalSchema(retrievalSchema, offset, amount, sort), shouldRetrieveCount, disableSecurity);
        if (sort == null) {
            throw new IllegalArgumentException("Sort should not be null");
        }
    }

    /**
     * Mutates the given schema in place and returns the same instance. Only the exact value "asc"
     * gives ASC; "ASC", "ascending" or "desc" all give DESC.
     */
    private static IRetrievalSchema fillRetrievalSchema(IRetrievalSchema retrievalSchema, int offset, int amount, Map<String, String> sort) {
        retrievalSchema.setOffset(offset);
        retrievalSchema.setAmount(amount);
        for (Map.Entry<String, String> sortEntry : sort.entrySet()) {
            retrievalSchema.addSortExpression(sortEntry.getKey(),
                    sortEntry.getValue().equals("asc")
                            ? ISortExpression.SortDirection.ASC :
                            ISortExpression.SortDirection.DESC);
        }
        return retrievalSchema;
    }

    @Override
    public List<IDravivoObject> executeAction() throws Exception {
        List<IDravivoObject> resultList = Lists.newArrayList();
        // A null table from the raw action gives an empty list.
        IDataTable result = new RetrieveXPathSchemaRawAction((Context) this.getContext(), this.xpathQuery, this.shouldRetrieveCount, this.disableSecurity, this.retrievalSchema).executeAction();
        if (result == null) {
            return resultList;
        }
        for (IDataRow resultRow : result.getRows()) {
            // The instance is cast to DravivoObject for setInitialState, so another implementation
            // would throw ClassCastException.
            IDravivoObject dravivoObject = component.schemeManager().getInstance(getContext(), resultRow);
            ((DravivoObject) dravivoObject).setInitialState();
            resultList.add(dravivoObject);
        }
        return resultList;
    }
}
