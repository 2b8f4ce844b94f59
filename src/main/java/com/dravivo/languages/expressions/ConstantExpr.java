/*
 * Looks up a configured constant's value once, at construction, and returns that stored value on
 * every evaluation. Equality and hashing are based on the stored value.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Map;

public class ConstantExpr extends Expr
{
	private Object result;

	public ConstantExpr(LocalComponent component, int startLine, int startPosition, String constantName)
	{
		super(startLine, startPosition);
		// substring(1) drops the first character of constantName before the lookup. Because the
		// value is fetched here, this node keeps it for its whole life.
		result = component.configuration().getConstantValue(component, constantName.substring(1));
	}

	@Override
	public Object evaluateExpression(IContext context, Map<String, Object> existingObjects)
	{
		return result;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		// Uses this.result because the local variable named result shadows the field.
		result = prime * result + ((this.result == null) ? 0 : this.result.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConstantExpr other = (ConstantExpr)obj;
		if (result == null)
		{
			if (other.result != null)
				return false;
		}
		else if (!result.equals(other.result))
			return false;
		return true;
	}

	@Override
	public String toString() 
	{
		return String.format("%s", result);
	}
}
