/*
 * Runs an XPath retrieval through RetrieveXPathRawAction and turns each returned row into an
 * object. It uses the scheme manager for the conversion and marks each object's state as initial.
 * The list keeps row order and is empty when the raw action returns no table.
 */
package com.dravivo.core.action.user;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.ExecutionContext;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RetrieveXPathAction extends
		UserAction<List<IDravivoObject>> {

	private final String xpathQuery;
	private final int amount;
	private final int offset;
	private final Map<String, String> sort;
	private final int depth;
	private final LocalComponent component = getComponent();
	private final int timeout;


	public RetrieveXPathAction(ExecutionContext context, String xpathQuery,
			int amount, int offset, Map<String, String> sort, int depth, int timeout) {
		super(context);
		// Sort must be non-null, though it may be empty. The query string is only checked for null
		// here.
		if (xpathQuery == null)
			throw new IllegalArgumentException("XPath query should not be null");
		if (sort == null)
			throw new IllegalArgumentException("Sort expression should not be null");
		this.xpathQuery = xpathQuery;
		this.amount = amount;
		this.offset = offset;
		this.sort = sort;
		this.depth = depth;
		// The timeout is passed on to the raw action but is not recorded in the metadata.
		metaInfo = new JSONObject().put("type", "RetrieveXPathAction").put("xpath", xpathQuery).put("amount", amount).put("offset", offset).put("sort", sort).put("depth", depth);
		this.timeout = timeout;
	}


	@Override
	public List<IDravivoObject> executeAction() throws Exception {
		List<IDravivoObject> result = new ArrayList<IDravivoObject>();


		// This calls executeAction directly on a new raw action that shares this action's context
		// and parameters.
		IDataTable table = (new RetrieveXPathRawAction(getContext(), xpathQuery, amount, offset, sort, depth, timeout)).executeAction();

		if (table != null) {
			Iterator<IDataRow> iterator = table.getRows().iterator();
			while (iterator.hasNext()) {
				IDataRow row = iterator.next();

				// The cast below assumes the scheme manager returns a DravivoObject. Any other
				// implementation throws ClassCastException.
				IDravivoObject object = component.schemeManager().getInstance(getContext(), row);
				((DravivoObject)object).setInitialState();
				result.add(object);
			}
		}

		return result;

	}


}
