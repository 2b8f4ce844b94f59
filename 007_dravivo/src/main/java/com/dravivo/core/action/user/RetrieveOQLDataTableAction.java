/*
 * Runs one OQL query through the connection bus and returns its single result table. The
 * query-string constructor keeps the text, offset and amount, while the request constructor keeps
 * a ready request; both record their input in metaInfo. executeAction builds a text request from
 * the stored fields only when no request is held, then forces raw results and an association depth
 * of -1 before sending. An answer with other than exactly one table raises a CoreException.
 */
package com.dravivo.core.action.user;

import com.dravivo.ExtendedContext;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IOQLTextGetRequest;
import com.dravivo.systemwideinterfaces.core.UserAction;

import org.json.JSONObject;

/**
 * Action to retrieve a Dravivo OQL datatable
 * 
 */

public class RetrieveOQLDataTableAction extends UserAction<IDataTable> {

	private final ConnectionBus connectionBus;
	private String oqlQuery;
	private int offset;
	private int amount;
	private IGetRequest request;
	/**
	 * Field initializers run after the super constructor returns and before any constructor body,
	 * so component is already set when the private constructor reads its connection bus.
	 */
	private final LocalComponent component = getComponent();

	private RetrieveOQLDataTableAction(ExtendedContext context) {
		super(context);
		this.connectionBus = component.connectionBus();
	}

	/**
	 * Amount comes before offset here, so (ctx, q, 20, 40) asks for 20 rows starting at offset 40.
	 */
	public RetrieveOQLDataTableAction(ExtendedContext context, String theOQLQuery, int theAmount, int theOffset) {
		this(context);
		if (theOQLQuery == null) {
			throw new IllegalArgumentException("OQL query should not be null");
		}
		this.oqlQuery = theOQLQuery;
		this.offset = theOffset;
		this.amount = theAmount;

		this.metaInfo = new JSONObject().put("type", "RetrieveOQLDataTableAction").put("oqlQuery", theOQLQuery)
				.put("amount", theAmount).put("offset", theOffset);
	}

	public RetrieveOQLDataTableAction(ExtendedContext context, IGetRequest theRequest) {
		this(context);
		if (theRequest == null) {
			throw new IllegalArgumentException("Request should not be null");
		}
		this.request = theRequest;
		this.metaInfo = new JSONObject().put("type", "RetrieveOQLDataTableAction").put("request",
				theRequest.toString());
	}

	@Override
	public IDataTable executeAction() throws Exception {
		if (this.request == null) {

			IOQLTextGetRequest req = component.core().createOQLTextGetRequest();
			if (req == null) {
				throw new CoreException("Connectionbus could not create a valid request");
			}

			IRetrievalSchema schema = component.connectionBus().createRetrievalSchema();
			req.setQuery(oqlQuery);
			schema.setOffset(offset);
			schema.setAmount(amount);

			req.setRetrievalSchema(schema);
			// Storing the built request means a later call on the same action reuses it instead of
			// building another.
			this.request = req;
		} else if (this.request.getRetrievalSchema() == null) {
			IRetrievalSchema schema = component.connectionBus().createRetrievalSchema();
			this.request.setRetrievalSchema(schema);
		}
		// Set on every call, so a result type or depth already on a caller's request is
		// overwritten.
		this.request.setResultType(ResultType.RAW);
		this.request.getRetrievalSchema().setAssociationDepth(-1);

		// Send the request via the connection bus
		IDataSet returnDataSet = connectionBus.doRequest(this.getContext(), this.request);

		if (returnDataSet.getTables().size() == 1) {
			return returnDataSet.getTables().get(0);
		}
		throw new CoreException("Query result is not valid");
	}
}
