/*
 * Runs a raw XPath query with paging, sorting and association depth, and returns the single
 * resulting data table or null. The constructor checks the query and sort map, caches the
 * connection bus and scheme manager from the component, and records every parameter in metaInfo.
 * retrieveXPathRaw builds a fresh retrieval schema and takes the entity name from the query text
 * to look up its meta object. It adds a sort expression for each sort entry whose attribute is not
 * virtual, then sends the request and keeps the result only when exactly one table comes back.
 */
package com.dravivo.core.action.user;

import com.dravivo.ConnectionBus;
import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.SchemeManager;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IXPathTextGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.UserAction;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Map;

import org.json.JSONObject;

public class RetrieveXPathRawAction extends UserAction<IDataTable>
{
	private final ConnectionBus connectionBus;
	private final String xpathQuery;
	private final int amount;
	private final int offset;
	/**
	 * Maps each attribute path to a direction text that SortDirection.parse reads; expressions are
	 * added in the map's iteration order.
	 */
	private final Map<String, String> sort;
	private final int depth;
	private final SchemeManager schemeManager;
	private final int timeout;

	public RetrieveXPathRawAction(IContext context, String xpathQuery, int amount, int offset, Map<String, String> sort,
			int depth, int timeout)
	{
		super(context);

		if (xpathQuery == null)
			throw new IllegalArgumentException("XPath query should not be null");
		if (sort == null)
			throw new IllegalArgumentException("Sort expression should not be null");

		LocalComponent component = this.getComponent();

		this.connectionBus = component.connectionBus();
		this.schemeManager = component.schemeManager();

		this.xpathQuery = xpathQuery;
		this.amount = amount;
		this.offset = offset;
		this.sort = sort;
		this.depth = depth;
		this.timeout = timeout;

		this.metaInfo = new JSONObject()
				.put("type", "RetrieveXPathRawAction")
				.put("xpath", xpathQuery)
				.put("amount", amount)
				.put("offset", offset)
				.put("sort", sort)
				.put("depth", depth)
				.put("timeout", timeout);
	}

	@Override
	public IDataTable executeAction() throws Exception
	{
		return this.retrieveXPathRaw();
	}

	public IDataTable retrieveXPathRaw() throws ConnectionBusException, CoreException
	{
		IDataTable result = null;

		IXPathTextGetRequest request = ConnectionBus.createXPathRequest();
		if (request != null)
		{
			// A new schema is built on each call, so amount, offset, sort and depth come only from
			// this action's fields.
			IRetrievalSchema retrievalSchema = this.connectionBus.createRetrievalSchema();

			request.setQuery(this.xpathQuery);
			request.setResultType(ResultType.ENTITY);
			request.setQueryTimeout(this.timeout);

			retrievalSchema.setAmount(this.amount);
			retrievalSchema.setOffset(this.offset);

			if (this.sort.size() > 0)
			{
				// The entity name is the text between an optional leading "//" and the first "[".
				// For "//Module.Entity[x > 5]", begin is 2 and "[" sits at index 15, so the name
				// is "Module.Entity"; without a "[" the rest of the string is used.
				int openingAttributeIndex = this.xpathQuery.indexOf("[");
				// A "//" sets begin to 2 only when the query starts with it.
				int begin = this.xpathQuery.startsWith("//") ? "//".length() : 0;
				String entityName;
				if (openingAttributeIndex != -1)
					entityName = this.xpathQuery.substring(begin, openingAttributeIndex);
				else
					entityName = this.xpathQuery.substring(begin);

				IMetaObject metaObject = this.schemeManager.getMetaObject(entityName);
				for (Map.Entry<String, String> currSortEntry : this.sort.entrySet())
				{
					String primitiveName = currSortEntry.getKey();
					// sort attributes that are calculated (virtual) values are skipped
					String[] splitPath = primitiveName.split("/");
					IMetaPrimitive metaprim = null;
					if (splitPath.length == 1)
						metaprim = metaObject.getMetaPrimitive(primitiveName);
					else if (splitPath.length >= 3)
					{
						String assocName = splitPath[splitPath.length - 2];
						metaprim = this.schemeManager.getMetaObject(assocName).getMetaPrimitive(
								splitPath[splitPath.length - 1]);
					}
					if (metaprim != null && metaprim.isVirtual())
						continue;
					// The direction text is parsed for every entry that is not skipped, and the
					// expression goes straight into the schema built above.
					ISortExpression sortExpression = ConnectionBus.createSortExpression(primitiveName,
							ISortExpression.SortDirection.parse(currSortEntry.getValue()));
					retrievalSchema.addSortExpressions(sortExpression);
				}
			}

			retrievalSchema.setAssociationDepth(this.depth);

			request.setRetrievalSchema(retrievalSchema);

			IDataSet dataSet = connectionBus.retrieve(this.getContext(), request);
			// Any table count other than one, zero included, is only logged at debug level, and
			// null is returned.
			if (dataSet.getTables().size() == 1)
				result = dataSet.getTables().get(0);
			else
				this.getComponent().core().getLogger("Core").debug("Query result is not valid.");
		} else
		{
			throw new CoreException("Connectionbus could not create a valid request");
		}
		return result;
	}
}
