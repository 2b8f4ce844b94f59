/*
 * Retrieves objects matching an XPath query as a list of in-memory instances. The constructor
 * rejects a null query or sort map and records the query, paging, sort and depth in metaInfo,
 * though the timeout is kept without being recorded there. executeAction passes the same arguments
 * to RetrieveXPathRawAction and turns each returned row into an object through the component's
 * scheme manager.
 */
package com.dravivo.core.action.user;

import com.dravivo.ExtendedContext;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Action to retrieve Dravivo objects from database by using an Xpath statement.
 * 
 */

public class RetrieveXPathAction extends UserAction<List<IDravivoObject>> {

	private final String xpathQuery;
	private final int amount;
	private final int offset;
	private final Map<String, String> sort;
	private final int depth;
	private final LocalComponent component = getComponent();

	private final int timeout;

	public RetrieveXPathAction(ExtendedContext context, String xpathQuery, int amount,
                               int offset, Map<String, String> sort, int depth, int timeout) {
		super(context);
		if (xpathQuery == null)
			throw new IllegalArgumentException("XPath query should not be null");
		if (sort == null)
			throw new IllegalArgumentException("Sort expression should not be null");

		this.xpathQuery = xpathQuery;
		this.amount = amount;
		this.offset = offset;
		this.sort = sort;
		this.depth = depth;
		this.metaInfo = new JSONObject().put("type", "RetrieveXPathAction").put("xpath", xpathQuery)
				.put("amount", amount).put("offset", offset).put("sort", sort).put("depth", depth);

		this.timeout = timeout;
	}

	@Override
	public List<IDravivoObject> executeAction() throws Exception {
		final List<IDravivoObject> memObjects = new ArrayList<IDravivoObject>();
		// A new raw action is created on each call, so no query state is carried between calls.
		IDataTable returnTable = new RetrieveXPathRawAction(getContext(), xpathQuery, amount, offset,
				sort,depth, timeout).executeAction();

		// A null table gives an empty list rather than null.
		if (returnTable != null) {
			for (IDataRow row : returnTable.getRows()) {
				// Each instance is cast to DravivoObject and marked as being in its initial state
				// before it is returned.
				IDravivoObject obj = component.schemeManager().getInstance(getContext(), row);
				((DravivoObject) obj).setInitialState();
				memObjects.add(obj);
			}
		}
		return memObjects;
	}
}
