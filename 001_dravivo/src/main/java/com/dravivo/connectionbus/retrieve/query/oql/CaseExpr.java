/*
 * Represents a CASE expression that can be used as a select column: an optional switch expression,
 * an ordered list of WHEN/THEN pairs and an optional ELSE. addWhen appends pairs in call order,
 * and that order drives the rendered text and the type chosen by getPrimitiveType.
 * getSecurityColumnNames gathers security columns from every part and gives up with null as soon
 * as any part returns null.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CaseExpr implements SelectColumn, Cloneable {

	private SelectColumn switchExpr;
	/**
	 * Starts empty and never null; getWhenClauses returns this live list, so callers may edit the
	 * pairs directly.
	 */
	private List<WhenClause> whenClauses = new ArrayList<WhenClause>();
	private SelectColumn elseExpr;
	private String alias;
	private OperatorType operatorType;

	public SelectColumn getSwitchExpr() {
		return switchExpr;
	}

	public void setSwitchExpr(SelectColumn switchExpr) {
		this.switchExpr = switchExpr;
	}


	public SelectColumn getElseExpr() {
		return elseExpr;
	}

	public void setElseExpr(SelectColumn elseExpr) {
		this.elseExpr = elseExpr;
	}

	public List<WhenClause> getWhenClauses() {
		return whenClauses;
	}


	public void addWhen(SelectColumn expr, SelectColumn thenExpr) {
		getWhenClauses().add(new WhenClause(expr,thenExpr));
	}

	/**
	 * Non-static inner class, so each pair keeps a reference to the CaseExpr that created it.
	 */
	public class WhenClause {
		private SelectColumn whenExpr;
		private SelectColumn thenExpr;

		public WhenClause(SelectColumn whenExpr, SelectColumn thenExpr) {
			this.whenExpr = whenExpr;
			this.thenExpr = thenExpr;
		}

		public SelectColumn getWhenExpr() {
			return whenExpr;
		}

		public void setWhenExpr(SelectColumn whenExpr) {
			this.whenExpr = whenExpr;
		}

		public SelectColumn getThenExpr() {
			return thenExpr;
		}

		public void setThenExpr(SelectColumn thenExpr) {
			this.thenExpr = thenExpr;
		}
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
		// Takes the first THEN result that is neither null nor a ValueNull. For CASE WHEN a THEN
		// NULL WHEN b THEN 5 END, the type comes from 5. The ELSE branch is consulted only when no
		// WHEN qualifies.
		for (WhenClause whenClause : whenClauses) {
			if (whenClause.getThenExpr() != null && 
					(!(whenClause.getThenExpr() instanceof ValueNull))) {
				return whenClause.getThenExpr().getPrimitiveType();
			}
		}
		if (elseExpr != null) {
			return elseExpr.getPrimitiveType();
		}
		return null;
	}

	@Override
	public String toString() {
		// Renders, for example, "CASE x WHEN 1 THEN 'a' ELSE 'b' END". The switch part and ELSE
		// appear only when set, and the alias is not included.
		StringBuilder stringBuilder = new StringBuilder();
		if (operatorType != null) {
			stringBuilder.append(operatorType);
			stringBuilder.append(' ');
		}
		stringBuilder.append("CASE");
		if (getSwitchExpr() != null) {
			stringBuilder.append(' ').append(getSwitchExpr());
		}
		for (WhenClause whenClause : getWhenClauses()) {
			stringBuilder.append(" WHEN ").append(whenClause.getWhenExpr());
			stringBuilder.append(" THEN " ).append(whenClause.getThenExpr());
		}
		if (getElseExpr() != null) {
			stringBuilder.append(" ELSE ").append(getElseExpr());
		}
		stringBuilder.append(" END");
		return stringBuilder.toString();
	}

	@Override
	public CaseExpr clone() {
		return this;
	}

	@Override
	 public Set<SelectColumnInfo> getSecurityColumnNames() {
        // Unions the columns of the switch, each WHEN and THEN, and ELSE, skipping null parts. The
        // first part reporting null makes the whole result null, and a CASE with no parts yields
        // an empty set.
        Set<SelectColumnInfo> securityColumnNames = new HashSet<SelectColumnInfo>();
        if (switchExpr != null) {
            Set<SelectColumnInfo> switchExprColumnNames = switchExpr.getSecurityColumnNames();
            if (switchExprColumnNames == null) {
                return null;
            } else {
                securityColumnNames.addAll(switchExprColumnNames);
            }
        }
        for (WhenClause whenClause : whenClauses) {
            if (whenClause.getWhenExpr() != null) {
                Set<SelectColumnInfo> whenExprColumnNames = whenClause.getWhenExpr().getSecurityColumnNames();
                if (whenExprColumnNames == null) {
                    return null;
                } else {
                    securityColumnNames.addAll(whenExprColumnNames);
                }
            }
            if (whenClause.getThenExpr() != null) {
                Set<SelectColumnInfo> thenExprColumnNames =  whenClause.getThenExpr().getSecurityColumnNames();
                if (thenExprColumnNames == null) {
                    return null;
                } else {
                    securityColumnNames.addAll(thenExprColumnNames);
                }
            }
        }
        if (elseExpr != null) {
            Set<SelectColumnInfo> elseExprColumnNames = elseExpr.getSecurityColumnNames();
            if (elseExprColumnNames == null) {
                return null;
            } else {
                securityColumnNames.addAll(elseExprColumnNames);
            }
        }
	    return securityColumnNames;
	}
}
