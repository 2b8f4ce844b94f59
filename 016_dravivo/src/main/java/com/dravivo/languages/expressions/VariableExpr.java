/*
 * Reads a variable, or one member of the object a variable holds, from the variables map passed to
 * each evaluation. The parser supplies the name with a one-character prefix, which is dropped, and
 * may add a member name afterwards with setMember. Member values are normalised so that Double
 * becomes BigDecimal and Integer becomes Long.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.action.Context;
import com.dravivo.core.objectmanagement.member.DravivoEnum;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

import java.math.BigDecimal;
import java.util.Map;

public class VariableExpr extends Expr
{

	public final String variableName;
	/**
	 * Null means the variable itself is the result; it is set after construction by setMember.
	 */
	public String memberName;

	public VariableExpr(int startLine, int startPosition, String name) {
		super(startLine, startPosition);
		// Drops the first character, so "$order" is stored as "order"; toString adds the "$" back.
		this.variableName = name.substring(1);
	}

	@Override
	public boolean containsMathExpr() {
		return false;
	}

	@Override
	public Object evaluateExpression(Context context, Map<String, Object> variables) {
		// currentUser, in any letter case, is refreshed from the context on each evaluation and
		// written into the caller's map, so later lookups in that map see it too.
		if ("currentUser".equalsIgnoreCase(variableName)) {
			variables.put(variableName, context.getCurrentUserObject());
		}

		Object result = null;
		Object variableValue = variables.get(variableName);
		// With no member, or with a null variable, the raw value is returned without numeric
		// normalisation.
		if ((memberName == null) || (variableValue == null)) {
			result = variableValue;
		} else {
			IDravivoObject value = translateVariableValueToObj(variableValue);
			IDravivoObjectMember<?> member = value.getMember(context, memberName);
			if (member instanceof DravivoEnum) {
				// The member's stored value is the key into its enumeration's values, so the
				// result is the enum value object rather than its key.
				result = ((DravivoEnum) member).getEnumeration().getEnumValues().get(member.getValue(context));
			} else {
				// file contents are returned as their string representation
				if (value.getMetaObject().isFileDocument() && "Contents".equals(memberName)) {
					result = member.parseValueToString(context);
				} else {
					result = member.getValue(context);
				}
			}
			if (result instanceof Double) {
				// Going through toString keeps the double's short decimal form, e.g. 0.1 becomes
				// BigDecimal 0.1.
				result = new BigDecimal(result.toString());
			}
			if (result instanceof Integer) {
				result = ((Integer) result).longValue();
			}
		}

		return result;
	}

	public void setMember(String member) {
		this.memberName = member;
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
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		VariableExpr other = (VariableExpr) obj;
		if (memberName == null) {
			if (other.memberName != null) {
				return false;
			}
		} else if (!memberName.equals(other.memberName)) {
			return false;
		}
		if (variableName == null) {
			if (other.variableName != null) {
				return false;
			}
		} else if (!variableName.equals(other.variableName)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder resultBuilder = new StringBuilder("$").append(variableName);
		if (memberName != null) {
			resultBuilder.append("/").append(memberName);
		}
		return resultBuilder.toString();
	}
}
