/*
 * Sets up paging and sorting for an XPath retrieval, hands the query to
 * RetrieveXPathSchemaRawAction, and gives each returned row's object its initial state. The second
 * constructor fills the given retrieval schema in place through fillRetrievalSchema and then
 * chains to the first. The first constructor checks the query and schema and records amount,
 * offset and sort in metaInfo, reading them back from that schema.
 */
package com.dravivo.core.action.user;

import com.google.common.collect.Lists;
import com.dravivo.ExecutionContext;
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
 * Runs an XPath query through RetrieveXPathSchemaRawAction and turns every returned row into an
 * IDravivoObject.
 */
public class RetrieveXPathSchemaAction extends UserAction<List<IDravivoObject>>
{
	private final String xpathQuery;
	private final IRetrievalSchema retrievalSchema;
	private final boolean shouldRetrieveCount;
	private final boolean disableSecurity;
	/**
	 * Set from getComponent() when fields are initialised, which happens after the super
	 * constructor has run.
	 */
	private final LocalComponent component = this.getComponent();

	public RetrieveXPathSchemaAction(ExecutionContext executionContext, String xpathQuery, IRetrievalSchema retrievalSchema, boolean shouldRetrieveCount, boolean disableSecurity)
	{
		super(executionContext);
		if (xpathQuery == null)
			throw new IllegalArgumentException("XPath query should not be null");
		if (retrievalSchema == null)
			throw new IllegalArgumentException("RetrievalSchema should not be null");

		this.xpathQuery = xpathQuery;
		this.retrievalSchema = retrievalSchema;
		this.shouldRetrieveCount = shouldRetrieveCount;
		this.disableSecurity = disableSecurity;
		
		this.metaInfo = new JSONObject()
			.put("type", "RetrieveXPathSchemaAction")
			.put("xpath", xpathQuery)
			.put("returnsCount", this.shouldRetrieveCount)
			.put("amount", retrievalSchema.getAmount())
			.put("offset", retrievalSchema.getOffset())
			.put("sort", retrievalSchema.getSortExpressions());
	}

	public RetrieveXPathSchemaAction(ExecutionContext executionContext, String xpathQuery, boolean shouldRetrieveCount, boolean disableSecurity, IRetrievalSchema retrievalSchema, int offset, int amount, Map<String,String> sort)
	{
		this(executionContext, xpathQuery, fillRetrievalSchema(retrievalSchema, offset, amount, sort), shouldRetrieveCount, disableSecurity);
		if(sort == null)
			throw new IllegalArgumentException("Sort should not be null");
	}

	/**
	 * Changes and returns the same schema instance, so the caller's schema object keeps this
	 * offset, amount and sort afterwards. Only the exact text "asc" sorts ascending; "ASC", "desc"
	 * or any other value sorts descending.
	 */
	private static IRetrievalSchema fillRetrievalSchema(IRetrievalSchema retrievalSchema, int offset, int amount, Map<String,String> sort)
	{
		retrievalSchema.setOffset(offset);
		retrievalSchema.setAmount(amount);
		
		for (Map.Entry<String, String> currSortEntry : sort.entrySet())
		{
			ISortExpression.SortDirection direction = currSortEntry.getValue().equals("asc") ? ISortExpression.SortDirection.ASC : ISortExpression.SortDirection.DESC;
			retrievalSchema.addSortExpression(currSortEntry.getKey(), direction);
		}
		return retrievalSchema;
	}

	@SuppressWarnings("deprecation")
	@Override
	public List<IDravivoObject> executeAction() throws Exception
	{
		List<IDravivoObject> result = Lists.newArrayList();
		// No setters are called on the raw action, so its query timeout stays 0 and its access
		// flags stay false. A null table from it gives an empty list, never null.
		IDataTable dataTable = new RetrieveXPathSchemaRawAction(this.getContext(), this.xpathQuery, this.shouldRetrieveCount, this.disableSecurity, this.retrievalSchema).executeAction();

		if (dataTable == null)
			return result;

		for(IDataRow row : dataTable.getRows()) 
		{
			// getInstance builds one object per row, so the list follows the table's row order.
			DravivoObject obj = this.component.schemeManager().getInstance(this.getContext(), row);
			obj.setInitialState();
			result.add(obj);
		}
		
		return result;
	}
}
