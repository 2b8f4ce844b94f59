/*
 * Builds an XPath get request with the given amount, offset, timeout, sort order and association
 * depth. It sends the request through the connection bus and returns the first table of the
 * result, or null when there is none. Before adding sort expressions, it derives the root entity
 * name from the query text and looks up each sort attribute's meta primitive. Entries found to be
 * virtual are dropped and the rest are added in the map's iteration order. executeAction only
 * delegates to retrieveXPathRaw, which can also be called directly.
 */
package com.dravivo.core.action.user;

import com.dravivo.core.action.Context;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus;
import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IXPathTextGetRequest;
import com.dravivo.core.objectmanagement.SchemeManager;
import com.dravivo.core.CoreException;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.core.UserAction;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import org.json.JSONObject;

import java.util.Map;

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;

public class RetrieveXPathRawAction extends UserAction<IDataTable> {
    private final String xpathQuery;
    private final int amount;
    private final int offset;
    private final Map<String, String> sort;
    private final int depth;
    private final ConnectionBus connectionBus;
    private final SchemeManager schemeManager;

    /**
     * Kept for the debug logger used when the result has no tables.
     */
    private LocalComponent component;

    private final int timeout;

    public RetrieveXPathRawAction(Context context, String xpathQuery, int amount, int offset, Map<String, String> sort, int depth, int timeOut) {
        super(context);
        if (xpathQuery == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }
        if (sort == null) {
            throw new IllegalArgumentException("Sort expression should not be null");
        }
        this.component = context.getSession().getComponent();
        this.connectionBus = component.connectionBus();
        this.schemeManager = component.schemeManager();
        this.xpathQuery = xpathQuery;
        this.amount = amount;
        this.offset = offset;
        this.sort = sort;
        this.depth = depth;
        this.timeout = timeOut;
        this.setMetaInfo(new JSONObject().put("type", "RetrieveXPathRawAction").put("xpath", xpathQuery).put("amount", amount).put("offset", offset).put("sort", sort).put("depth", depth).put("timeout", timeOut));
    }

    @Override
    public IDataTable executeAction() throws Exception {
        return retrieveXPathRaw();
    }

    /**
     * Throws CoreException when the bus cannot create a request. Otherwise it returns the first
     * table or null.
     */
    public IDataTable retrieveXPathRaw() throws ConnectionBusException, CoreException {
        IDataTable resultTable = null;
        IXPathTextGetRequest request = connectionBus.createXPathTextGetRequest();
        if (request != null) {
            IRetrievalSchema retrievalSchema = connectionBus.createRetrievalSchema();
            request.setQuery(xpathQuery);
            // ENTITY is always the result type, whatever the caller wants.
            request.setResultType(ResultType.ENTITY);
            request.setQueryTimeout(timeout);
            retrievalSchema.setAmount(amount);
            retrievalSchema.setOffset(offset);

            // Meta lookups happen only when there is something to sort; an empty map skips this
            // block entirely.
            if (sort.size() > 0) {
                // The position of the first "[" marks the end of the entity name.
                int index = xpathQuery.indexOf("[");
                // A leading "//" is skipped when the query starts with it; for example
                // "//Mod.Ent[a=1]" gives "Mod.Ent", and "Mod.Ent" with no bracket is taken whole.
                int preIndex = xpathQuery.startsWith("//") ? "//".length() : 0;
                String className = index != -1 ? xpathQuery.substring(preIndex, index) : xpathQuery.substring(preIndex);
                // The root meta object is used only for sort keys with a single step.
                IMetaObject rootMetaObject = this.schemeManager.getMetaObject(className);

                // virtual attributes are not stored, so they cannot be sorted on
                for (Map.Entry<String, String> sortEntry : sort.entrySet()) {
                    String attrib = sortEntry.getKey();
                    // Splits a sort path on "/". For "Name" the single step is checked on the root
                    // entity. For "Mod.A/Mod.B/Name" the last two steps are used, checking "Name"
                    // on entity "Mod.B". A two-step key such as "A/B" is never looked up, so it is
                    // always kept.
                    String[] steps = attrib.split("/");
                    IMetaPrimitive attribMetaPrimitive = null;

                    if (steps.length == 1) {
                        attribMetaPrimitive = rootMetaObject.getMetaPrimitive(attrib);
                    }
                    else if (steps.length >= 3) {
                        attribMetaPrimitive = this.schemeManager.getMetaObject(steps[steps.length - 2]).getMetaPrimitive(steps[steps.length - 1]);
                    }
                    // If no primitive is found for the key, the entry is kept.
                    if (attribMetaPrimitive != null && attribMetaPrimitive.isVirtual()) {
                        continue;
                    }
                    // Sort expressions are added in the map's iteration order, so that order
                    // decides sort priority.
                    retrievalSchema.addSortExpression(attrib, ISortExpression.SortDirection.parse(sortEntry.getValue()));
                }
            }
            retrievalSchema.setAssociationDepth(depth);
            request.setRetrievalSchema(retrievalSchema);
            IDataSet resultTableOption = connectionBus.doRequest(getContext(), request);
            // Empty result tables are only logged at debug level, and the method then returns
            // null.
            if (!resultTableOption.getTables().isEmpty()) {
                resultTable = resultTableOption.getTables().get(0);
            }
            else {
                this.component.core().getLogger("Core").debug("Query result is not valid.");
            }
            return resultTable;
        }
        else {
            throw new CoreException("Connectionbus could not create a valid request");
        }
    }
}
