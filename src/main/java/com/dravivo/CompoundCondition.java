package com.dravivo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An expression that can control boolean operators (AND, OR) and parenthesis
 * 
 */
public class CompoundCondition extends ConditionExpression implements Cloneable {
  private CompoundCondition.BooleanOperator operator;
  private List<ConditionExpression> conditions = new ArrayList<ConditionExpression>();
  private boolean negated;
  
  public enum BooleanOperator {
    AND, OR;
    
    public static BooleanOperator parse(String operator) {
      // Case-insensitive with a fixed locale, so "and" parses everywhere; unknown text throws
      // IllegalArgumentException.
      return BooleanOperator.valueOf(operator.toUpperCase(Locale.ENGLISH));
    }

    @Override
    public String toString() {
        String operatorAsString = "";
        if (this == BooleanOperator.AND) {
            operatorAsString = "AND";
        } else if (this == BooleanOperator.OR) {
            operatorAsString = "OR";
        }
        return operatorAsString;
    }
    
    public Element toElement(Document document) {
        Element result = document.createElement("booloperator");
        result.setAttribute("type", this.toString());
        return result;
    }
  }

  public CompoundCondition() {
    // A clause with no operator given joins its conditions with AND.
    this(BooleanOperator.AND);
  }

  public CompoundCondition(CompoundCondition.BooleanOperator operator) {
    super();
    this.operator = operator;
  }

  /**
   * Add a condition to this clause
   * 
   * @param condition
   * @return this clause
   */
  public CompoundCondition add(ConditionExpression condition) {
    this.conditions.add(condition);
    return this;
  }

  /**
   * @return the operator
   */
  public CompoundCondition.BooleanOperator getBooleanOperator() {
    return this.operator;
  }

  /**
   * @param operator
   *          the operator to set
   */
  public void setOperator(BooleanOperator operator) {
    this.operator = operator;
  }

  /**
   * @return the conditions
   */
  public List<ConditionExpression> getConditions() {
    // The live list is returned; changes made through it change this clause.
    return conditions;
  }

  /**
   * @return the first comparison among the conditions, or null if there is none
   */
  public ComparisonCondition getComparison() {
    // Searches only direct conditions, not nested clauses.
    for (ConditionExpression cond : conditions) {
      if (cond instanceof ComparisonCondition) {
        return (ComparisonCondition) cond;
      }
    }
    return null;
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // hashCode uses the same fields as equals, so equal clauses hash alike.
    result = prime * result + (negated ? 1231 : 1237);
    result = prime * result
        + ((conditions == null) ? 0 : conditions.hashCode());
    result = prime * result + ((operator == null) ? 0 : operator.hashCode());
    return result;
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    CompoundCondition other = (CompoundCondition) obj;
    if (negated != other.negated)
      return false;
    if (conditions == null) {
      if (other.conditions != null)
        return false;
    } else if (!conditions.equals(other.conditions))
      return false;
    if (operator != other.operator)
      return false;
    return true;
  }

  /**
   * @return a textual representation of this instance.
   */
  @Override
  public String toString() {
    final StringBuilder result = new StringBuilder();
    if (isNegated()) {
      result.append("NOT ");
      // Parentheses are only needed when NOT applies to more than one condition, e.g. NOT (a AND
      // b).
      if (conditions.size() > 1) {
        result.append('(');
      }
    }
    boolean first = true;
    for (Expression expression : conditions) {
      if (!first) {
        // Throws NullPointerException if the operator was set to null and there are two or more
        // conditions.
        result.append(' ').append(operator.toString()).append(' ');
      } else {
        first = false;
      }
      // Nested clauses are always parenthesised so their own operator binds inside, e.g. a AND (b
      // OR c).
      if (expression instanceof CompoundCondition) {
        result.append('(').append(expression.toString()).append(')');
      } else {
        result.append(expression);
      }
    }
    if (isNegated() && conditions.size() > 1) {
      result.append(')');
    }
    return result.toString();
  }

  /**
   * @return whether this expression is negated
   */
  @Override
  public boolean isNegated() {
    return negated;
  }

  /**
   * @param negated
   *          the negated to set
   */
  @Override
  public void setNegated(boolean negated) {
    this.negated = negated;
  }

  /**
   * @see com.dravivo.Expression#copy()
   */
  @Override
  public CompoundCondition copy() {
    return copyCollecting(null, null);
  }

  /**
   * Copy the where-clause, possibly collecting comparisons for later reference.
   * 
   * @param collect
   *          a query to look at for comparisons to collect
   * @param collectAt
   *          the query to place the collected comparisons
   * @return the copy
   */
  public CompoundCondition copyCollecting(QueryExpression collect,
      QueryExpression collectAt) {
    CompoundCondition result = new CompoundCondition();
    result.operator = this.operator;
    result.negated = this.negated;
    // Only Comparison and WhereClause conditions are copied; any other ConditionExpression is dropped from
    // the copy.
    for (Expression expression : conditions) {
      if (expression instanceof ComparisonCondition) {
        ComparisonCondition comparison = (ComparisonCondition) expression;
        ComparisonCondition copy = comparison.copy();
        result.conditions.add(copy);
        // Matching is by equals, so the first equal comparison found becomes the key, and
        // collectAt must be non-null whenever collect is.
        if (collect != null && comparison.equals(collect.getKeyCondition())) {
          collectAt.setKeyCondition(copy);
        }
      } else if (expression instanceof CompoundCondition) {
        CompoundCondition clause = (CompoundCondition) expression;
        // Passes both queries down so key conditions in nested clauses are found too.
        result.conditions.add(clause.copyCollecting(collect, collectAt));
      }
    }
    return result;
  }

  /**
   * @see com.dravivo.Expression#getMembers()
   */
  @Override
  public Set<AssociationReference> getMembers() {
    HashSet<AssociationReference> refs = new HashSet<AssociationReference>();
    for (ConditionExpression reference : conditions) {
      Set<AssociationReference> members = reference.getMembers();
      // One condition with unknown members makes the whole clause's result null, not a partial
      // set.
      if(members == null){
        return null;
      }
      refs.addAll(members);
    }
    return refs;
  }

  /**
   * @see com.dravivo.ConditionExpression#duplicate()
   */
  @Override
  public CompoundCondition duplicate() {
    return copy();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
  
}
