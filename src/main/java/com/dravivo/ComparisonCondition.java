/*
 * Holds one binary comparison between a left and a right expression under a ComparisonOperator,
 * together with a negation switch, a flag and a set of UUIDs. The nested enum translates between
 * operator symbols and constants for parsing, text output and DOM elements. The condition's
 * toString builds text from the operands' own toString around the operator's symbol. equals and
 * hashCode use negation, both operands and the operator, and leave out the flag and ids. copy,
 * duplicate and clone all build a new instance through copyInto, which copies the operands deeply
 * but shares the ids set.
 */
package com.dravivo;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A comparison expression in which a 'left' value and a 'right' value are
 * compared to each other by using a binary comparison operator like > or IN.
 * 
 */
public class ComparisonCondition extends ConditionExpression implements Cloneable {
  /**
   * Either operand may be null; toString, equals, hashCode, copyInto and getMembers each check for
   * null before using it.
   */
  private Expression left;
  private Expression right;
  private boolean negated;
  /**
   * Reported by both isFlag and isIdCondition, and not part of equals or hashCode.
   */
  private boolean flag;
  private ComparisonOperator operator;
  /**
   * Null until setIds is called; a copy made by copyInto refers to this same set object.
   */
  private Set<UUID> ids;
  
  public enum ComparisonOperator {
    EQUAL, NOT_EQUAL, LESS, GREATER, LESS_OR_EQUAL, GREATER_OR_EQUAL, IN, EXIST, LIKE, IS, BETWEEN;

    /**
     * Matches symbols case-insensitively after upper-casing, so 'in' and 'Between' parse as IN and
     * BETWEEN, and the symbol EXISTS maps to EXIST. Any unknown text yields null, including the
     * spelled-out constant names such as EQUAL. A null argument throws NullPointerException on the
     * upper-casing.
     */
    public static ComparisonOperator parse(String operator) {
        // A fixed locale keeps 'in' turning into 'IN' even under a default locale with special
        // casing rules, such as Turkish.
        operator = operator.toUpperCase(Locale.ENGLISH);
        ComparisonOperator result = null;
        if (operator.equals("=")) {
            result = ComparisonOperator.EQUAL;
        } else if (operator.equals("!=")) {
            result = ComparisonOperator.NOT_EQUAL;
        } else if (operator.equals("<")) {
            result = ComparisonOperator.LESS;
        } else if (operator.equals("<=")) {
            result = ComparisonOperator.LESS_OR_EQUAL;
        } else if (operator.equals(">")) {
            result = ComparisonOperator.GREATER;
        } else if (operator.equals(">=")) {
            result = ComparisonOperator.GREATER_OR_EQUAL;
        } else if (operator.equals("IN")) {
            result = ComparisonOperator.IN;
        } else if (operator.equals("EXISTS")) {
            result = ComparisonOperator.EXIST;
        } else if (operator.equals("LIKE")) {
            result = ComparisonOperator.LIKE;
        } else if (operator.equals("IS")) {
            result = ComparisonOperator.IS;
        } else if (operator.equals("BETWEEN")) {
            result = ComparisonOperator.BETWEEN;
        }
        return result;
    }
    @Override
    public String toString() {
        String operatorAsString = "";
        if (this == ComparisonOperator.EQUAL) {
            operatorAsString = "=";
        } else if (this == ComparisonOperator.NOT_EQUAL) {
            operatorAsString = "!=";
        } else if (this == ComparisonOperator.GREATER) {
            operatorAsString = ">";
        } else if (this == ComparisonOperator.GREATER_OR_EQUAL) {
            operatorAsString = ">=";
        } else if (this == ComparisonOperator.LESS) {
            operatorAsString = "<";
        } else if (this == ComparisonOperator.LESS_OR_EQUAL) {
            operatorAsString = "<=";
        } else if (this == ComparisonOperator.IN) {
            operatorAsString = "IN";
        } else if (this == ComparisonOperator.EXIST) {
            operatorAsString = "EXISTS";
        } else if (this == ComparisonOperator.LIKE) {
            operatorAsString = "LIKE";
        } else if (this == ComparisonOperator.IS) {
            operatorAsString = "IS";
        } else if (this == ComparisonOperator.BETWEEN) {
            operatorAsString = "BETWEEN";
        }
        return operatorAsString;
    }

    /**
     * Writes a comparisonoperator element whose type attribute is the constant's name, except that
     * EXIST is written as EXISTS. The element is created by the given document but is not appended
     * to it.
     */
    public Element toElement(Document document) {
        Element result = document.createElement("comparisonoperator");
        String operatorAsString = "";
        if (this == ComparisonOperator.EQUAL) {
            operatorAsString = "EQUAL";
        } else if (this == ComparisonOperator.NOT_EQUAL) {
            operatorAsString = "NOT_EQUAL";
        } else if (this == ComparisonOperator.GREATER) {
            operatorAsString = "GREATER";
        } else if (this == ComparisonOperator.GREATER_OR_EQUAL) {
            operatorAsString = "GREATER_OR_EQUAL";
        } else if (this == ComparisonOperator.LESS) {
            operatorAsString = "LESS";
        } else if (this == ComparisonOperator.LESS_OR_EQUAL) {
            operatorAsString = "LESS_OR_EQUAL";
        } else if (this == ComparisonOperator.IN) {
            operatorAsString = "IN";
        } else if (this == ComparisonOperator.EXIST) {
            operatorAsString = "EXISTS";
        } else if (this == ComparisonOperator.LIKE) {
            operatorAsString = "LIKE";
        } else if (this == ComparisonOperator.IS) {
            operatorAsString = "IS";
        } else if (this == ComparisonOperator.BETWEEN) {
            operatorAsString = "BETWEEN";
        }
        result.setAttribute("type", operatorAsString);
        return result;
    }
  }

  /**
   * Default constructor.
   */
  public ComparisonCondition() {
    // Starts as EQUAL with both operands null, to be filled in through the setters.
    this(ComparisonOperator.EQUAL);
  }

  /**
   * Constructs the comparison with a specific operator.
   * 
   * @param operator
   *          the operator to use
   */
  public ComparisonCondition(ComparisonOperator operator) {
    super();
    this.operator = operator;
  }

  /**
   * Creates a comparison with an operator and operands.
   * 
   * @param operator
   *          the operator
   * @param left
   *          the left-hand operand
   * @param right
   *          the right-hand operand
   */
  public ComparisonCondition(ComparisonOperator operator, final Expression left,
      final Expression right) {
    super();
    this.operator = operator;
    this.left = left;
    this.right = right;
  }

  /**
   * @return the left
   */
  public Expression getLeft() {
    return this.left;
  }

  /**
   * @return the right
   */
  public Expression getRight() {
    return this.right;
  }

  /**
   * @param expression
   *          the left to set
   */
  public void setLeft(Expression expression) {
    this.left = expression;
  }

  /**
   * @param expression
   *          the right to set
   */
  public void setRight(Expression expression) {
    this.right = expression;
  }

  /**
   * @return the operator
   */
  public ComparisonOperator getComparisonOperator() {
    return this.operator;
  }

  /**
   * @param operator
   *          the operator to set
   */
  public void setOperator(ComparisonOperator operator) {
    this.operator = operator;
  }

  /**
   * @return whether this operator is negated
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
   * Writes NOT, the left operand, the operator symbol and the right operand, separated by single
   * spaces. For example, a negated condition with left a, operator IN and a right side printing 1,
   * 2 gives NOT a IN (1, 2). EXIST with no left operand gives EXISTS (...) with no leading space,
   * because spaced stays false.
   */
  @Override
  public String toString() {
    final StringBuilder result = new StringBuilder();
    boolean spaced = false;
    boolean needsParenthesis = false;
    if (isNegated()) {
      result.append("NOT ");
    }
    if (getLeft() != null) {
      result.append(getLeft().toString());
      spaced = true;
    }
    ComparisonOperator comparisonOperator = getComparisonOperator();
    if (comparisonOperator != null) {
      // The right side is wrapped in parentheses for EXIST in every case, and for IN unless the
      // right side is a SubQuery, whose text is then appended as it is.
      if ((comparisonOperator == ComparisonOperator.IN && !(getRight() instanceof SubQuery))
          || comparisonOperator == ComparisonOperator.EXIST) {
        needsParenthesis = true;
      }
      // The space before the symbol is written only after a left operand, while the one after it
      // is always written, even when there is no right operand.
      if (spaced) result.append(" ");
      result.append(comparisonOperator.toString());
      result.append(" ");
    }
    if (needsParenthesis) result.append("(");
    if (getRight() != null) result.append(getRight().toString());
    if (needsParenthesis) result.append(")");
    return result.toString();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false; flag and ids are not
    // hashed, matching equals.
    result = prime * result + (negated ? 1231 : 1237);
    result = prime * result + ((left == null) ? 0 : left.hashCode());
    result = prime * result + ((operator == null) ? 0 : operator.hashCode());
    result = prime * result + ((right == null) ? 0 : right.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    // Requires the exact same class, so a subclass instance never equals a plain
    // ComparisonCondition.
    if (getClass() != obj.getClass()) return false;
    ComparisonCondition other = (ComparisonCondition) obj;
    if (negated != other.negated) return false;
    if (left == null) {
      if (other.left != null) return false;
    } else if (!left.equals(other.left)) return false;
    if (operator != other.operator) return false;
    if (right == null) {
      if (other.right != null) return false;
    } else if (!right.equals(other.right)) return false;
    return true;
  }

  /**
   * Creates a copy of this instance.
   * 
   * @return a copy of this instance
   */
  @Override
  public ComparisonCondition copy() {
    // The default constructor's EQUAL is overwritten by copyInto with this instance's operator.
    ComparisonCondition result = new ComparisonCondition();
    copyInto(result);
    return result;
  }

  /**
   * Copies this comparison into an new instance.
   * 
   * @param result
   *          the instance in which to copy this one.
   */
  protected void copyInto(ComparisonCondition result) {
    // Operands are copied through their own copy method; a null operand stays null in the result,
    // because its fields start out null.
    if (this.left != null) result.left = this.left.copy();
    if (this.right != null) result.right = this.right.copy();
    result.operator = this.operator;
    result.negated = this.negated;
    result.flag = this.flag;
    // The ids set is assigned by reference, so changes made to it through one instance are visible
    // through the other.
    result.ids = this.ids;
  }

  /** {@inheritDoc} */
  @Override
  public Set<AssociationReference> getMembers() {
    // Unites the members of both operands. A null from either side is passed up as null instead of
    // an empty or partial set.
    HashSet<AssociationReference> refs = new HashSet<AssociationReference>();
    
    if (left != null){
      Set<AssociationReference> members = left.getMembers();
      if(members == null)
        return null;
      refs.addAll(members);
    }
    if(right != null){
      Set<AssociationReference> members =  right.getMembers();
      if(members == null)
        return null;
      refs.addAll(members);
    }
    return refs;
  }

  /**
   * @return the flag
   */
  public final boolean isFlag() {
    return flag;
  }

  /**
   * @param flag
   *          the flag to set
   */
  public final void setFlag(boolean flag) {
    this.flag = flag;
  }

  /**
   * @return the ids
   */
  public final Set<UUID> getIds() {
    return ids;
  }

  /**
   * @param ids
   *          the ids to set
   */
  public final void setIds(Set<UUID> ids) {
    this.ids = ids;
  }

  /**
   * duplicate and clone both go through copy, so all three return a new ComparisonCondition built
   * by copyInto.
   */
  @Override
  public ComparisonCondition duplicate() {
    return copy();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }

  /**
   * @return whether this comparison selects by the object ids of its subquery (the flag); its ids
   *         are then set
   */
  public final boolean isIdCondition() {
    // Reads the same field as isFlag; only setFlag and copyInto change it.
    return flag;
  }
}
