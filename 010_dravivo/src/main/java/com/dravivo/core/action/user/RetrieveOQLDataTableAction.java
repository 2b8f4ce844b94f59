/*
 * Runs an OQL retrieval and returns its single result table as raw data. The query comes either
 * from query text with an offset and amount, or from a prebuilt get request. When no request was
 * given, executeAction builds one from the text and keeps it in the request field, so a second
 * execution reuses it. It always forces a RAW result type and an association depth of -1, and it
 * throws CoreException unless exactly one table comes back.
 */
package com.dravivo.core.action.user;

import com.dravivo.ConnectionBus;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.ExecutionContext;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IOQLTextGetRequest;
import com.dravivo.systemwideinterfaces.core.UserAction;

import org.json.JSONObject;

public class RetrieveOQLDataTableAction extends UserAction<IDataTable> {

	private final ConnectionBus connectionBus;

	private String oqlQuery;
	private int offset;
	private int amount;
	private IGetRequest request;
	/**
	 * Field initializers run right after super(context), so component is already set when the
	 * private constructor reads connectionBus from it.
	 */
	private final LocalComponent component = getComponent();


	/**
	 * Both public constructors start here, so connectionBus is always set.
	 */
	private RetrieveOQLDataTableAction(ExecutionContext context) {
		super(context);
		connectionBus = component.connectionBus();
	}

	public RetrieveOQLDataTableAction(ExecutionContext context, String oqlQuery,
			int amount, int offset) {
		this(context);
		// A null query is rejected at construction rather than at execution.
		if (oqlQuery == null)
			throw new IllegalArgumentException("OQL query should not be null");
		this.oqlQuery = oqlQuery;
		this.offset = offset;
		this.amount = amount;
		// Note the parameter order: amount comes before offset in the signature.
		metaInfo = new JSONObject().put("type", "RetrieveOQLDataTableAction").put("oqlQuery",
				oqlQuery).put("amount", amount).put("offset", offset);
	}

	public RetrieveOQLDataTableAction(ExecutionContext context, IGetRequest request) {
		this(context);
		if (request == null) {
			throw new IllegalArgumentException("Request should not be null");
		}
		this.request = request;
		metaInfo = new JSONObject().put("type", "RetrieveOQLDataTableAction").put("request", request.toString());
	}

	@Override
	public IDataTable executeAction() throws Exception {

		// The request is null only for the text constructor on its first execution.
		if (request == null) {
			IOQLTextGetRequest tempRequest = ConnectionBus.createOqlRequest();
			if (tempRequest == null)
				throw new CoreException("Connectionbus could not create a valid request");

			IRetrievalSchema schema = component.connectionBus().createRetrievalSchema();

			tempRequest.setQuery(oqlQuery);

			schema.setOffset(offset);
			schema.setAmount(amount);

			tempRequest.setRetrievalSchema(schema);
			request = tempRequest;
		} else if (request.getRetrievalSchema() == null) {
			IRetrievalSchema schema = component.connectionBus().createRetrievalSchema();
			request.setRetrievalSchema(schema);
		}

		request.setResultType(ResultType.RAW);	
		// This overwrites any association depth set in a supplied schema.
		request.getRetrievalSchema().setAssociationDepth(-1);

		IDataSet set = connectionBus.retrieve(getContext(), request);		

		// Both an empty result and more than one table are rejected with the same exception.
		if (set.getTables().size()==1) {
			return set.getTables().get(0);
		} else {
			throw new CoreException("Query result is not valid");
		}

	}
}
