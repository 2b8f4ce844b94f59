/*
 * Retrieves the objects matching an XPath query. It delegates the query to RetrieveXPathRawAction
 * with the same query, amount, offset, sort, depth and timeout. Each returned row is then turned
 * into an object through the scheme manager and marked with its initial state.
 */
package com.dravivo.core.action.user;

import com.dravivo.core.action.Context;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserAction;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RetrieveXPathAction extends UserAction<List<IDravivoObject>> {

    private final String xpathQuery;
    private final int amount;
    private final int offset;
    private final Map<String, String> sort;
    private final int depth;
    private final LocalComponent component;
    private final int timeout;

    public RetrieveXPathAction(Context context, String xpathQuery, int amount, int offset, Map<String, String> sort, int depth, int timeout) {
        super(context);
        this.component = context.getSession().getComponent();
        if (xpathQuery == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }
        if (sort == null) {
            throw new IllegalArgumentException("Sort expression should not be null");
        }
        this.xpathQuery = xpathQuery;
        this.amount = amount;
        this.offset = offset;
        this.sort = sort;
        this.depth = depth;
        // The timeout is stored but, unlike in the raw action, not written into the meta info.
        this.setMetaInfo(new JSONObject().put("type", "RetrieveXPathAction").put("xpath", xpathQuery).put("amount", amount).put("offset", offset).put("sort", sort).put("depth", depth));
        this.timeout = timeout;
    }

    @Override
    public List<IDravivoObject> executeAction() throws Exception {
        List<IDravivoObject> resultList = new ArrayList<IDravivoObject>();

        // The raw action is built and run directly in this action's context. A null table yields
        // an empty list.
        IDataTable result = new RetrieveXPathRawAction((Context) this.getContext(), this.xpathQuery, this.amount, this.offset, this.sort, this.depth, this.timeout).executeAction();
        if (result != null) {
            for (IDataRow resultRow : result.getRows()) {
                // The instance is cast to DravivoObject for setInitialState, so a scheme manager
                // returning another implementation would throw ClassCastException.
                IDravivoObject dravivoObject = component.schemeManager().getInstance(getContext(), resultRow);
                ((DravivoObject) dravivoObject).setInitialState();
                resultList.add(dravivoObject);
            }
        }
        // The result is never null; no rows give an empty list.
        return resultList;
    }
}
