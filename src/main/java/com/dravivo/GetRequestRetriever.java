/*
 * Runs get requests through a QueryMapper built on the same ConnectionBus. Each request's own
 * createRequest turns it into a DataGetRequest. When that yields a different object, the retrieval
 * schema fills in sort order, offset, limit and distinct on its query. Identifier requests with
 * more than BATCH_SIZE identifiers are split into several requests, sent in one mapper call, and
 * their tables are merged into one.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.ArrayList;
import java.util.List;

public class GetRequestRetriever {

	private final QueryMapper queryMapper;
	private final ConnectionBus connectionBus;
	private static final int BATCH_SIZE = 500;

	public GetRequestRetriever(ConnectionBus connectionBus) {
		this.connectionBus = connectionBus;
		this.queryMapper = new QueryMapper(connectionBus);
	}

	public IDataSet retrieve(IContext context, IGetRequest request) throws ConnectionBusException {
		// Only the identifier count decides batching, so an identifier request of exactly 500
		// takes the single-request path.
		if (request instanceof IdentifierRetrievalRequest) {
			IdentifierRetrievalRequest identRequest = (IdentifierRetrievalRequest) request;
			if (identRequest.getIdentifiers().size() > BATCH_SIZE)
				return retrieveInBatches(context, identRequest);
		}
		
		// Every other request must extend AbstractGetRequest, or this cast throws
		// ClassCastException.
		return queryMapper.retrieve(context, createRequest(context, (AbstractGetRequest) request));
	}

	private DataGetRequest createRequest(IContext context, AbstractGetRequest request) throws ConnectionBusException {
		DataGetRequest dgr = request.createRequest(context);
		if (!dgr.equals(request))
			applyRetrievalSchema(dgr, dgr.getRequestData());
		return dgr;
	}

	private IDataSet retrieveInBatches(IContext context, IdentifierRetrievalRequest request) throws ConnectionBusException {
		List identifiers = request.getIdentifiers();
		List<DataGetRequest> dataGets = new ArrayList<>();

		DataSetImpl dataSet = new DataSetImpl();
		int numOfIdentifiers = identifiers.size();
		// With 1201 identifiers the loop runs for i = 0, 500 and 1000, giving the ranges [0,500),
		// [500,1000) and [1000,1201); only the last endIndex is clamped.
		for (int i = 0; i < numOfIdentifiers; i += BATCH_SIZE) {
			int endIndex = i + BATCH_SIZE;
			if (endIndex > numOfIdentifiers)
				endIndex = numOfIdentifiers;

			IdentifierRetrievalRequest batchRequest = (IdentifierRetrievalRequest) connectionBus.createIdentifierRequest();
			// The fresh request receives the original's schema, parameters and other settings, so
			// each batch is queried like the original.
			AbstractGetRequest.copyRequestSettings(request, batchRequest);
			// subList is a view of the original list, not a copy.
			batchRequest.addIdentifiers(identifiers.subList(i, endIndex));
			dataGets.add(createRequest(context, batchRequest));
		}

		List parts = queryMapper
				.retrieve(context, dataGets.toArray(new DataGetRequest[dataGets.size()]))
				.getTables();

		// The first table becomes the result and the rest are merged into it; with no tables the
		// result is an empty data set.
		if (parts != null && parts.size() > 0) {
			DataTable masterTable = (DataTable) parts.get(0);
			dataSet.addTables(new DataTable[] { masterTable });
			for (int i = 1; i < parts.size(); i++)
				masterTable.merge((DataTable) parts.get(i));
		}

		return dataSet;
	}

	private void applyRetrievalSchema(DataGetRequest request, QueryExpression query) {
		applySortExpressions(request, query);
		applyOffsetAndAmount(request, query);
		applyDistinct(request, query);
	}

	private void applyDistinct(DataGetRequest request, QueryExpression query) {
		IRetrievalSchema schema = request.getRetrievalSchema();
		if (schema != null && schema.isDistinct())
			query.setDistinct(true);
	}

	private void applyOffsetAndAmount(DataGetRequest request, QueryExpression query) {
		IRetrievalSchema schema = request.getRetrievalSchema();

		if (schema == null)
			return;

		// A zero offset or limit on the query counts as unset, so values already on the query win
		// over the schema's.
		if (query.getOffset() == 0)
			query.setOffset(schema.getOffset());
		if (query.getLimit() == 0)
			query.setLimit(schema.getAmount());
	}

	private void applySortExpressions(DataGetRequest request, QueryExpression query) {
		IRetrievalSchema schema = request.getRetrievalSchema();

		if (schema != null) {
			List<? extends ISortExpression> sortExpressions = schema.getSortExpressions();
			if (sortExpressions.size() > 0) {
				OrderBy orderBy = query.getOrderBy();
				if (orderBy == null) {
					orderBy = new OrderBy();
					query.setOrderBy(orderBy);
				}

				// Schema sort expressions are used only when the query has no order items yet. ASC
				// maps to ascending and any other direction maps to descending.
				if (orderBy.size() == 0)
					for (ISortExpression sortExpression : sortExpressions) {
						SelectColumn colRef = new SelectColumn(sortExpression.getMemberName());
						OrderItem oi = new OrderItem(colRef);
						oi.setDirection(sortExpression.getDirection() == ISortExpression.SortDirection.ASC
								? OrderItem.SortDirection.ASCENDING : OrderItem.SortDirection.DESCENDING);
						orderBy.addItem(oi);
					}
			}
		}
	}
}
