/*
 * Expression node for a named configuration constant: the constructor resolves its value once
 * through the component's configuration, and evaluateExpression returns that stored value for any
 * context or variable map.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Map;

public class ConstantExpr extends Expr {
	private Object result;

	public ConstantExpr(LocalComponent component, int start, int end,
			String constantQualifiedName) {
		super(start, end);
		// substring(1) drops the first character of the name before lookup; an empty name makes it
		// throw StringIndexOutOfBoundsException.
		result = component.configuration().getConstantValue(component,
				constantQualifiedName.substring(1));
	}

	@Override
	public Object evaluateExpression(IContext ctx, Map<String,Object> ma) {
		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Hashing and equality use the resolved value, not the name, so two constants that resolve
		// to equal values hash alike.
		result = prime * result
				+ ((this.result == null) ? 0 : this.result.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConstantExpr other = (ConstantExpr) obj;
		if (result == null) {
			if (other.result != null)
				return false;
		} else if (!result.equals(other.result))
			return false;
		return true;
	}

	@Override
	public String toString() 
	{
		// Prints the resolved value, or "null" when the lookup gave null.
		return String.format("%s", result);
	}
}
