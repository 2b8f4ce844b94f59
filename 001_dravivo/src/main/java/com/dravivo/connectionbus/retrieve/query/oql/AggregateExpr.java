/*
 * Models an aggregate call such as SUM or COUNT over one select column, for use as a select column
 * itself. AggregateFunction parses and renders the function keyword, and the expression adds the
 * DISTINCT flag, operator prefix and alias. getPrimitiveType and getSecurityColumnNames delegate
 * to the wrapped expression unless COUNT or an explicit security set overrides them. clone is
 * shallow, so a copy shares its wrapped expression and security set with the original.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AggregateExpr implements SelectColumn, Cloneable {

	public enum AggregateFunction {
		SUM, MAX, MIN, AVG, COUNT;

		/**
		 * Upper-cases with Locale.ENGLISH so the mapping does not depend on the default locale, so
		 * "count" and "Count" both give COUNT. An unknown name makes valueOf throw
		 * IllegalArgumentException.
		 */
		public static AggregateFunction parse(String aggrExpr) {
			final AggregateFunction oqlAggrFunc = AggregateFunction.valueOf(aggrExpr.toUpperCase(Locale.ENGLISH));
			return oqlAggrFunc;
		}

		@Override
		public String toString() {
			final String aggrFunctionName;
			if (this == AggregateFunction.AVG) {
				aggrFunctionName = "AVG";
			} else if (this == AggregateFunction.COUNT) {
				aggrFunctionName = "COUNT";
			} else if (this == AggregateFunction.MAX) {
				aggrFunctionName = "MAX";
			} else if (this == AggregateFunction.MIN) {
				aggrFunctionName = "MIN";
			} else if (this == AggregateFunction.SUM) {
				aggrFunctionName = "SUM";
			} else {
				aggrFunctionName = "";
			}
			return aggrFunctionName;
		}

		/**
		 * The element is created by the given document but not appended; the caller must attach
		 * it. SUM yields an element named function with type="SUM".
		 */
		public Element toXML(Document doc) {
		    Element functionElement = doc.createElement("function");
		    functionElement.setAttribute("type", this.toString());
		    return functionElement;
		}
	}


	private boolean distinctAggregate;
	private SelectColumn expr;
	private String alias;
	private OperatorType operatorType;
	private AggregateFunction aggregateFunction;
	/**
	 * When non-null, this set replaces the expression's own security columns; it stays null until
	 * set by one of the two setters below.
	 */
	private Set<SelectColumnInfo> selectColumnInfos;

	public AggregateExpr(AggregateFunction aggregateFunction, SelectColumn expr) {
		this.aggregateFunction = aggregateFunction;
		this.expr = expr;
	}

	public SelectColumn getExpr() {
		return expr;
	}

	public void setExpr(SelectColumn expr) {
		this.expr = expr;
	}

	public AggregateFunction getAggregateFunction() {
		return aggregateFunction;
	}

	public void setAggregateFunction(AggregateFunction aggregateFunction) {
		this.aggregateFunction = aggregateFunction;
	}

	public final boolean mustDistinctAggregate() {
		return this.distinctAggregate;
	}

	public final void setDistinctAggregate(boolean distinctAggregate) {
		this.distinctAggregate = distinctAggregate;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String getUniqueName() {
		return alias;
	}

	@Override
	public OperatorType getOperatorType() {
		return operatorType;
	}

	@Override
	public void setOperatorType(OperatorType operatorType) {
		this.operatorType = operatorType;
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		// The COUNT check comes first, so COUNT(x) reports Long even when x is a String column.
		// Other functions take the expression's type, and the result is null if no expression is
		// set.
		IMetaPrimitive.PrimitiveType result = null;
		// COUNT function has always Long as return type
		if (AggregateFunction.COUNT.equals(aggregateFunction)) {
			result = IMetaPrimitive.PrimitiveType.Long;
		} else if (expr != null) {
			result = expr.getPrimitiveType();
		}
		return result;
	}

	@Override
	public String toString() {
		// With operator type, DISTINCT and alias set this renders, for example, "<operator>
		// SUM(DISTINCT x) AS total"; a null or empty alias adds no AS part.
		StringBuilder stringBuilder = new StringBuilder();
		if (operatorType != null) {
			stringBuilder.append(operatorType);
			stringBuilder.append(' ');
		}
		stringBuilder.append(aggregateFunction);
		stringBuilder.append('(');
		if (distinctAggregate) {
			stringBuilder.append("DISTINCT ");
		}
		stringBuilder.append(expr);
		stringBuilder.append(')');
		if (getAlias() != null && !getAlias().equals(""))
			stringBuilder.append(" AS ").append(getAlias());
		return stringBuilder.toString();
	}

	@Override
	public AggregateExpr clone() {
		try {
			// Field-by-field copy: expr, alias and the security set are shared references, not
			// copies. The catch cannot trigger because the class implements Cloneable.
			return (AggregateExpr) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.getLocalizedMessage());
		}
	}

	@Override
	public Set<SelectColumnInfo> getSecurityColumnNames() {
	    if (selectColumnInfos != null) {
	        return selectColumnInfos;
	    } else {
	        return expr.getSecurityColumnNames();
	    }
	}

	/**
	 * A null array leaves any earlier set unchanged. Duplicates collapse in the HashSet, and an
	 * empty array gives an empty, non-null set that still overrides the expression.
	 */
	public void setSecurityColumnNames(SelectColumnInfo... selectColumnInfos) {
	    if (selectColumnInfos != null) {
	        this.selectColumnInfos = new HashSet<SelectColumnInfo>(selectColumnInfos.length);
            for (SelectColumnInfo selectColumnInfo : selectColumnInfos) {
                this.selectColumnInfos.add(selectColumnInfo);
            }
	    }
	}

	public void setAccessToAll() {
	    // Stores the EMPTY_SET constant, so getSecurityColumnNames returns it instead of asking
	    // the expression.
	    this.selectColumnInfos = EMPTY_SET;
	}
}
