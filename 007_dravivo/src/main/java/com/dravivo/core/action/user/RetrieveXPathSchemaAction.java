/*
 * Retrieves objects for an XPath query using a retrieval schema that carries paging and sort
 * settings. The first constructor takes a ready schema and records its settings in metaInfo. The
 * second fills the given schema with offset, amount and sort entries before handing it to the
 * first. executeAction passes the query, count flag, security flag and schema to
 * RetrieveXPathSchemaRawAction and turns every returned row into an object through the scheme
 * manager.
 */
package com.dravivo.core.action.user;

import com.google.common.collect.Lists;
import com.dravivo.ExtendedContext;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserAction;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Action to retrieve Dravivo objects from database by using an Xpath statement and using a retrieval and sort schema
 * 
 */


public class RetrieveXPathSchemaAction extends UserAction<List<IDravivoObject>> {

	private final String xpathQuery;
	private final IRetrievalSchema retrievalSchema;
	private final boolean shouldRetrieveCount;
	private final boolean disableSecurity;
	private final LocalComponent component = getComponent();

	public RetrieveXPathSchemaAction(ExtendedContext context, String xpathQuery,
			IRetrievalSchema retrievalSchema, boolean shouldRetrieveCount, boolean disableSecurity) {
		super(context);
		if (xpathQuery == null) 
			throw new IllegalArgumentException("XPath query should not be null");
		if (retrievalSchema == null) 
			throw new IllegalArgumentException("RetrievalSchema should not be null");

		this.xpathQuery = xpathQuery;
		this.retrievalSchema = retrievalSchema;
		this.shouldRetrieveCount = shouldRetrieveCount;
		this.disableSecurity = disableSecurity;
		// Amount, offset and sort are read back from the schema, so with the second constructor
		// they show the values fillRetrievalSchema has just set.
		this.metaInfo = new JSONObject()
				.put("type", "RetrieveXPathSchemaAction")
				.put("xpath", xpathQuery)
				.put("returnsCount", this.shouldRetrieveCount)
				.put("amount", retrievalSchema.getAmount())
				.put("offset", retrievalSchema.getOffset())
				.put("sort", retrievalSchema.getSortExpressions());
	}

	public RetrieveXPathSchemaAction(ExtendedContext context, String xpathQuery, boolean shouldRetrieveCount,
									 boolean disableSecurity, IRetrievalSchema schema, int offset, int amount, Map<String, String> sort) {
		this(
			context, 
			xpathQuery,
			fillRetrievalSchema(schema, offset, amount, sort),
			shouldRetrieveCount, 
			disableSecurity
		);
		if (sort == null) 
			throw new IllegalArgumentException("Sort should not be null");
	}
	
	/**
	 * Changes and returns the schema it is given, so the caller's schema object keeps the added
	 * settings. Only the exact string "asc" maps to ascending and any other value, including
	 * "ASC", is descending: {name=asc, date=ASC} adds name ASC and date DESC. Expressions are
	 * added in the map's iteration order.
	 */
	private static IRetrievalSchema fillRetrievalSchema(IRetrievalSchema schema, int offset, int amount, Map<String, String> sort) {
		schema.setOffset(offset);
		schema.setAmount(amount);
		
		for (Map.Entry<String, String> sortItem : sort.entrySet()) {
			schema.addSortExpression(sortItem.getKey(), 
				sortItem.getValue().equals("asc") ? ISortExpression.SortDirection.ASC : ISortExpression.SortDirection.DESC);
		}
		
		return schema;
	}

	@Override
	public List<IDravivoObject> executeAction() throws Exception {
		final List<IDravivoObject> memObjects = Lists.newArrayList();

		IDataTable returnTable = new RetrieveXPathSchemaRawAction(
				getContext(),
				xpathQuery,
				shouldRetrieveCount,
				disableSecurity,
				retrievalSchema).executeAction();

		// No table means an empty list, never null.
		if (returnTable == null) { return memObjects; }

		for (IDataRow row : returnTable.getRows()) {
			IDravivoObject obj = component.schemeManager().getInstance(getContext(), row);
			((DravivoObject) obj).setInitialState();
			memObjects.add(obj);
		}

		return memObjects;
	}
}
