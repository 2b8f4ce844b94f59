/*
 * Reads a named entry from the variables map. When a member name has been set, it turns that entry
 * into an object and reads the member instead. Enum members are mapped to their enumeration value,
 * and a file document's Contents member is turned into text.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.objectmanagement.member.DravivoBinary;
import com.dravivo.core.objectmanagement.member.DravivoEnum;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

import java.util.Map;

public class VariableExpr extends Expr {
	public final String variableName;
	/**
	 * Null unless setMember is called. It is public and mutable, and it takes part in equals and
	 * hashCode.
	 */
	public String memberName;

	public VariableExpr(int start, int end, String value) {
		super(start, end);
		// The first character of the source text is dropped, so "$order" is stored as "order";
		// toString adds the "$" back.
		this.variableName = value.substring(1);
	}

	@Override
	public Object evaluateExpression(IContext context,
			Map<String, Object> variables) {
		Object result = null;
		// A name absent from the map gives null, and no member lookup is tried, even when
		// memberName is set.
		Object variable = variables.get(this.variableName);
		if (this.memberName != null && variable != null) {
			IDravivoObject variableObject = this.translateVariableValueToObj(variable);
			IDravivoObjectMember<?> mem = variableObject.getMember(context,
					this.memberName);
			// In case of enum types, look up the enumeration value for the stored key
			if (mem instanceof DravivoEnum) {
				// The member's stored value is used as the key into the enumeration's value map,
				// so the result is the mapped enum value, not the raw key.
				result = ((DravivoEnum) mem).getEnumeration().getEnumValues().get(mem.getValue(context));
			} else if (variableObject.getMetaObject().isFileDocument()
					&& "Contents".equals(this.memberName)) {
				result = ((DravivoBinary) mem).parseValueToString(context);
			} else {
				result = mem.getValue(context);
			}

		} else {
			result = variable;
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
		result = prime * result
				+ ((memberName == null) ? 0 : memberName.hashCode());
		result = prime * result
				+ ((variableName == null) ? 0 : variableName.hashCode());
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
	public String	toString() {
		StringBuilder builder = new StringBuilder("$")
				.append(variableName);
		if (memberName != null) {
			builder.append("/").append(memberName);
		}
		return builder.toString();
	}
	
}
