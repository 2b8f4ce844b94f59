/*
 * Runs a get request through RetrievalMapper. Identifier-list requests with more than CHUNK_SIZE
 * identifiers are split into several retrievals, and their result tables are merged into one. Any
 * other request becomes a RetrieveRequest whose query takes sorting, paging and distinct settings
 * from its retrieval schema when it differs from the request.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.util.ArrayList;
import java.util.List;

public class RetrieveHandler {
	
	private final RetrievalMapper retriever;
	private final ConnectionBus store;
	/**
	 * Exactly 500 identifiers still take the single-retrieval path, because the check is strictly
	 * greater than.
	 */
	private static final int CHUNK_SIZE = 500;

	public RetrieveHandler(ConnectionBus store) {
		this.store = store;
		this.retriever = new RetrievalMapper(store);
	}

	public IDataSet retrieve(IContext context, IGetRequest request) throws ConnectionBusException {
		
		if(request instanceof IdentifierListGetRequest) {
			IdentifierListGetRequest req = (IdentifierListGetRequest)request;
			if(req.getIdentifiers().size() > CHUNK_SIZE)
				return retrieveInChunks(context, req);
		}
		
		RetrieveRequest retrieval = ((AbstractRetrieveRequest)request).createRetrieval(context);

		// Options are applied only when createRetrieval returned something not equal to the
		// request; an equal result is retrieved unchanged.
		if (!retrieval.equals(request)) 
			applyQueryOptions(retrieval, retrieval.getQuery());

		return retriever.retrieve(context, retrieval);
	}

	/**
	 * Example: 1200 identifiers give the slices [0, 500), [500, 1000) and [1000, 1200). Each slice
	 * becomes a new identifier request that carries the original's settings through copyRequest,
	 * and all retrievals go to the mapper in one call.
	 */
	private IDataSet retrieveInChunks(IContext context, IdentifierListGetRequest req) throws ConnectionBusException {
		
		List<IDravivoIdentifier> identifiers = req.getIdentifiers();
		List<RetrieveRequest> queries = new ArrayList<RetrieveRequest>();
		DataSetImpl dataset = new DataSetImpl();
		int size = req.getIdentifiers().size();

		for (int i = 0; i < size; i+=CHUNK_SIZE) {
			
			int end = i + CHUNK_SIZE;
			if(end  > size)
				end = size;
			
			IdentifierListGetRequest request = (IdentifierListGetRequest) store.createIdentifierGetRequest();
			AbstractRetrieveRequest.copyRequest(req, request);
			request.addIdentifiers(identifiers.subList(i, end));
			queries.add(request.createRetrieval(context));
		}
		
		List<AssociationTable> tables = retriever.retrieve(context, queries.toArray(new RetrieveRequest[queries.size()])).getTables();
		
		// The first returned table is the result, and the others are merged into it, so the data
		// set holds one table. With no tables, the data set comes back empty.
		if(tables != null && tables.size() > 0) {
			AssociationTable base = tables.get(0);
			dataset.addTables(base);
			
			for (int i = 1; i < tables.size(); i++) {
				base.merge(tables.get(i));
			}
		}
		
		return dataset;
	}

	// apply the retrieval schema settings to the query

	private void applyQueryOptions(RetrieveRequest retrieval, SelectQuery query) {
		applySorting(retrieval, query);
		applyPaging(retrieval, query);
		applyDistinct(retrieval, query);
	}

	/**
	 * This only ever turns distinct on; it never clears a distinct flag the query already has.
	 */
	private void applyDistinct(RetrieveRequest retrieval, SelectQuery query) {
		IRetrievalSchema schema = retrieval.getRetrievalSchema();
		if (schema == null)
			return;
		
		if (schema.isDistinct()) {
			query.setDistinct(true);
		}
	}

	/**
	 * A non-zero offset or limit already on the query wins; the schema's offset and amount only
	 * fill values still at 0.
	 */
	private void applyPaging(RetrieveRequest retrieval, SelectQuery query) {
		IRetrievalSchema schema = retrieval.getRetrievalSchema();
		if (schema == null)
			return;
		
		if (query.getOffset() == 0)
			query.setOffset(schema.getOffset());
		if (query.getLimit() == 0)
			query.setLimit(schema.getAmount());
	}

	/**
	 * Schema sort expressions are used only when the query has no order-by terms, and a missing
	 * OrderByTerms is created to hold them. Any direction other than ASC becomes DESCENDING.
	 */
	private void applySorting(RetrieveRequest retrieval, SelectQuery query) {
		IRetrievalSchema schema = retrieval.getRetrievalSchema();
		if (schema == null)
			return;
		
		List<ISortExpression> schemaSorting = schema.getSortExpressions();
		
		if (schemaSorting.size() > 0) {
			
			OrderByTerms orderByTerms = query.getOrderByTerms();
			
			if (orderByTerms == null) {
				orderByTerms = new OrderByTerms();
				query.setOrderByTerms(orderByTerms);
			}
				
			if (orderByTerms.size() == 0) // dont override existing terms
				for (ISortExpression schemaSortExpr : schemaSorting) {
					
					SelectorLocation selectLocation = new SelectorLocation(schemaSortExpr.getMemberName());
					OrderByTerm term = new OrderByTerm(selectLocation);
					term.setDirection(schemaSortExpr.getDirection() == ISortExpression.SortDirection.ASC ? OrderByTerm.OrderByType.ASCENDING
						: OrderByTerm.OrderByType.DESCENDING);
					orderByTerms.addTerm(term);
				}
		}
	}

}
