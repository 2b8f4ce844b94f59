/*
 * Builds a raw retrieval that asks for the next value of an AutoNumber attribute, as a nextvalue
 * function over that attribute's column, selected from the table of its owning entity.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class AutoNumberNextValueRequest extends AbstractGetRequest {

	private IMetaPrimitive metaPrimitive;
	
	/**
	 * Fails fast with a runtime exception naming Entity.attribute and its actual type when the
	 * primitive is not an AutoNumber, so createRequest can rely on the type.
	 */
	public AutoNumberNextValueRequest(IMetaPrimitive metaPrimitive) {
		if (!IMetaPrimitive.PrimitiveType.AutoNumber.equals(metaPrimitive.getType())) {
			throw new ConnectionBusRuntimeException("The attribute " +
					metaPrimitive.getParent().getName() + '.' +
					metaPrimitive.getName() +
					" is of type " + metaPrimitive.getType().toString() +
					", so the next value cannot be retrieved because it isn't of type AutoNumber.");
		}
		this.metaPrimitive = metaPrimitive;
	}

	@Override
	public DataGetRequest createRequest(IContext context) {
		QueryExpression query = new QueryExpression();
		
		FunctionExpression expr = new FunctionExpression("nextvalue");
		expr.addExpression(new SelectColumn(metaPrimitive.getName()));
		query.setColumns(new ExpressionList(expr));
		IMetaObject entity = metaPrimitive.getParent();
		TableName mainTable = new TableName(entity.getName());
		query.setFrom(new SelectItemList(mainTable));

		RetrievalResponse response = new RetrievalResponse();
		response.setResult(query);
		// The result type is RAW because the query selects a function value rather than entity
		// columns.
		response.setResultType(ResultType.RAW);
		
		return response;
	}

	@Override
	public String toTraceString() {
		return null;
	}

}
