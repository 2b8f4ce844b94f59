/*
 * Reads a variable from the evaluation parameters by name and, once a member name has been set,
 * reads that member of the object the variable refers to. Member values are normalised: an enum
 * member yields the enumeration's value entry, and the Contents member of a file document yields
 * its binary data as text. Double becomes BigDecimal and Integer becomes Long. setMember is called
 * after construction, and the member name takes part in equality and hashing.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.objectmanagement.member.DravivoBinary;
import com.dravivo.core.objectmanagement.member.DravivoEnum;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Name of a variable in an expression
 */
public class VariableExpr extends Expr{

	public final String variableName;

	public String memberName;

	public VariableExpr(int startLine, int startPosition, String variableName) {
		super(startLine, startPosition);
		// The first character is dropped, so "$order" is stored as "order", the key later looked
		// up in parameters; toString adds the "$" back.
		this.variableName = variableName.substring(1);
	}

	@Override
	public Object evaluateExpression(IContext context, Map<String, Object> parameters) {
		IDravivoObject obj;
		IDravivoObjectMember<?> member;

		Object variable = parameters.get(variableName);
		Object variableValue = null;
		// A missing or null variable skips member access and returns null; a value that
		// translateVariableValueToObj cannot turn into an object makes getMember throw.
		if (this.memberName != null && variable != null) {
			obj = translateVariableValueToObj(variable);
			member = obj.getMember(context, this.memberName);
			if (member instanceof DravivoEnum) {
				variableValue = ((DravivoEnum)member).getEnumeration().getEnumValues().get(member.getValue(context));
			} else if (obj.getMetaObject().isFileDocument() && "Contents".equals(memberName))
				variableValue = ((DravivoBinary)member).parseValueToString(context);
			else {
				variableValue = member.getValue(context);
			}

			// Brings numbers to Long and BigDecimal, the forms UnaryExpr treats as integer and
			// decimal; Double goes through its text, so 0.1 becomes BigDecimal 0.1.
			if(variableValue instanceof Double) variableValue = new BigDecimal(variableValue.toString());
			if(variableValue instanceof Integer) variableValue = ((Integer)variableValue).longValue();
		}
		else variableValue = variable;
		
		return variableValue; 

	}

	public void setMember(String memberName) {
		this.memberName = memberName;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((memberName == null) ? 0 : memberName.hashCode());
		result = prime * result + ((variableName == null) ? 0 : variableName.hashCode());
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
		VariableExpr other = (VariableExpr) obj;
		if (memberName == null) {
			if (other.memberName != null)
				return false;
		} else if (!memberName.equals(other.memberName))
			return false;
		if (variableName == null) {
			if (other.variableName != null)
				return false;
		} else if (!variableName.equals(other.variableName))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("$").append(variableName);
		if(this.memberName != null) builder.append("/").append(memberName);
		return builder.toString();
	}
	
}
